/*
 * Checks the listener calls of two dialogs hosted on a plain Activity. CheckInDialog's sign button
 * reports sign and then close, and dismisses itself. UpdataDialog shows the message passed to its
 * constructor and reports both buttons. It leaves dismissal to its listener, which here closes it
 * on onClose. Events go into a list so that their order is asserted as well as their presence.
 */
package com.prisavik.studio.ui.dialog

import android.app.Activity
import android.widget.TextView
import com.prisavik.studio.AppTestSupport
import com.prisavik.studio.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CheckInAndUpdateDialogTest {

    @Before
    fun setUp() {
        AppTestSupport.reset()
    }

    @Test
    fun checkInReportsTheSignTapThenItsClose() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val events = mutableListOf<String>()
        val dialog = CheckInDialog(activity)
        dialog.tipListener = object : CheckInDialog.TipListener {
            override fun onOpenVip() { events += "vip" }
            override fun onGoSign() { events += "sign" }
            override fun onClose() { events += "close" }
        }
        dialog.show()
        dialog.findViewById<android.view.View>(R.id.btn_sign).performClick()
        // One tap gives sign before close, and onOpenVip is never called.
        assertEquals(listOf("sign", "close"), events)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun theUpdatePromptShowsItsMessageAndLeavesClosingToItsListener() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val events = mutableListOf<String>()
        val dialog = UpdataDialog(activity, "修复了已知问题")
        dialog.updataClickListener = object : UpdataDialog.UpdataClickListener {
            override fun onClick() { events += "update" }
            // The listener, not the dialog, does the dismissing here; without this call the
            // isShowing check below would fail.
            override fun onClose() { events += "later"; dialog.dismiss() }
        }
        dialog.show()
        assertEquals("修复了已知问题", dialog.findViewById<TextView>(R.id.content).text.toString())
        // sure is tapped before cancel, matching the order asserted next.
        dialog.findViewById<TextView>(R.id.sure).performClick()
        dialog.findViewById<TextView>(R.id.cancel).performClick()
        assertEquals(listOf("update", "later"), events)
        assertFalse(dialog.isShowing)
    }
}
