/*
 * Robolectric tests check how the role picker for multi-role scenes fills its slots and reports to
 * its host. Each test opens a TabHostActivity and builds the dialog around a three-role scene that
 * already holds role 1001. It hands the dialog two candidate roles and a listener that writes into
 * heard or entered. Tapping a slot opens an AddAIPeopleDialog, and picker() waits for its list.
 * Choices made there come back to the host through role, lookAds or sure, and the After step
 * finishes and destroys the activity so the next test starts from a new one.
 */
package com.prisavik.studio.ui.dialog

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.prisavik.studio.AppTestSupport
import com.prisavik.studio.AppTestSupport.pass
import com.prisavik.studio.AppTestSupport.waitUntil
import com.prisavik.studio.R
import com.prisavik.studio.data.model.remote.chat.AIDetailsData
import com.prisavik.studio.data.model.remote.square.Chats
import com.prisavik.studio.data.model.remote.square.MultiSceneData
import com.prisavik.studio.ui.dialog.scene.AddAIPeopleDialog
import com.prisavik.studio.ui.dialog.square.SelectRoleDialog
import com.prisavik.studio.ui.fragment.role.TabHostActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SelectRoleDialogTest {

    private lateinit var controller: ActivityController<TabHostActivity>

    /** What the host page heard from the dialog */
    private val heard = mutableListOf<String>()
    /**
     * Set only by sure; it stays null when the dialog is left without entering the scene.
     */
    private var entered: MultiSceneData? = null

    private val listener = object : SelectRoleDialog.TipListener {
        override fun showNativeAdView(nativeAdViewChat: FrameLayout?) { heard += "ad" }
        override fun role(dataBean: AIDetailsData?, position: Int) { heard += "role ${dataBean?.id} $position" }
        override fun lookAds(dataBean: AIDetailsData?, position: Int) { heard += "lookAds ${dataBean?.id} $position" }
        override fun sure(dataBean: MultiSceneData) { entered = dataBean }
        override fun close() { heard += "close" }
    }

    /**
     * 1002 has intimacy above zero and 1007 has none. The tests expect this to decide which
     * candidate can be picked directly and which needs an ad first.
     */
    private val roles = listOf(
        AIDetailsData(id = 1002, aiName = "苏念", intimacyValue = 12),
        AIDetailsData(id = 1007, aiName = "唐糖", intimacyValue = 0)
    )

    @Before
    fun open() {
        AppTestSupport.reset()
        controller = Robolectric.buildActivity(TabHostActivity::class.java).setup()
    }

    @After
    fun leave() {
        controller.get().finish()
        controller.pause().stop().destroy()
    }

    /**
     * Builds a new scene on every call because the dialog adds roles to its mutable chats list,
     * and tests must not share that list.
     */
    private fun threeRoleScene() = MultiSceneData(
        id = 102, sceneType = "three_3",
        chats = mutableListOf(Chats(id = "1", aiId = 1001, aiName = "林晚晴"))
    )

    private fun picker(): RecyclerView {
        // Takes the last AddAIPeopleDialog that is still showing, because getShownDialogs keeps
        // every dialog shown so far in the test, including closed ones.
        val dialog = ShadowDialog.getShownDialogs().filterIsInstance<AddAIPeopleDialog>().last { it.isShowing }
        val list = dialog.findViewById<RecyclerView>(R.id.recyclerView)
        // Waits until every adapter item has a bound child and there is at least one, so that
        // button(i) never hits a missing row.
        waitUntil("the role list") { pass(20); list.childCount == list.adapter!!.itemCount && list.childCount > 0 }
        return list
    }

    /**
     * i is a child index. It matches the adapter position only while the whole list is bound,
     * which picker() ensures.
     */
    private fun RecyclerView.button(i: Int) = getChildAt(i).findViewById<TextView>(R.id.button)

    @Test
    fun aThreeRoleSceneNeedsBothSlotsBeforeItCanBeEntered() {
        var requests = 0
        // The trailing lambda counts how often the dialog asks for something when a slot is
        // opened; the test expects exactly one call.
        val dialog = SelectRoleDialog(controller.get(), threeRoleScene(), roles, 1) { requests++ }
        dialog.setTipListener(listener)
        dialog.show()
        val sure = dialog.findViewById<View>(R.id.sure)
        assertFalse(sure.isEnabled)
        // Showing the dialog reports only the native ad slot, and the enter button starts disabled
        // because the second slot of a three-role scene is empty.
        assertEquals(listOf("ad"), heard)

        dialog.findViewById<View>(R.id.role2).performClick()
        assertEquals(1, requests)
        val list = picker()
        // 亲密度够的角色直接选，不够的要看视频
        assertEquals("选择该人物", list.button(0).text.toString())
        assertEquals("看视频解锁", list.button(1).text.toString())
        list.button(0).performClick()

        assertTrue(sure.isEnabled)
        assertEquals("role 1002 1", heard.last())
        sure.performClick()
        // Entering keeps the scene's existing role 1001 first and adds the picked 1002 after it.
        assertEquals(listOf(1001, 1002), entered!!.chats!!.map { it.aiId })
        assertFalse(dialog.isShowing)
    }

    @Test
    fun aRoleBehindAnAdGoesToTheHostAndFillsTheSlotWhenTheHostSaysSo() {
        val dialog = SelectRoleDialog(controller.get(), threeRoleScene(), roles, 1)
        dialog.setTipListener(listener)
        dialog.show()
        dialog.findViewById<View>(R.id.role2).performClick()
        picker().button(1).performClick()
        assertEquals("lookAds 1007 1", heard.last())
        // Asking for the ad fills nothing yet; the enter button stays disabled until the host
        // calls lookAds back.
        assertFalse(dialog.findViewById<View>(R.id.sure).isEnabled)

        // 看完广告后宿主调用 lookAds 填入该角色
        dialog.lookAds(roles[1], 1)
        assertTrue(dialog.findViewById<View>(R.id.sure).isEnabled)
        assertEquals(listOf(1001, 1007), dialog.dataBean.chats!!.map { it.aiId })
    }

    @Test
    fun aRoleAlreadyInTheSceneCannotBePickedAgainAndTheListRefreshes() {
        val dialog = SelectRoleDialog(controller.get(), threeRoleScene(), roles, 1) {}
        dialog.setTipListener(listener)
        dialog.show()
        dialog.findViewById<View>(R.id.role2).performClick()
        picker()
        // 新的角色列表推给打开着的选择框
        dialog.onRoleListUpdated(roles + AIDetailsData(id = 1001, aiName = "林晚晴", intimacyValue = 30))
        // picker is called again so that the wait covers the rebind to three rows.
        val list = picker()
        assertEquals(3, list.childCount)
        // The third row is 1001, which is already in the scene, so its button is expected to show
        // the in-scene label and be disabled.
        assertEquals("已在场景中", list.button(2).text.toString())
        assertFalse(list.button(2).isEnabled)
    }

    @Test
    fun closingTellsTheHost() {
        val dialog = SelectRoleDialog(controller.get(), threeRoleScene(), roles, 1)
        dialog.setTipListener(listener)
        dialog.show()
        dialog.findViewById<View>(R.id.back).performClick()
        assertFalse(dialog.isShowing)
        assertEquals("close", heard.last())
        // Leaving through back never reaches sure, so entered stays null.
        assertEquals(null, entered)
    }
}
