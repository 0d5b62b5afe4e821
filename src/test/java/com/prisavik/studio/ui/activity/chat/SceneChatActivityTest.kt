/*
 * Checks that TwoChatActivity and ThereChatActivity keep the newest reply scrolled into view after
 * each of four sends. Both screens run through one loop with the same assertions, each given a
 * MultiSceneData extra whose sceneType and chats fit it: one character for close2, two for close3.
 * AppTestSupport.settle runs before the first send and after every reply so layout and scrolling
 * have happened before the last visible row is read. Each screen is finished before the next one
 * opens.
 */
package com.prisavik.studio.ui.activity.chat

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.prisavik.studio.App
import com.prisavik.studio.AppTestSupport
import com.prisavik.studio.AppTestSupport.server
import com.prisavik.studio.AppTestSupport.waitUntil
import com.prisavik.studio.R
import com.prisavik.studio.common.utils.SpUtil
import com.prisavik.studio.data.model.remote.square.Chats
import com.prisavik.studio.data.model.remote.square.MultiSceneData
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The two- and three-character scene chats against the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
class SceneChatActivityTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun logIn() {
        AppTestSupport.reset()
        val user = server.state.addUser("scene-chat-device")
        SpUtil.putString(context, "TOKEN", server.state.newToken(user))
        App.instance.initADSDK {}
    }

    @Test
    fun afterEachSendTheNewestReplyIsInView() {
        val lin = Chats(aiId = 1001, aiName = "林晚晴")
        val su = Chats(aiId = 1002, aiName = "苏念")
        // The scene ids differ, 101 and 102, and each screen gets the scene type and number of
        // chats that go with it.
        listOf(
            TwoChatActivity::class.java to MultiSceneData(id = 101, sceneType = "close2", chats = mutableListOf(lin)),
            ThereChatActivity::class.java to MultiSceneData(id = 102, sceneType = "close3", chats = mutableListOf(su, lin))
        ).forEach { (type, scene) ->
            val intent = Intent(context, type).putExtra("SceneData", scene)
            val activity: Activity = Robolectric.buildActivity(type, intent).setup().get()
            val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
            val send = activity.findViewById<TextView>(R.id.send)
            AppTestSupport.settle()
            repeat(4) { round ->
                activity.findViewById<EditText>(R.id.sendEt).setText("第${round}句：今天下雨了")
                send.performClick()
                // An enabled send button marks the end of a round; the item check keeps the wait
                // from passing before anything has arrived.
                waitUntil("the reply") { send.isEnabled && list.adapter!!.itemCount > 0 }
                AppTestSupport.settle()
                val last = (list.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
                // The last visible position has to be the adapter's last index, for example 7 when
                // it holds 8 items; the message names the screen and the round when it fails.
                assertEquals("${type.simpleName} round $round", list.adapter!!.itemCount - 1, last)
            }
            activity.finish()
        }
    }
}
