/*
 * Drives the image preview screen against the server state from AppTestSupport. Each test logs a
 * fresh user in and opens the page in its generating state. It then submits a photo-together
 * request through PhotoTogetherTaskManager and waits for the page to react to the manager's
 * result. In one test the picture replaces the generating panel and is saved through the
 * long-press confirm dialog. In the other the user has no coins and the page finishes. Both
 * destroy their controller at the end, since the manager's results reach any page still observing.
 */
package com.prisavik.studio.ui.activity

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.prisavik.studio.AppTestSupport
import com.prisavik.studio.AppTestSupport.server
import com.prisavik.studio.AppTestSupport.waitUntil
import com.prisavik.studio.R
import com.prisavik.studio.common.manager.PhotoTogetherTaskManager
import com.prisavik.studio.common.utils.SpUtil
import com.prisavik.studio.data.api.PhotoTogetherGenerateRequest
import com.prisavik.studio.ui.dialog.TipDialog3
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

@RunWith(RobolectricTestRunner::class)
class ImagePreviewActivityTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var user: server.User

    @Before
    fun logIn() {
        AppTestSupport.reset()
        user = server.state.addUser("M-preview-device")
        SpUtil.putString(context, "TOKEN", server.state.newToken(user))
    }

    @Test
    fun aWaitingPhotoTogetherTaskShowsItsPictureWhichIsSavedOnLongPress() {
        // Set under the server's lock, as the server reads its users from other threads. The 30
        // coins cover the DUO request submitted below, which the test expects to succeed.
        synchronized(server.state) { user.coins = 30 }
        val intent = Intent(context, ImagePreviewActivity::class.java)
            .putExtra(ImagePreviewActivity.EXTRA_GENERATING, true)
            .putExtra(ImagePreviewActivity.EXTRA_ENABLE_SAVE, true)
        val controller = Robolectric.buildActivity(ImagePreviewActivity::class.java, intent).setup()
        val activity = controller.get()
        val img = activity.findViewById<View>(R.id.img)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.llGenerating).visibility)

        // submit only hands the request to the manager. The picture reaches the page later through
        // the manager's result, which is why the next step polls for it.
        assertTrue(PhotoTogetherTaskManager.submit(PhotoTogetherGenerateRequest("pv-1", 1, listOf(1001)), "DUO"))
        waitUntil("the picture") { img.visibility == View.VISIBLE }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.llGenerating).visibility)

        img.performLongClick()
        val confirm = ShadowDialog.getLatestDialog() as TipDialog3
        confirm.findViewById<TextView>(R.id.tv_sure).performClick()
        // Waits both for a toast about saving and for the loading dialog to close. The last
        // assertion then reads the toast of the finished save, not one shown while it was running.
        waitUntil("the save") { ShadowToast.getTextOfLatestToast()?.contains("保存") == true && !activity.loadingDialog.isShowing }
        assertEquals("图片已保存到相册", ShadowToast.getTextOfLatestToast())
        controller.destroy()
    }

    @Test
    fun aGenerationShortOfCoinsLeavesThePage() {
        val intent = Intent(context, ImagePreviewActivity::class.java).putExtra(ImagePreviewActivity.EXTRA_GENERATING, true)
        val controller = Robolectric.buildActivity(ImagePreviewActivity::class.java, intent).setup()
        assertTrue(PhotoTogetherTaskManager.submit(PhotoTogetherGenerateRequest("pv-2", 2, listOf(1001, 1002)), "GROUP"))
        // A new user starts with no coins, so this GROUP request for two characters is refused and
        // the page finishes itself.
        waitUntil("the page to close") { controller.get().isFinishing }
        // The manager's results are app-wide: a page left observing would take the next test's
        controller.destroy()
    }
}
