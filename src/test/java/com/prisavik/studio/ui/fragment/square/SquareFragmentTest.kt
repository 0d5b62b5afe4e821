/*
 * Tests SquareFragment hosted in SquareHostActivity against server.state. open builds the host,
 * adds the fragment with commitNow, and settles its loads twice around a pause and resume, so each
 * test starts from the first tag's role list. The helpers lay a RecyclerView out at 1080 by 4000
 * so row indexes are reachable, read each row's name, and pay GlobalUnlockDialog with coins. Tests
 * cover tag filtering, guess-you-like, popularity cards, the scenes and stories tabs, and custom
 * role creation gated by reward ads or VIP. They also cover the harem, a custom scene and the
 * entry buttons. App.isVIP and AppDataManager.unlockConfigs are static, so logIn and tearDown both
 * reset them.
 */
package com.prisavik.studio.ui.fragment.square

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.prisavik.studio.App
import com.prisavik.studio.AppTestSupport
import com.prisavik.studio.AppTestSupport.pass
import com.prisavik.studio.AppTestSupport.server
import com.prisavik.studio.AppTestSupport.waitForStart
import com.prisavik.studio.AppTestSupport.waitUntil
import com.prisavik.studio.R
import com.prisavik.studio.common.base.BaseActivity
import com.prisavik.studio.common.base.BaseViewModel
import com.prisavik.studio.common.utils.SpUtil
import com.prisavik.studio.config.AppDataManager
import com.prisavik.studio.data.repository.SystemRepository
import kotlinx.coroutines.runBlocking
import com.prisavik.studio.databinding.ActivityImageBinding
import com.prisavik.studio.ui.activity.ChatRecordActivity
import com.prisavik.studio.ui.activity.chat.GroupChatActivity
import com.prisavik.studio.ui.activity.chat.MainChatActivity
import com.prisavik.studio.ui.activity.role.FriendActivity
import com.prisavik.studio.ui.activity.role.RoleCenterActivity
import com.prisavik.studio.data.model.remote.square.MultiSceneData
import com.prisavik.studio.ui.activity.chat.TwoChatActivity
import com.prisavik.studio.ui.activity.harem.HaremGameListActivity
import com.prisavik.studio.ui.activity.square.CreatePlotChatActivity
import com.prisavik.studio.ui.activity.square.CreateRoleActivity
import com.prisavik.studio.ui.adapter.square.SquarePlotAdapter
import com.prisavik.studio.ui.adapter.square.SquareSceneAdapter
import com.prisavik.studio.ui.dialog.square.SelectRoleDialog
import com.prisavik.studio.ui.activity.square.CreateSceneActivity
import com.prisavik.studio.ui.dialog.GlobalUnlockDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import server.chat
import server.homeState

/** A page that holds the square, as MainActivity's tab frame does */
class SquareHostActivity : BaseActivity<ActivityImageBinding, BaseViewModel>() {
    /**
     * The image screen's binding is borrowed only to give the activity a window; the fragment goes
     * into android.R.id.content.
     */
    override fun getViewBinding(): ActivityImageBinding = ActivityImageBinding.inflate(layoutInflater)
    override fun getViewModelClass(): Class<BaseViewModel> = BaseViewModel::class.java
}

@RunWith(RobolectricTestRunner::class)
class SquareFragmentTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var user: server.User
    /**
     * Set by open, so every test must call open before touching host, activity or page.
     */
    private lateinit var host: ActivityController<SquareHostActivity>
    private lateinit var activity: SquareHostActivity
    private lateinit var page: View

    @Before
    fun logIn() {
        AppTestSupport.reset()
        user = server.state.addUser("square-device")
        SpUtil.putString(context, "TOKEN", server.state.newToken(user))
        // The VIP flag and unlock configs are reset before each test as well as after it, because
        // both outlive a single test.
        App.isVIP = false
        AppDataManager.unlockConfigs = emptyList()
        App.instance.initADSDK {}
    }

    @After
    fun tearDown() {
        App.isVIP = false
        AppDataManager.unlockConfigs = emptyList()
    }

    private fun open() {
        host = Robolectric.buildActivity(SquareHostActivity::class.java).setup()
        activity = host.get()
        val fragment = SquareFragment()
        // commitNow makes the fragment's view available at once for requireView.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        page = fragment.requireView()
        // The start asks for all roles (no tag yet) and, once the tags come, for the first tag's;
        // the two answers may cross. Coming back to the page asks for the first tag's alone.
        AppTestSupport.settle()
        // The pause and resume trigger the request for the first tag alone, and the second settle
        // waits for its answer. The list then no longer depends on which of the two start-up
        // answers arrived last.
        host.pause().resume()
        AppTestSupport.settle()
    }

    private fun list(id: Int): RecyclerView = page.findViewById(id)

    private fun RecyclerView.row(i: Int): View {
        // The list gets an exact 1080-wide, 4000-tall measure and is laid out again on every call.
        // This makes enough rows exist for getChildAt(i) to reach the ones the tests use.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 4000)
        return getChildAt(i)
    }

    /**
     * Reads every adapter position through row, laying the list out each time; a position past the
     * 4000-pixel height would give a null row.
     */
    private fun RecyclerView.names(): List<String> =
        (0 until adapter!!.itemCount).map { row(it).findViewById<TextView>(R.id.name).text.toString() }

    private fun unlockDialog(): GlobalUnlockDialog? =
        ShadowDialog.getShownDialogs().filterIsInstance<GlobalUnlockDialog>().lastOrNull { it.isShowing }

    /** Pays the unlock dialog that the tap opened with coins */
    private fun payUnlock() {
        // The dialog only shows after the tap's request returns, so the test waits for it first.
        waitUntil("the unlock dialog") { unlockDialog() != null }
        // payCoin pays from the user's coins; each test that calls this seeds 100 coins before
        // open.
        unlockDialog()!!.findViewById<View>(R.id.payCoin).performClick()
    }

    @Test
    fun theFirstTagFiltersThePopularityListAndAnotherTagReloadsIt() {
        open()
        val tags = list(R.id.rightLabelRecyclerView)
        val grid = list(R.id.recyclerView)
        // The first tag's roles: 温柔 (111), most popular first
        waitUntil("the tags and the first tag's roles") {
            // The tag bar holds 7 tags, and the first tag's grid holds 4 roles, most popular
            // first.
            tags.adapter!!.itemCount == 7 && grid.names() == listOf("林晚晴", "顾言深", "许嘉树", "周屿")
        }
        assertEquals("温柔", tags.row(0).findViewById<TextView>(R.id.name).text.toString())

        // Tapping the second tag reloads the grid. The wait keys on the new first name so the old
        // list is not taken for the new one.
        tags.row(1).performClick()
        waitUntil("the 元气 roles") { grid.adapter!!.itemCount > 0 && grid.row(0).findViewById<TextView>(R.id.name).text == "苏念" }
        assertEquals(listOf("苏念", "陆星河", "夏小满", "唐糖"), grid.names())
        // 112 is the second tag's id, which the server must record as clicked.
        waitUntil("the tag click reported") { "112" in synchronized(server.state) { homeState(user).tagClicks.toList() } }
    }

    @Test
    fun guessYouLikeShowsTheMostPopularRolesAndOpensTheChatAfterTheUnlock() {
        // Coins are seeded before open, so the unlock dialog can be paid from them.
        user.coins = 100
        open()
        val top = list(R.id.topRecommend)
        waitUntil("guess you like") { top.adapter!!.itemCount == 6 }
        // Six roles, in popularity order.
        assertEquals(listOf("林晚晴", "沈清歌", "顾言深", "苏念", "陆星河", "夏小满"), top.names())

        top.row(1).performClick()
        payUnlock()
        val started = waitForStart(activity)
        assertEquals(MainChatActivity::class.java.name, started.component!!.className)
        assertEquals("1003", started.getStringExtra("aiAdConfigId"))
        // The unlock of row 1 (character 1003) costs 20 coins: 100 − 20 = 80.
        assertEquals(80L, synchronized(server.state) { user.coins })
    }

    @Test
    fun aPopularityCardOpensTheChatAfterTheUnlockAndItsFriendIconTheRoleCenter() {
        user.coins = 100
        open()
        val grid = list(R.id.recyclerView)
        waitUntil("the roles") { grid.adapter!!.itemCount == 4 }
        grid.row(0).findViewById<View>(R.id.friend).performClick()
        val center = shadowOf(activity).nextStartedActivity
        assertEquals(RoleCenterActivity::class.java.name, center.component!!.className)
        assertEquals("1001", center.getStringExtra("aiAdConfigId"))
        // The friend icon opens the role center on tab position 3; the default of 0 would show if
        // the extra were missing.
        assertEquals(3, center.getIntExtra("extra_tab_position", 0))

        grid.row(0).performClick()
        payUnlock()
        val started = waitForStart(activity)
        assertEquals(MainChatActivity::class.java.name, started.component!!.className)
        assertEquals("1001", started.getStringExtra("aiAdConfigId"))
    }

    @Test
    fun creatingARoleNeedsTheRewardAdsWhileTheServerAsksForThem() {
        synchronized(server.state) {
            // The server now asks for 1 reward ad before a custom role can be created.
            server.state.config.customRoleCreateNeedsUnlock = true
            server.state.config.customRoleCreateAdCount = 1
        }
        open()
        page.findViewById<View>(R.id.tabCreate).performClick()
        val tip = page.findViewById<TextView>(R.id.createRoleTip)
        // topCreate is visible as soon as the create tab is tapped, while the tip appears only
        // after the gate check comes back.
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.topCreate).visibility)
        waitUntil("the create gate") { tip.visibility == View.VISIBLE }

        page.findViewById<View>(R.id.topCreate).performClick()
        // With one ad required, the single tap plays it and opens CreateRoleActivity, and the
        // server marks the user unlocked.
        val started = waitForStart(activity)
        assertEquals(CreateRoleActivity::class.java.name, started.component!!.className)
        assertTrue(synchronized(server.state) { user.customRoleUnlocked })
        // Once the user is unlocked, the tip is set to INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, tip.visibility)
    }

    @Test
    fun aSceneCardPicksItsRolesAndOpensTheTwoPersonChatAfterTheUnlock() {
        user.coins = 100
        open()
        // Row 1 of classTab is the scenes tab.
        list(R.id.classTab).row(1).performClick()
        val grid = list(R.id.recyclerView)
        waitUntil("the scenes") { grid.adapter is SquareSceneAdapter && grid.adapter!!.itemCount == 2 }
        // 校园 (211)：图书馆的雨天 (two_2), 天台的星空 (two_2)
        assertEquals("图书馆的雨天", grid.row(0).findViewById<TextView>(R.id.title).text.toString())
        grid.row(0).performClick()
        // single fails unless exactly one SelectRoleDialog is showing. It is read without waiting,
        // so the card click must show it at once.
        val dialog = ShadowDialog.getShownDialogs().filterIsInstance<SelectRoleDialog>().single { it.isShowing }
        // The second role card stays hidden for this scene.
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.roleCard2).visibility)
        dialog.findViewById<View>(R.id.sure).performClick()
        payUnlock()
        val started = waitForStart(activity)
        assertEquals(TwoChatActivity::class.java.name, started.component!!.className)
        val scene = started.getSerializableExtra("SceneData") as MultiSceneData
        assertEquals(101, scene.id)
        // The scene passed on carries only the picked character, 1001.
        assertEquals(listOf(1001), scene.chats!!.map { it.aiId })
        // The server must now hold an unlocked scene-enter operation for scene 101.
        assertTrue(synchronized(server.state) {
            server.state.unlockOperations.any { it.businessCode == "AI_V5_MULTI_SCENE_ENTER" && it.resourceId == "101" && it.unlocked }
        })
    }

    @Test
    fun aPullUpOnTheScenesKeepsTheScenesShown() {
        open()
        list(R.id.classTab).row(1).performClick()
        val grid = list(R.id.recyclerView)
        waitUntil("the scenes") { grid.adapter is SquareSceneAdapter && grid.adapter!!.itemCount == 2 }
        val refresh = page.findViewById<SmartRefreshLayout>(R.id.refreshLayout)
        // autoLoadMore starts a load-more without a gesture; the wait ends once the layout is back
        // in RefreshState.None.
        refresh.autoLoadMore()
        waitUntil("the next page") { pass(50); refresh.state == RefreshState.None }
        AppTestSupport.settle()
        // Loading more keeps the two scenes already shown rather than clearing them.
        assertEquals(2, grid.adapter!!.itemCount)
    }

    @Test
    fun theStoryTabOpensTheCastingPageOfAStoryNotYetEntered() {
        open()
        // Row 2 of classTab is the stories tab.
        list(R.id.classTab).row(2).performClick()
        val grid = list(R.id.recyclerView)
        waitUntil("the stories") { grid.adapter is SquarePlotAdapter && grid.adapter!!.itemCount > 0 }
        // 恋爱 (311)：江南旧梦, 一百天的约定
        assertEquals("江南旧梦", grid.row(0).findViewById<TextView>(R.id.title).text.toString())
        assertEquals(2, grid.adapter!!.itemCount)
        grid.row(0).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(CreatePlotChatActivity::class.java.name, started.component!!.className)
        // A story the user has not entered opens its casting page with storyId 501.
        assertEquals("501", started.getStringExtra("storyId"))
    }

    @Test
    fun addingACardToTheHaremUnlocksJoinsAndOpensTheHaremGames() {
        user.coins = 100
        open()
        val grid = list(R.id.recyclerView)
        waitUntil("the roles") { grid.adapter!!.itemCount == 4 }
        // Row 1 of the grid is character 2001, which the later check looks for in the user's
        // harem.
        grid.row(1).findViewById<View>(R.id.addHarem).performClick()
        payUnlock()
        val started = waitForStart(activity)
        assertEquals(HaremGameListActivity::class.java.name, started.component!!.className)
        waitUntil("the join toast") { ShadowToast.getTextOfLatestToast() == "加入后宫成功" }
        // The join is stored on the server under the character id "2001".
        assertTrue(synchronized(server.state) { "2001" in user.chat.harem })

        // Already in the harem: no second unlock, straight to the games
        grid.row(1).findViewById<View>(R.id.addHarem).performClick()
        waitUntil("the toast") { ShadowToast.getTextOfLatestToast() == "已在后宫中" }
        // The second tap starts HaremGameListActivity directly, with no unlock dialog in between.
        assertEquals(HaremGameListActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun theSquareCountsTheRewardAdsTheUnlockConfigAsksBeforeCreating() {
        synchronized(server.state) {
            server.state.config.customRoleCreateNeedsUnlock = true
            // Two reward ads are now required.
            server.state.config.customRoleCreateAdCount = 2
        }
        // The unlock configs are fetched from the server and stored before the page opens, so the
        // tip can show the ad count, starting at 0/2.
        AppDataManager.unlockConfigs = runBlocking { SystemRepository().unlockConfigGetAll() }
        open()
        page.findViewById<View>(R.id.tabCreate).performClick()
        val tip = page.findViewById<TextView>(R.id.createRoleTip)
        waitUntil("the create gate") { tip.visibility == View.VISIBLE }
        assertEquals("0/2  完成2 个视频任务，则解锁新增", tip.text.toString())

        page.findViewById<View>(R.id.topCreate).performClick()
        // The first tap counts one reward, the tip moves to 1/2, and nothing is started yet.
        waitUntil("the first reward counted") { tip.text.startsWith("1/2") }
        // pass(300) gives a late start a chance to happen before the test asserts that none
        // happened and that the user is still locked.
        pass(300)
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        assertEquals(false, synchronized(server.state) { user.customRoleUnlocked })

        page.findViewById<View>(R.id.topCreate).performClick()
        // The second reward reaches 2/2, which unlocks the user and opens CreateRoleActivity.
        val started = waitForStart(activity)
        assertEquals(CreateRoleActivity::class.java.name, started.component!!.className)
        assertTrue(synchronized(server.state) { user.customRoleUnlocked })
    }

    @Test
    fun aVipCreatesARoleWithoutTheRewardAds() {
        synchronized(server.state) { server.state.config.customRoleCreateNeedsUnlock = true }
        // VIP skips the ads even though the server requires an unlock.
        App.isVIP = true
        open()
        page.findViewById<View>(R.id.tabCreate).performClick()
        waitUntil("the create gate") { page.findViewById<View>(R.id.createRoleTip).visibility == View.VISIBLE }
        page.findViewById<View>(R.id.topCreate).performClick()
        // The screen starts synchronously on the tap, so it is read without waiting.
        assertEquals(CreateRoleActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // After 1500 ms there is still no ad record on the server, so no reward ad ran.
        pass(1500)
        assertTrue(synchronized(server.state) { server.state.adRecords.isEmpty() })
    }

    @Test
    fun creatingARoleOpensDirectlyWhenTheServerAsksNoAds() {
        open()
        page.findViewById<View>(R.id.tabCreate).performClick()
        pass(500)
        page.findViewById<View>(R.id.topCreate).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(CreateRoleActivity::class.java.name, started.component!!.className)
        // With no ads required, customRoleUnlocked stays false.
        assertEquals(false, synchronized(server.state) { user.customRoleUnlocked })
    }

    @Test
    fun aCustomSceneIsCreatedAndItsGroupChatOpensFromTheSquare() {
        user.coins = 100
        open()
        // 多人场景
        list(R.id.classTab).row(1).performClick()
        // The custom scene block shows on the scenes tab.
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.customScene).visibility)
        waitUntil("no own scene yet") { page.findViewById<View>(R.id.createCustomScene).visibility == View.VISIBLE }
        page.findViewById<View>(R.id.createCustomScene).performClick()
        val toCreate = shadowOf(activity).nextStartedActivity
        assertEquals(CreateSceneActivity::class.java.name, toCreate.component!!.className)

        val create = Robolectric.buildActivity(CreateSceneActivity::class.java, toCreate).setup().get()
        val roles = create.findViewById<RecyclerView>(R.id.roleRecyclerView)
        // The creation page lists 12 roles to pick from.
        waitUntil("the roles to pick") { roles.adapter!!.itemCount == 12 }
        roles.row(0).performClick()
        // Rows 0 and 4 are picked, giving characters 1001 and 2002 in that order.
        roles.row(4).performClick()
        assertEquals(2, create.findViewById<RecyclerView>(R.id.selectRecyclerView).adapter!!.itemCount)
        create.findViewById<TextView>(R.id.sceneDesc).text = "雨夜的图书馆"
        create.findViewById<View>(R.id.button).performClick()
        waitUntil("the unlock dialog") {
            ShadowDialog.getShownDialogs().filterIsInstance<GlobalUnlockDialog>().lastOrNull { it.isShowing } != null
        }
        ShadowDialog.getShownDialogs().filterIsInstance<GlobalUnlockDialog>().last { it.isShowing }
            .findViewById<View>(R.id.payCoin).performClick()
        val chat = waitForStart(create)
        assertEquals(GroupChatActivity::class.java.name, chat.component!!.className)
        // single asserts that exactly one room exists on the server after the creation.
        val room = synchronized(server.state) { server.state.scene.rooms.single() }
        assertEquals(room.roomId.toString(), chat.getStringExtra("roomId"))
        assertEquals(listOf(1001L, 2002L), room.aiIds)
        assertEquals("雨夜的图书馆", room.sceneDescription)
        // The creation page finishes once it has started the group chat.
        assertTrue(create.isFinishing)

        // Back on the square: the own scene shows its characters and starts its group chat.
        host.pause().resume()
        // On resume the square reloads: the own scene shows its 2 characters and the create button
        // hides.
        waitUntil("the own scene") {
            list(R.id.sceneRoleRecyclerView).adapter!!.itemCount == 2 && page.findViewById<View>(R.id.showCustomScene).visibility == View.VISIBLE
        }
        assertEquals(View.GONE, page.findViewById<View>(R.id.createCustomScene).visibility)
        page.findViewById<View>(R.id.sceneStartChat).performClick()
        val again = shadowOf(activity).nextStartedActivity
        assertEquals(GroupChatActivity::class.java.name, again.component!!.className)
        // The same room id is passed on as when the room was created.
        assertEquals(room.roomId.toString(), again.getStringExtra("roomId"))
    }

    @Test
    fun theMessagesCustomerServiceAndFriendsEntriesOpenTheirPages() {
        open()
        page.findViewById<View>(R.id.goMessage).performClick()
        assertEquals(ChatRecordActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        page.findViewById<View>(R.id.goFriend).performClick()
        assertEquals(FriendActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        page.findViewById<View>(R.id.goCustomer).performClick()
        val service = shadowOf(activity).nextStartedActivity
        // The customer-service entry opens an ACTION_VIEW intent on the server's customer/service
        // URL.
        assertEquals(Intent.ACTION_VIEW, service.action)
        assertEquals("${server.baseUrl}customer/service", service.dataString)
    }
}
