/*
 * A Robolectric test of PostUpdateActivity. It picks an image through the page's content picker
 * and delivers the result by hand. It waits for the upload, then publishes through a reward-ad
 * unlock. Finally it checks both the moment saved in server.state and the result the page returns.
 * picture writes a small PNG into the app's files directory so there is a real file Uri to hand
 * back.
 */
package com.prisavik.studio.ui.activity.role

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import com.prisavik.studio.App
import com.prisavik.studio.AppTestSupport
import com.prisavik.studio.AppTestSupport.pass
import com.prisavik.studio.AppTestSupport.server
import com.prisavik.studio.AppTestSupport.waitUntil
import com.prisavik.studio.R
import com.prisavik.studio.common.utils.SpUtil
import com.prisavik.studio.ui.dialog.GlobalUnlockDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PostUpdateActivityTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var user: server.User

    @Before
    fun logIn() {
        AppTestSupport.reset()
        user = server.state.addUser("post-device")
        SpUtil.putString(context, "TOKEN", server.state.newToken(user))
        App.instance.initADSDK {}
    }

    /** A picture in the gallery, as the picker hands it back */
    private fun picture(): Uri {
        // The file goes into filesDir and is returned as a file Uri, the same shape of result a
        // picker would give.
        val file = File(context.filesDir, "gallery_1.png")
        // A solid 32×32 bitmap is enough for a valid PNG to upload.
        val bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    @Test
    fun aPictureIsUploadedAndTheMomentPublishedAfterTheUnlock() {
        val activity = Robolectric.buildActivity(PostUpdateActivity::class.java).setup().get()
        // Publishing stays disabled until an image has been uploaded.
        assertTrue(!activity.binding.tvPublish.isEnabled)

        // The first cell of the image grid is the one that opens the picker.
        activity.binding.rvImages.getChildAt(0).performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        // receiveResult delivers the picked Uri to the page as if the picker had returned it.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picture()))
        // Each poll lets pending work run. Publish becoming enabled shows that the upload
        // finished.
        waitUntil("the upload") { pass(50); activity.binding.tvPublish.isEnabled }
        activity.binding.etContent.setText("今天的晚霞")

        activity.binding.tvPublish.performClick()
        var dialog: GlobalUnlockDialog? = null
        waitUntil("the unlock dialog") {
            dialog = ShadowDialog.getShownDialogs().filterIsInstance<GlobalUnlockDialog>().lastOrNull { it.isShowing }
            dialog != null
        }
        dialog!!.findViewById<View>(R.id.lookAds).performClick()
        waitUntil("published") { activity.isFinishing }

        // single() also checks that exactly one moment was saved.
        val moment = server.state.role.moments.single()
        assertEquals("今天的晚霞", moment.content)
        // A null aiId means the moment was posted by the user and not by a character.
        assertNull(moment.aiId)
        val result = shadowOf(activity).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(moment.imageUrl, result.getStringExtra(PostUpdateActivity.EXTRA_IMAGE_URLS))
        // Uploaded files are stored under a path that contains the user id.
        assertTrue(moment.imageUrl!!.startsWith("${server.baseUrl}files/moments/${user.id}/"))
        // This is a brand-new user, so this moment is flagged as the first one.
        assertEquals(true, result.getBooleanExtra(PostUpdateActivity.EXTRA_IS_FIRST_MOMENT, false))
    }
}
