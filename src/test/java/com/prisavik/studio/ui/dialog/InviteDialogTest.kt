/*
 * Checks InviteDialog's share card. The code label comes from the constructor's code and the UID
 * label from App.userInfo. The QR code is drawn as a bitmap, copy puts the link on the clipboard,
 * and save reports complete with a success toast. App.userInfo is set in setUp to supply the UID
 * "10001".
 */
package com.prisavik.studio.ui.dialog

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import android.widget.TextView
import com.prisavik.studio.App
import com.prisavik.studio.AppTestSupport
import com.prisavik.studio.AppTestSupport.waitUntil
import com.prisavik.studio.R
import com.prisavik.studio.data.model.remote.user.UserInfoData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InviteDialogTest {

    @Before
    fun setUp() {
        AppTestSupport.reset()
        App.userInfo = UserInfoData(id = "10001", nickname = "小满")
    }

    @Test
    fun theShareCardShowsTheCodeWithAQrCodeAndIsSavedToTheAlbum() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var saved = false
        val dialog = InviteDialog(activity, "AB12CD34", "http://example.com/invite?code=AB12CD34")
        dialog.setTipListener(object : InviteDialog.TipListener {
            override fun complete() { saved = true }
            override fun close() {}
        })
        dialog.show()

        assertEquals("邀请码：AB12CD34", dialog.findViewById<TextView>(R.id.inviteCode).text.toString())
        assertEquals("UID：10001", dialog.findViewById<TextView>(R.id.uid).text.toString())
        // A BitmapDrawable in the QR view means a bitmap was generated for the link.
        assertTrue(dialog.findViewById<ImageView>(R.id.qrCode).drawable is BitmapDrawable)

        dialog.findViewById<android.view.View>(R.id.btnCopy).performClick()
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clipboard holds the link, the constructor's second string, not the bare code.
        assertEquals("http://example.com/invite?code=AB12CD34", clipboard.primaryClip!!.getItemAt(0).text.toString())

        dialog.findViewById<android.view.View>(R.id.btnSave).performClick()
        // The wait also ends on the failure toast, so a failed save stops early and the assertions
        // below report it.
        waitUntil("the card to be saved") { saved || org.robolectric.shadows.ShadowToast.getTextOfLatestToast() == "保存失败，请稍后重试" }
        assertEquals("已保存到相册", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        assertTrue(saved)
    }
}
