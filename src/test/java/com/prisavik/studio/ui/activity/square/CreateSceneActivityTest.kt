/*
 * Checks the scene page's input rules without creating anything. The page is tried with no
 * description, then with a description and a single role, then after that role is tapped off
 * again. Each try must end with no unlock dialog and no room in server.state. row() lays the list
 * out at 1080 by 4000 so that getChildAt matches the adapter position.
 */
package com.prisavik.studio.ui.activity.square

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.prisavik.studio.App
import com.prisavik.studio.AppTestSupport
import com.prisavik.studio.AppTestSupport.pass
import com.prisavik.studio.AppTestSupport.server
import com.prisavik.studio.AppTestSupport.waitUntil
import com.prisavik.studio.R
import com.prisavik.studio.common.utils.SpUtil
import com.prisavik.studio.ui.dialog.GlobalUnlockDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The whole creation (square → scene → group chat) is in SquareFragmentTest; these are its checks */
@RunWith(RobolectricTestRunner::class)
class CreateSceneActivityTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun logIn() {
        AppTestSupport.reset()
        val user = server.state.addUser("create-scene-device")
        SpUtil.putString(context, "TOKEN", server.state.newToken(user))
        App.instance.initADSDK {}
    }

    private fun RecyclerView.row(i: Int): View {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 4000)
        return getChildAt(i)
    }

    @Test
    fun aSceneNeedsADescriptionAndTwoRoles() {
        val create = Robolectric.buildActivity(CreateSceneActivity::class.java, Intent(context, CreateSceneActivity::class.java)).setup().get()
        val roles = create.findViewById<RecyclerView>(R.id.roleRecyclerView)
        // Twelve roles in the list means the page has loaded its choices.
        waitUntil("the roles to pick") { roles.adapter!!.itemCount == 12 }
        // Tapping with an empty description gives the "请输入场景描述" toast before any role rule is
        // checked.
        create.findViewById<View>(R.id.button).performClick()
        pass(40)
        assertEquals("请输入场景描述", ShadowToast.getTextOfLatestToast())

        create.findViewById<TextView>(R.id.sceneDesc).text = "海边"
        // One role picked is not enough, so the next tap still gives "请选择角色".
        roles.row(2).performClick()
        create.findViewById<View>(R.id.button).performClick()
        pass(40)
        assertEquals("请选择角色", ShadowToast.getTextOfLatestToast())
        // A second tap on the same row takes it out again
        roles.row(2).performClick()
        // The selected list is read straight after the tap; it empties without waiting.
        assertEquals(0, create.findViewById<RecyclerView>(R.id.selectRecyclerView).adapter!!.itemCount)
        // pass(200) gives any late dialog or request time to show up before the negative checks.
        pass(200)
        assertEquals(null, ShadowDialog.getShownDialogs().filterIsInstance<GlobalUnlockDialog>().lastOrNull { it.isShowing })
        // The lock is taken because the server side writes scene rooms outside the test thread.
        assertTrue(synchronized(server.state) { server.state.scene.rooms.isEmpty() })
    }
}
