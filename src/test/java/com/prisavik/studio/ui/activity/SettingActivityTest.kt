/*
 * Checks that the settings screen shows the app version and the id from App.userInfo. It also
 * checks that tapping the id copies exactly that id to the system clipboard.
 */
package com.prisavik.studio.ui.activity

import android.content.ClipboardManager
import android.content.Context
import android.widget.TextView
import com.prisavik.studio.App
import com.prisavik.studio.AppTestSupport
import com.prisavik.studio.R
import com.prisavik.studio.data.model.remote.user.UserInfoData
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingActivityTest {

    @Before
    fun setUp() {
        AppTestSupport.reset()
        // The user info is set after reset and before setup(), so the UID row has an id to render
        // during creation.
        App.userInfo = UserInfoData(id = "10086")
    }

    @Test
    fun theVersionAndUserIdAreShownAndTheIdCopied() {
        val activity = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        assertEquals("当前版本 1.0.0", activity.findViewById<TextView>(R.id.tvVersion).text.toString())
        val uid = activity.findViewById<TextView>(R.id.tvUid)
        assertEquals("UID：10086", uid.text.toString())
        // The tap should place only the bare id on the clipboard, without the "UID：" prefix.
        uid.performClick()
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("10086", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }
}
