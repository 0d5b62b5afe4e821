/*
 * Drives the scene list screen against the test server, whose state is reset and given a logged-in
 * user before each test. Each test waits on the rendered row titles, because loading is
 * asynchronous, and checks that each tab lists the server's scenes of that type in catalog order.
 * A row tap must start the right chat screen with the scene in the "SceneData" extra. waitForStart
 * then hands back the intent the activity started, so the chosen screen and its extras can be
 * checked.
 */
package com.prisavik.studio.ui.activity

import android.content.Context
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.prisavik.studio.App
import com.prisavik.studio.AppTestSupport
import com.prisavik.studio.AppTestSupport.server
import com.prisavik.studio.AppTestSupport.waitForStart
import com.prisavik.studio.AppTestSupport.waitUntil
import com.prisavik.studio.R
import com.prisavik.studio.common.utils.SpUtil
import com.prisavik.studio.data.model.remote.square.MultiSceneData
import com.prisavik.studio.ui.activity.chat.ThereChatActivity
import com.prisavik.studio.ui.activity.chat.TwoChatActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SceneListActivityTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun logIn() {
        // Reset comes first, so the user and token below are the only login state the screen sees.
        AppTestSupport.reset()
        val user = server.state.addUser("O-scene-list-screen")
        // The screen's requests authenticate with whatever token is stored under "TOKEN", so it
        // must be in place before the activity is built.
        SpUtil.putString(context, "TOKEN", server.state.newToken(user))
        // The ad SDK is set up with an empty callback before any activity is created.
        App.instance.initADSDK {}
    }

    /**
     * Reads the title of every row that is currently laid out, in display order.
     */
    private fun titles(list: RecyclerView): List<String> {
        // Without a measure and layout pass, the RecyclerView creates no child views. The
        // 1080×4000 bounds decide how many rows exist, so rows past 4000 px would be missing from
        // the result.
        list.measure(0, 0); list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.title).text.toString() }
    }

    @Test
    fun aTabShowsTheServersScenesAndATapOpensItsChat() {
        val activity = Robolectric.buildActivity(SceneListActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // The filter keeps catalog order, so the list comparison below checks the order of rows as
        // well as their content.
        val crush = server.state.catalog.scenes.filter { it.sceneType.startsWith("crush") }.map { it.title }
        waitUntil("the crush scenes") { titles(list) == crush }
        // onResume asks for the same page again; its answer must not land after the tab's
        AppTestSupport.settle()

        // Switching to the intimacy tab should reload the list with the "close" scenes.
        activity.findViewById<android.view.View>(R.id.sceneIntimacyTab).performClick()
        val close = server.state.catalog.scenes.filter { it.sceneType.startsWith("close") }.map { it.title }
        waitUntil("the close scenes") { titles(list) == close }

        // A three-person scene with its two characters opens the three-person chat
        list.getChildAt(0).performClick()
        // The first "close" scene is the one expected to carry two characters, so the three-person
        // chat must be started.
        val started = waitForStart(activity)
        assertEquals(ThereChatActivity::class.java.name, started.component?.className)
        val scene = started.getSerializableExtra("SceneData") as MultiSceneData
        assertEquals(listOf("苏念", "林晚晴"), scene.chats!!.map { it.aiName })
        // The description must come from the first "close" scene, which ties the tapped row to
        // catalog order.
        assertEquals(server.state.catalog.scenes.first { it.sceneType.startsWith("close") }.description, scene.sceneDescription)
    }

    @Test
    fun aTwoPersonSceneOpensTheTwoPersonChat() {
        val activity = Robolectric.buildActivity(SceneListActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // Only waits for some rows; which tab is showing by default is left to the screen.
        waitUntil("the scenes") { titles(list).isNotEmpty() }
        list.getChildAt(0).performClick()
        val started = waitForStart(activity)
        assertEquals(TwoChatActivity::class.java.name, started.component?.className)
        // The first default row is expected to be a scene with a single character, AI id 1001,
        // which routes to the two-person chat.
        assertEquals(listOf(1001), (started.getSerializableExtra("SceneData") as MultiSceneData).chats!!.map { it.aiId })
    }
}
