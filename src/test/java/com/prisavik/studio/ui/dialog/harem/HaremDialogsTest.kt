/*
 * Robolectric tests show three harem dialogs in a plain Activity and check the listener calls
 * their buttons produce. A controller is built before each test and paused, stopped and destroyed
 * after it. Row clicks go through clickRow, which lays the list out at a fixed size first.
 * pass(50) gives the dialogs time to bind their views before the tests read them.
 */
package com.prisavik.studio.ui.dialog.harem

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.prisavik.studio.AppTestSupport
import com.prisavik.studio.AppTestSupport.pass
import com.prisavik.studio.R
import com.prisavik.studio.data.model.remote.chat.AIDetailsData
import com.prisavik.studio.data.model.remote.harem.HaremSleepUnlockData
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class HaremDialogsTest {

    private lateinit var controller: ActivityController<Activity>

    @Before
    fun open() {
        AppTestSupport.reset()
        controller = Robolectric.buildActivity(Activity::class.java).setup()
    }

    @After
    fun leave() {
        controller.pause().stop().destroy()
    }

    private fun RecyclerView.clickRow(position: Int) {
        // EXACTLY specs of 1080 by 1600 give the list a real size. Without measure and layout no
        // view holder exists, findViewHolderForAdapterPosition returns null and the !! throws.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1600)
        findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    @Test
    fun aRolePickedForTheDungeonComesBackWithItsActorType() {
        // 1001 has intimacy 30 and 1002 has none; the test picks 1002 by its position 1.
        val roles = listOf(AIDetailsData(id = 1001, aiName = "林晚晴", intimacyValue = 30), AIDetailsData(id = 1002, aiName = "苏念"))
        val picked = mutableListOf<Pair<Int?, String?>>()
        val dialog = HaremAddRoleToSceneDialog(controller.get(), roles)
        dialog.tipListener = object : HaremAddRoleToSceneDialog.TipListener {
            override fun onItemClick(dataBean: AIDetailsData?, actorType: String?) {
                picked += dataBean?.id to actorType
            }
        }
        dialog.show()
        pass(50)
        val list = dialog.findViewById<RecyclerView>(R.id.recyclerView)
        list.clickRow(1)
        // A single recorded pick shows that the row click alone sends nothing; this button sends
        // the selected role.
        dialog.findViewById<View>(R.id.button).performClick()
        // For this role the actor type comes back as "AI".
        assertEquals(listOf<Pair<Int?, String?>>(1002 to "AI"), picked)
    }

    @Test
    fun theSleepStoryAsksForItsVoice() {
        val asked = mutableListOf<String?>()
        var closed = 0
        val dialog = SleepDialog(controller.get(), HaremSleepUnlockData(id = 7, aiName = "苏念", content = "闭上眼睛，数到一百。"))
        dialog.tipListener = object : SleepDialog.TipListener {
            override fun close() { closed++ }
            override fun playVoice(content: String?) { asked += content }
        }
        dialog.show()
        pass(50)
        assertEquals("苏念", dialog.findViewById<TextView>(R.id.name).text.toString())
        dialog.findViewById<View>(R.id.play).performClick()
        dialog.findViewById<View>(R.id.close).performClick()
        // playVoice receives the story content unchanged, not the name.
        assertEquals(listOf<String?>("闭上眼睛，数到一百。"), asked)
        // One close click gives exactly one close call.
        assertEquals(1, closed)
    }

    @Test
    fun theDungeonTipClosesOnItsButton() {
        var closed = false
        val dialog = FubenDialog(controller.get(), "副本将于 20:00 开启")
        // onClose is a plain function property, set before show.
        dialog.onClose = { closed = true }
        dialog.show()
        assertEquals("副本将于 20:00 开启", dialog.findViewById<TextView>(R.id.tvTime).text.toString())
        dialog.findViewById<View>(R.id.btnKnow).performClick()
        // The time text passed to the constructor is shown as given, and btnKnow runs onClose.
        assertEquals(true, closed)
    }
}
