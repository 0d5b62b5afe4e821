/*
 * Robolectric tests drive three older chat dialogs through their buttons and record what each
 * listener hears. Each test builds a plain Activity through the getter, shows the dialog and
 * clicks views found by id. It then compares the recorded callbacks or the dialog state with an
 * expected list. The order of entries in the recording lists is checked, so a listener call that
 * is added, dropped or moved in a dialog changes these results.
 */
package com.prisavik.studio.ui.dialog

import android.app.Activity
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import com.prisavik.studio.R
import com.prisavik.studio.data.model.remote.chat.GradesData
import com.prisavik.studio.ui.dialog.chat.ChangeAppellationDialog
import com.prisavik.studio.ui.dialog.chat.OpenVipDialog
import com.prisavik.studio.ui.dialog.chat.RetainDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import androidx.recyclerview.widget.RecyclerView
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class OldChatDialogsTest {

    /**
     * A getter, not a stored value: every read builds, sets up and returns a new Activity, and
     * each test reads it once, so each dialog gets its own host.
     */
    private val activity: Activity get() = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun theRetainDialogStaysForAnAdAndCloses() {
        val events = mutableListOf<String>()
        val dialog = RetainDialog(activity)
        dialog.setTipListener(object : RetainDialog.TipListener {
            override fun lookAds() { events += "ad" }
            override fun leave() { events += "leave" }
            override fun close() { events += "close" }
            override fun showNativeAdView(nativeAdView: FrameLayout?) { events += "native" }
        })
        dialog.show()
        // The ad button is expected to leave the dialog open, so the isShowing check below
        // confirms the dialog does not dismiss itself before the ad result comes back.
        dialog.findViewById<android.view.View>(R.id.sure).performClick()
        assertTrue(dialog.isShowing)
        dialog.findViewById<TextView>(R.id.leave).performClick()
        assertFalse(dialog.isShowing)
        // Expected order: the native ad slot is reported while the dialog shows, then the ad
        // click, then leave, and close arrives last, after leave has dismissed the dialog.
        assertEquals(listOf("native", "ad", "leave", "close"), events)
    }

    @Test
    fun aCallNameIsHandedOverOnlyWhenWritten() {
        val names = mutableListOf<String?>()
        val dialog = ChangeAppellationDialog(activity)
        dialog.setTipListener(object : ChangeAppellationDialog.TipListener {
            override fun sure(nickname: String?) { names += nickname }
            override fun close() = Unit
            override fun showNativeAdView(nativeAdView: FrameLayout?) = Unit
        })
        dialog.show()
        // This first click happens while the nickname field is still untouched, and the final
        // assertion expects it to pass nothing to sure.
        dialog.findViewById<TextView>(R.id.sure).performClick()
        dialog.findViewById<EditText>(R.id.nickname).setText("小满")
        dialog.findViewById<TextView>(R.id.sure).performClick()
        assertEquals(listOf<String?>("小满"), names)
    }

    @Test
    fun theButtonBeforeAGradeIsChosenLeavesTheChoiceToTheListener() {
        val ads = mutableListOf<Int?>()
        // One grade and an empty url; no row is clicked in this test, so no grade is selected when
        // the button is pressed.
        val dialog = OpenVipDialog(activity, listOf(GradesData("WEEK", "周会员", 2, 0)), "")
        dialog.setTipListener(object : OpenVipDialog.TipListener {
            override fun lookAds(type: Int?, description: String?) { ads += type }
            override fun sure(url: String, description: String) = Unit
            override fun close() = Unit
        })
        dialog.show()
        dialog.findViewById<TextView>(R.id.sure).performClick()
        // -1 is the type the dialog is expected to report when the button is pressed before any
        // grade is chosen.
        assertEquals(listOf<Int?>(-1), ads)
    }

    @Test
    fun aGradeIsClaimedOnceItsVideosAreWatched() {
        val claims = mutableListOf<String>()
        val ads = mutableListOf<Int?>()
        val grades = listOf(GradesData("WEEK", "周会员", 2, 0))
        val dialog = OpenVipDialog(activity, grades, "https://example.com/app")
        dialog.setTipListener(object : OpenVipDialog.TipListener {
            override fun lookAds(type: Int?, description: String?) { ads += type }
            override fun sure(url: String, description: String) { claims += "$url $description" }
            override fun close() = Unit
        })
        dialog.show()
        val list = dialog.findViewById<RecyclerView>(R.id.recyclerView)
        // Measuring and laying out the list, then idling the main looper, lets RecyclerView bind
        // its first row, so getChildAt(0) below is not null.
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        shadowOf(Looper.getMainLooper()).idle()
        list.getChildAt(0).performClick()
        val sure = dialog.findViewById<TextView>(R.id.sure)
        sure.performClick()
        // Two addCount(0) calls come before the label check. After them the button is expected to
        // show the claim text, and the next press goes to sure rather than lookAds, so ads keeps
        // its single entry.
        dialog.addCount(0)
        dialog.addCount(0)
        assertEquals("完成下载，领取会员", sure.text.toString())
        sure.performClick()
        assertEquals(listOf<Int?>(0), ads)
        // sure receives the url given to the constructor and the grade's code, joined here with a
        // space.
        assertEquals(listOf("https://example.com/app WEEK"), claims)
    }
}
