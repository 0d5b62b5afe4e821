/*
 * Robolectric tests of the harem group photo flow. They cover picking roles in
 * HaremGroupPhotoSelectActivity, then generating in GroupPhotoActivity, then showing the picture
 * in ImagePreviewActivity. Robolectric starts no activity by itself, so each test reads the intent
 * a page tried to start and builds the next page from it with open. Every controller is kept so
 * that teardown can destroy all of them. The user starts with three harem members, and the tests
 * check coins and photo results by reading server.state under its lock.
 */
package com.prisavik.studio.ui.activity.harem

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import com.prisavik.studio.App
import com.prisavik.studio.AppTestSupport
import com.prisavik.studio.AppTestSupport.pass
import com.prisavik.studio.AppTestSupport.server
import com.prisavik.studio.AppTestSupport.waitUntil
import com.prisavik.studio.common.manager.PhotoTogetherTaskManager
import com.prisavik.studio.common.utils.SpUtil
import com.prisavik.studio.ui.activity.ImagePreviewActivity
import com.prisavik.studio.ui.activity.chat.GroupPhotoActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import server.chat

@RunWith(RobolectricTestRunner::class)
class HaremGroupPhotoTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var user: server.User
    /**
     * Every page opened in a test is added here, so leave tears down all of them in the order they
     * were opened.
     */
    private val controllers = mutableListOf<ActivityController<out Activity>>()

    @Before
    fun logIn() {
        AppTestSupport.reset()
        user = server.state.addUser("photo-device")
        SpUtil.putString(context, "TOKEN", server.state.newToken(user))
        // These three members are why pick waits for exactly three roles.
        user.chat.harem += listOf("1001", "1002", "1003")
        App.instance.initADSDK {}
    }

    @After
    fun leave() {
        controllers.forEach { it.get().finish(); it.pause().stop().destroy() }
    }

    private fun <T : Activity> open(type: Class<T>, intent: Intent): T {
        val c = Robolectric.buildActivity(type, intent).setup()
        controllers += c
        // This lets the work from setup run before the page is handed back to the test.
        pass(100)
        return c.get()
    }

    private fun pick(page: HaremGroupPhotoSelectActivity, vararg positions: Int) {
        val rv = page.binding.rvRoles
        waitUntil("the roles") { (rv.adapter?.itemCount ?: 0) == 3 }
        positions.forEach {
            // Measuring with exact specs before every click gives the list a fixed size, so the
            // holder for each position exists even if the previous click changed the layout.
            rv.measure(exactly(1080), exactly(2000))
            rv.layout(0, 0, 1080, 2000)
            rv.findViewHolderForAdapterPosition(it)!!.itemView.performClick()
        }
    }

    private fun exactly(px: Int) = View.MeasureSpec.makeMeasureSpec(px, View.MeasureSpec.EXACTLY)

    @Test
    fun aGroupPhotoOfChosenRolesReturnsAnImage() {
        // 100 coins cover the group template, which costs 50 (the check on user.coins gives 100 −
        // 50 = 50).
        user.coins = 100
        val select = open(HaremGroupPhotoSelectActivity::class.java, Intent(context, HaremGroupPhotoSelectActivity::class.java))
        pick(select, 0, 2)
        // The label counts the chosen roles against a limit of six. Two picks give 2/6.
        assertEquals("去合影（2/6）", select.binding.tvConfirm.text.toString())
        select.binding.tvConfirm.performClick()

        val next = shadowOf(select).nextStartedActivity
        // Positions 0 and 2 map to the ids 1001 and 1003, in the order the list shows them.
        assertEquals(arrayListOf(1001, 1003), next.getIntegerArrayListExtra("extra_harem_ai_ids"))
        val photo = open(GroupPhotoActivity::class.java, next)
        assertEquals("合影角色：林晚晴、沈清歌", photo.binding.tvRoles.text.toString())
        photo.binding.tvGenerate.performClick()

        // The preview waits for the generation and shows its picture
        val waiting = shadowOf(photo).nextStartedActivity
        // The preview is started in generating mode, before any picture exists, and waits for the
        // result.
        assertTrue(waiting.getBooleanExtra(ImagePreviewActivity.EXTRA_GENERATING, false))
        val preview = open(ImagePreviewActivity::class.java, waiting)
        waitUntil("the photo") { preview.binding.img.visibility == View.VISIBLE }
        // The group template is charged and its picture made of the chosen roles for this user.
        assertEquals(50L, synchronized(server.state) { user.coins })
        // Results are keyed by pairs whose first part is the user id. single() also checks that
        // exactly one photo was made for this user.
        val answer = synchronized(server.state) { server.state.data.photoResults.filterKeys { it.first == user.id }.values.single() }
        // The image path joins the chosen role ids in order, so here it is 1001_1003.
        assertTrue((answer["imageUrl"] as String).contains("img/photo_together_1001_1003_"))
    }

    @Test
    fun theEditModeAnswersTheChosenRoles() {
        val intent = Intent(context, HaremGroupPhotoSelectActivity::class.java)
            .putIntegerArrayListExtra(HaremGroupPhotoSelectActivity.EXTRA_SELECTED_IDS, arrayListOf(1002))
        val select = open(HaremGroupPhotoSelectActivity::class.java, intent)
        // Tapping position 0 adds 1001 after the preselected 1002. That gives two roles and the
        // order [1002, 1001].
        pick(select, 0)
        assertEquals("去合影（2/6）", select.binding.tvConfirm.text.toString())
        select.binding.tvConfirm.performClick()

        val result = shadowOf(select)
        // In edit mode the confirm button returns a result through setResult instead of starting
        // the photo page.
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertEquals(arrayListOf(1002, 1001), result.resultIntent.getIntegerArrayListExtra(HaremGroupPhotoSelectActivity.EXTRA_RESULT_IDS))
        assertEquals(arrayListOf("苏念", "林晚晴"), result.resultIntent.getStringArrayListExtra(HaremGroupPhotoSelectActivity.EXTRA_RESULT_NAMES))
    }

    @Test
    fun aShortBalanceMakesNoPhoto() {
        // 10 coins are below the 50 that the generation costs.
        user.coins = 10
        val intent = Intent(context, GroupPhotoActivity::class.java).putExtra("extra_ai_role_id", 1001)
        val photo = open(GroupPhotoActivity::class.java, intent)
        // One generation runs at a time; an earlier one must be over first.
        waitUntil("a free generation slot") { !PhotoTogetherTaskManager.isRunning() }
        photo.binding.tvGenerate.performClick()
        // The status text is set as soon as the button is clicked, before the server answers.
        assertEquals("合影生成中…", photo.binding.tvStatus.text.toString())
        // The status going back to empty is the sign that the generation was refused.
        waitUntil("the refusal") { photo.binding.tvStatus.text.isEmpty() }
        assertEquals(10L, synchronized(server.state) { user.coins })
        assertTrue(synchronized(server.state) { server.state.data.photoResults.isEmpty() })
    }
}
