/*
 * Robolectric tests drive the home square sub-tabs of MainActivity against shared server state.
 * They cover tag filtering of the popularity list, entering two- and three-role scenes through the
 * role dialog, unlocking a role with a reward ad, paging scenes, opening stories and their rooms,
 * recreating an own scene, and following banners and the marquee. Each test logs in a new user,
 * starts MainActivity and settles it; tab then switches to a sub-tab and waits until its list has
 * rows. Changes to server.state after setup are made inside synchronized(server.state), followed
 * by a pause and resume when the page has to fetch again, and started screens are read with
 * waitForStart.
 */
package com.prisavik.studio.ui.fragment.home

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.prisavik.studio.App
import com.prisavik.studio.AppTestSupport
import com.prisavik.studio.AppTestSupport.find
import com.prisavik.studio.AppTestSupport.pass
import com.prisavik.studio.AppTestSupport.server
import com.prisavik.studio.AppTestSupport.waitForStart
import com.prisavik.studio.AppTestSupport.waitUntil
import com.prisavik.studio.R
import com.prisavik.studio.common.utils.SpUtil
import com.prisavik.studio.data.model.remote.square.MultiSceneData
import com.prisavik.studio.data.model.remote.unlock.V5UnlockPoint
import com.prisavik.studio.ui.activity.MainActivity
import com.prisavik.studio.ui.adapter.square.SquarePlotAdapter
import com.prisavik.studio.ui.adapter.square.SquareRoleAdapter
import com.prisavik.studio.ui.dialog.scene.AddAIPeopleDialog
import com.prisavik.studio.ui.dialog.square.SelectRoleDialog
import com.prisavik.studio.ui.dialog.square.SquareTagTreeBottomDialog
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import server.RoomChat
import server.homeState
import server.UnlockOperation

@RunWith(RobolectricTestRunner::class)
class HomeSquareTabFragmentTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var user: server.User
    private lateinit var controller: ActivityController<MainActivity>
    private val main: MainActivity get() = controller.get()

    @Before
    fun logIn() {
        AppTestSupport.reset()
        user = server.state.addUser("home-tab-device")
        SpUtil.putString(context, "TOKEN", server.state.newToken(user))
        App.instance.initADSDK {}
        // MainActivity is built only after the token and the ad SDK are in place, so its first
        // requests carry this user's token.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        AppTestSupport.settle()
    }

    @After
    fun leave() {
        main.finish()
        controller.pause().stop().destroy()
    }

    /** Opens a home sub-tab and waits for its list */
    private fun tab(homeTab: Int): Pair<HomeSquareTabFragment, RecyclerView> {
        main.selectHomeTab(homeTab)
        val fragment = main.currentFragment as HomeSquareTabFragment
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // pass(50) inside the predicate lets pending work run between checks.
        waitUntil("the list") { pass(50); list.childCount > 0 }
        // The start and the resume both ask for the list; the second answer lands before the test acts
        AppTestSupport.settle()
        return fragment to list
    }

    /**
     * Reads the adapter's data rather than its views, so rows that are not laid out still count.
     */
    private fun names(list: RecyclerView) = (list.adapter as SquareRoleAdapter).dataBean.map { it.aiName }

    /**
     * Seeds an unlock operation for this user, point and resource that is already marked unlocked,
     * so the tests can enter that resource without any unlock step.
     */
    private fun unlocked(point: V5UnlockPoint, resourceId: String) = synchronized(server.state) {
        server.state.unlockOperations += UnlockOperation("op_$resourceId", user.id, point.code, resourceId, "grp_$resourceId", 1, 30)
            .also { it.unlocked = true }
    }

    private fun selectRoleDialog(): SelectRoleDialog {
        var dialog: SelectRoleDialog? = null
        // Polls because the role dialog appears only after the card click's background work.
        waitUntil("the role dialog") {
            dialog = ShadowDialog.getShownDialogs().filterIsInstance<SelectRoleDialog>().lastOrNull { it.isShowing }
            dialog != null
        }
        return dialog!!
    }

    @Test
    fun aTagNarrowsThePopularityList() {
        val (fragment, list) = tab(MainActivity.HOME_POPULARITY)
        // The unfiltered popularity page starts with 10 roles.
        assertEquals(10, names(list).size)

        fragment.requireView().findViewById<View>(R.id.pull).performClick()
        val dialog = ShadowDialog.getShownDialogs().filterIsInstance<SquareTagTreeBottomDialog>().last()
        val root = dialog.window!!.decorView
        find(root, TextView::class.java).first { it.text == "关系" }.performClick()
        find(root, CheckBox::class.java).first { it.text == "职场" }.performClick()
        root.findViewById<TextView>(R.id.tvConfirm).performClick()

        // The list narrows in place: the same RecyclerView holds 4 names after the tag query.
        waitUntil("the narrowed list") { names(list).size == 4 }
        assertEquals(listOf("沈清歌", "顾言深", "夏小满", "秦朗"), names(list))
        // 选中的一级标签上报给服务器
        waitUntil("the tag report") { synchronized(server.state) { homeState(user).tagClicks.contains("12") } }
    }

    @Test
    fun aMultiSceneCardLeadsThroughTheRoleDialogToTheSceneChat() {
        unlocked(V5UnlockPoint.AI_V5_MULTI_SCENE_ENTER, "101")
        val (_, list) = tab(MainActivity.HOME_MULTI_SCENE)
        // 第一张是两人场景"图书馆的雨天"，已有林晚晴一位角色
        list.getChildAt(0).performClick()
        val dialog = selectRoleDialog()
        // A two-role scene hides the second slot card, and enter is enabled at once because the
        // scene's existing role fills the only slot.
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.roleCard2).visibility)
        assertTrue(dialog.findViewById<View>(R.id.sure).isEnabled)

        dialog.findViewById<View>(R.id.sure).performClick()
        val started = waitForStart(main)
        // Two-role scenes route to TwoChatActivity, with the scene serialised under SceneData.
        assertEquals("com.prisavik.studio.ui.activity.chat.TwoChatActivity", started.component?.className)
        @Suppress("DEPRECATION")
        val scene = started.getSerializableExtra("SceneData") as MultiSceneData
        assertEquals(101, scene.id)
        // Only the scene's own role 1001 is passed on.
        assertEquals(listOf(1001), scene.chats!!.map { it.aiId })
        assertFalse(dialog.isShowing)
    }

    @Test
    fun aRoleWithoutIntimacyJoinsTheSceneAfterARewardAd() {
        unlocked(V5UnlockPoint.AI_V5_MULTI_SCENE_ENTER, "101")
        val (_, list) = tab(MainActivity.HOME_MULTI_SCENE)
        list.getChildAt(0).performClick()
        val dialog = selectRoleDialog()
        // role1 opens the picker for the first slot.
        dialog.findViewById<View>(R.id.role1).performClick()
        val picker = ShadowDialog.getShownDialogs().filterIsInstance<AddAIPeopleDialog>().last { it.isShowing }
        val roles = picker.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil("the roles") { pass(50); roles.childCount > 1 }
        // 林晚晴已在场景中；苏念亲密度为 0，要看视频
        assertEquals("已在场景中", roles.getChildAt(0).findViewById<TextView>(R.id.button).text.toString())
        val suNian = roles.getChildAt(1).findViewById<TextView>(R.id.button)
        assertEquals("看视频解锁", suNian.text.toString())
        suNian.performClick()

        // The picker closes once the reward flow has finished and the slot is filled.
        waitUntil("the reward") { !picker.isShowing }
        // 1002 took the slot that 1001 held, so chats holds only 1002 and nothing was appended.
        assertEquals(listOf(1002), dialog.dataBean.chats!!.map { it.aiId })
        // The ad is recorded on the server with the trigger point AI_SCENE_PEOPLE_UNLOCK.
        assertTrue(synchronized(server.state) { server.state.adRecords.any { it["triggerPoint"] == "AI_SCENE_PEOPLE_UNLOCK" } })
        dialog.findViewById<View>(R.id.sure).performClick()
        @Suppress("DEPRECATION")
        val scene = waitForStart(main).getSerializableExtra("SceneData") as MultiSceneData
        assertEquals(listOf(1002), scene.chats!!.map { it.aiId })
    }

    @Test
    fun aThreeRoleSceneOpensTheThreeCharacterChat() {
        unlocked(V5UnlockPoint.AI_V5_MULTI_SCENE_ENTER, "102")
        val (_, list) = tab(MainActivity.HOME_MULTI_SCENE)
        // 第二张"甜品店打烊后"是三人场景：两个角色位都要有人
        list.getChildAt(1).performClick()
        val dialog = selectRoleDialog()
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.roleCard2).visibility)
        // No picks are made here, so the seeded scene 102 must already fill both slots for enter
        // to start the chat.
        dialog.findViewById<View>(R.id.sure).performClick()
        val started = waitForStart(main)
        // Three-role scenes route to ThereChatActivity.
        assertEquals("com.prisavik.studio.ui.activity.chat.ThereChatActivity", started.component?.className)
        @Suppress("DEPRECATION")
        assertEquals(102, (started.getSerializableExtra("SceneData") as MultiSceneData).id)
    }

    @Test
    fun aPullUpOnTheScenesKeepsTheScenesShown() {
        val (fragment, list) = tab(MainActivity.HOME_MULTI_SCENE)
        // The first page holds 4 scenes.
        assertEquals(4, list.adapter!!.itemCount)
        val refresh = fragment.requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout)
        refresh.autoLoadMore()
        waitUntil("the next page") {
            // Waits until the load-more answer has arrived with no records and the refresh layout
            // is idle again.
            fragment.viewModel.multiSceneListResult.value!!.records.isEmpty() && refresh.state == RefreshState.None
        }
        AppTestSupport.settle()
        // An empty next page must not clear the scenes already shown, so the count stays at 4.
        assertEquals(4, list.adapter!!.itemCount)
    }

    @Test
    fun aStoryOpensItsCreateScreenThenItsRoom() {
        val (_, list) = tab(MainActivity.HOME_STORY)
        list.getChildAt(0).performClick()
        val create = waitForStart(main)
        assertEquals("com.prisavik.studio.ui.activity.square.CreatePlotChatActivity", create.component?.className)
        // The story id 501 is passed as a string extra.
        assertEquals("501", create.getStringExtra("storyId"))

        // 进过这个剧情之后，卡片直接回到它的房间
        synchronized(server.state) {
            // Seeds room 7 for this user with storyId 501, so after a refetch the story card is
            // expected to lead to that room.
            server.state.scene.rooms += RoomChat(7, user.id, listOf(1001L)).also { it.storyId = 501 }
        }
        // 回到页面时列表重新拉取
        controller.pause().resume()
        // Polls the adapter's first story until it carries room 7.
        waitUntil("the story's room") { pass(50); storyRoom(list) == 7 }
        list.getChildAt(0).performClick()
        val plot = waitForStart(main)
        assertEquals("com.prisavik.studio.ui.activity.chat.PlotChatActivity", plot.component?.className)
        // roomId is also passed as a string.
        assertEquals("7", plot.getStringExtra("roomId"))
    }

    @Test
    fun reCreatingSitsOnTheOwnSceneCard() {
        val (fragment, _) = tab(MainActivity.HOME_MULTI_SCENE)
        val page = fragment.requireView()
        val recreate = page.findViewById<TextView>(R.id.createScene)
        // Waits for the create card, then checks that the recreate button is hidden while the user
        // has no scene of their own.
        waitUntil("the create card") { page.findViewById<View>(R.id.createCustomScene).visibility == View.VISIBLE }
        assertFalse(recreate.isShown)

        // A room with sceneId set counts as the user's own scene; after resume the recreate button
        // is expected to appear.
        synchronized(server.state) { server.state.scene.rooms += RoomChat(8, user.id, listOf(1001L, 2002L)).also { it.sceneId = 8 } }
        controller.pause().resume()
        waitUntil("the own scene") { recreate.isShown }
        assertEquals("重新创建", recreate.text.toString())
        recreate.performClick()
        assertEquals("com.prisavik.studio.ui.activity.square.CreateSceneActivity", waitForStart(main).component?.className)
    }

    /**
     * Gives the roomId of the first story, or null when the list is empty.
     */
    private fun storyRoom(list: RecyclerView): Int? =
        (list.adapter as SquarePlotAdapter).dataBean.firstOrNull()?.roomId

    @Test
    fun theBannerAndTheMarqueeJump() {
        val (fragment, _) = tab(MainActivity.HOME_POPULARITY)
        val banner = fragment.requireView().findViewById<View>(R.id.bannerView)
        // The first RecyclerView under the banner holds its pages.
        waitUntil("the banners") { pass(50); banner.visibility == View.VISIBLE && find(banner, RecyclerView::class.java)[0].childCount > 0 }
        val pages = find(banner, RecyclerView::class.java)[0]
        // 站内 banner 走公告跳转：心动任务
        pages.getChildAt(0).performClick()
        assertEquals("com.prisavik.studio.ui.activity.TaskActivity", waitForStart(main).component?.className)
        // 外链 banner 用浏览器打开
        pages.scrollToPosition(1)
        // scrollToPosition does not bind at once, so the test polls for a holder at position 1.
        waitUntil("the second banner") { pass(50); pages.findViewHolderForAdapterPosition(1) != null }
        pages.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val browser = waitForStart(main)
        assertEquals(Intent.ACTION_VIEW, browser.action)
        // External banners leave the app with ACTION_VIEW on their link.
        assertEquals("https://www.example.com/summer", browser.dataString)
        // 幸运转盘和冒险只从 banner 进入
        for ((i, page) in listOf("LuckyWheelActivity", "AdventureActivity").withIndex()) {
            // Banners at positions 2 and 3 open LuckyWheelActivity and AdventureActivity, in that
            // order.
            pages.scrollToPosition(2 + i)
            waitUntil("banner ${2 + i}") { pass(50); pages.findViewHolderForAdapterPosition(2 + i) != null }
            pages.findViewHolderForAdapterPosition(2 + i)!!.itemView.performClick()
            assertEquals("com.prisavik.studio.ui.activity.$page", waitForStart(main).component?.className)
        }

        // 剧情页的公告：jumpType POPULARITY 切到人气页
        val (story, _) = tab(MainActivity.HOME_STORY)
        val marquee = story.requireView().findViewById<TextView>(R.id.tvMarquee)
        // The marquee text arrives later, so the test waits until it is not empty.
        waitUntil("the announcement") { marquee.text.isNotEmpty() }
        assertEquals("新剧情《江南旧梦》上线，快来体验吧！", marquee.text.toString())
        marquee.performClick()
        // Clicking the marquee switches MainActivity back to the popularity tab.
        assertEquals(MainActivity.HOME_POPULARITY, main.currentHomeTab)
    }
}
