/*
 * Drives SimpleImageDialog's close countdown and DoubleTipDialog.showNotHighValue on a bare
 * Activity. The countdown test steps time with pass and reads the label at each step. It reads 3s
 * at 20 ms, 2s at 1120 ms, and at 3120 ms the close button is enabled and the label is invisible.
 * The tip test checks that a second call while the tip is up keeps the same dialog. A call after
 * it is closed shows a new one.
 */
package com.prisavik.studio.ui.dialog

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.prisavik.studio.AppTestSupport
import com.prisavik.studio.AppTestSupport.pass
import com.prisavik.studio.R
import com.prisavik.studio.ui.dialog.h5.SimpleImageDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** Rules of the image prompt and the contact-service tip that no screen opens yet */
@RunWith(RobolectricTestRunner::class)
class HomeDialogRulesTest {

    @Before
    fun setUp() {
        AppTestSupport.reset()
    }

    @Test
    fun theImagePromptCanBeClosedOnlyAfterThreeSeconds() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val events = mutableListOf<String>()
        val dialog = SimpleImageDialog(SimpleImageDialog.Type.TaskGuide, activity)
        dialog.setListener(object : SimpleImageDialog.IClickListener {
            override fun onClick() { events += "click" }
            override fun onClose() { events += "close" }
            override fun onShow(feedContainer: ViewGroup) { events += "show" }
        })
        dialog.show()
        val close = dialog.findViewById<ImageView>(R.id.close)
        val label = dialog.findViewById<TextView>(R.id.tvCloseTime)
        // onShow is reported as soon as show() runs; click and close are not.
        assertEquals(listOf("show"), events)
        pass(20)
        // At 20 ms the close button is disabled and the label reads "3s后可关闭".
        assertFalse(close.isEnabled)
        assertEquals("3s后可关闭", label.text.toString())

        pass(1_100)
        // At 1120 ms the label has counted down one step.
        assertEquals("2s后可关闭", label.text.toString())
        pass(2_000)
        // At 3120 ms the three seconds have passed.
        assertTrue(close.isEnabled)
        assertEquals(View.INVISIBLE, label.visibility)
        close.performClick()
        // The close tap both dismisses the dialog and reports close.
        assertFalse(dialog.isShowing)
        assertEquals(listOf("show", "close"), events)
    }

    @Test
    fun theNotHighValueTipShowsOnceAtATime() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        DoubleTipDialog.showNotHighValue(activity)
        val first = ShadowDialog.getLatestDialog() as DoubleTipDialog
        DoubleTipDialog.showNotHighValue(activity)
        // The latest dialog is still the first one, so no second tip was shown.
        assertTrue(ShadowDialog.getLatestDialog() === first)

        first.findViewById<View>(R.id.closeBtn).performClick()
        assertFalse(first.isShowing)
        DoubleTipDialog.showNotHighValue(activity)
        // Once the first tip is closed, the next call shows a new instance.
        assertFalse(ShadowDialog.getLatestDialog() === first)
    }
}
