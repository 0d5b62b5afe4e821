package com.prisavik.studio.ui.activity

import android.content.Context
import android.widget.TextView
import com.prisavik.studio.App
import com.prisavik.studio.AppTestSupport
import com.prisavik.studio.AppTestSupport.server
import com.prisavik.studio.AppTestSupport.waitUntil
import com.prisavik.studio.R
import com.prisavik.studio.common.utils.SpUtil
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TaskActivityTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var user: server.User

    @Before
    fun logIn() {
        AppTestSupport.reset()
        user = server.state.addUser("M-task-device")
        SpUtil.putString(context, "TOKEN", server.state.newToken(user))
        App.instance.initADSDK {}
    }

    @Test
    fun threeAdsWatchedCompleteTheVideoTaskWhoseRewardIsClaimed() {
        val activity = Robolectric.buildActivity(TaskActivity::class.java).setup().get()
        val button = activity.findViewById<TextView>(R.id.taskButton1)
        waitUntil("the tasks") { activity.findViewById<TextView>(R.id.taskCoin1).text.toString() == "+50心动币" }

        for (watched in listOf("1/3", "2/3", "领取")) {
            button.performClick()
            waitUntil("ad progress $watched") { button.text.toString() == watched }
        }
        button.performClick()
        waitUntil("the claim") { button.text.toString() == "已完成" }
        assertEquals(50L, user.coins)
    }
}
