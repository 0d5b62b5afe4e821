package com.prisavik.studio.ui.activity

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.prisavik.studio.App
import com.prisavik.studio.AppTestSupport
import com.prisavik.studio.AppTestSupport.server
import com.prisavik.studio.AppTestSupport.waitForStart
import com.prisavik.studio.AppTestSupport.waitUntil
import com.prisavik.studio.R
import com.prisavik.studio.common.utils.SpUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ChatActivityTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun logIn() {
        AppTestSupport.reset()
        val user = server.state.addUser("O-chat-screen")
        SpUtil.putString(context, "TOKEN", server.state.newToken(user))
        App.instance.initADSDK {}
    }

    private fun bubbles(list: RecyclerView): List<String> {
        list.measure(0, 0); list.layout(0, 0, 1080, 4000)
        // The system prompt's row shows nothing
        return (0 until list.childCount).map { list.getChildAt(it) }.filter { it.height > 0 }
            .map { it.findViewById<TextView>(R.id.content).text.toString() }
    }

    @Test
    fun aMessageSentShowsTheStreamedReply() {
        val intent = Intent(context, ChatActivity::class.java).putExtra("aiAdConfigId", "1001")
        val activity = Robolectric.buildActivity(ChatActivity::class.java, intent).setup().get()
        waitUntil("the character") { activity.findViewById<TextView>(R.id.nameTv).text.toString() == "林晚晴" }

        activity.findViewById<EditText>(R.id.sendEt).setText("今天下雨了")
        activity.findViewById<TextView>(R.id.send).performClick()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil("the reply") { bubbles(list).size == 2 }
        val (asked, reply) = bubbles(list)
        assertEquals("今天下雨了", asked)
        assertTrue(reply, "林晚晴" in reply && "今天下雨了" in reply)
    }

    @Test
    fun theSceneEntryOpensTheSceneList() {
        val intent = Intent(context, ChatActivity::class.java).putExtra("aiAdConfigId", "1001")
        val activity = Robolectric.buildActivity(ChatActivity::class.java, intent).setup().get()
        activity.findViewById<TextView>(R.id.scene).performClick()
        assertEquals(SceneListActivity::class.java.name, waitForStart(activity).component?.className)
    }

    @Test
    fun theRankingEntryOpensTheRankingOfThisCharacterFromTheMainScreen() {
        val intent = Intent(context, ChatActivity::class.java).putExtra("aiAdConfigId", "1001")
        val activity = Robolectric.buildActivity(ChatActivity::class.java, intent).setup().get()
        activity.findViewById<View>(R.id.rank).performClick()
        assertTrue(activity.isFinishing)

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val ranking = waitForStart(main)
        assertEquals(RankingActivity::class.java.name, ranking.component?.className)
        assertEquals("1001", ranking.getStringExtra("aiAdConfigId"))
        main.finish()
    }
}
