/*
 * Tests the two-step onboarding guide. The gender, tags and text answers collected across
 * `GuidanceActivity1` and `GuidanceActivity2` must reach the server as a single guide record. The
 * custom-role entry must go through a reward ad when the server asks for an unlock. Skipping must
 * record the guide as done with no gender. Each test starts at the first step with a fresh user
 * and follows the started intents from screen to screen.
 */
package com.prisavik.studio.ui.activity

import android.content.Context
import android.widget.TextView
import com.prisavik.studio.App
import com.prisavik.studio.AppTestSupport
import com.prisavik.studio.AppTestSupport.find
import com.prisavik.studio.AppTestSupport.server
import com.prisavik.studio.AppTestSupport.waitForStart
import com.prisavik.studio.AppTestSupport.waitUntil
import com.prisavik.studio.common.utils.SpUtil
import com.prisavik.studio.ui.activity.square.CreateRoleActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GuidanceActivityTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var user: server.User

    @Before
    fun logIn() {
        AppTestSupport.reset()
        user = server.state.addUser("B-guide-device")
        SpUtil.putString(context, "TOKEN", server.state.newToken(user))
    }

    @Test
    fun chosenGenderAndTagsReachTheServer() {
        val guide = Robolectric.buildActivity(GuidanceActivity1::class.java).setup().get()
        // Settling lets the start-up request for the girl's tags finish first, so it cannot land
        // after the boy's tags and replace them.
        AppTestSupport.settle()
        guide.binding.boy.performClick()
        // The boy's tags replace the girl's asked for at start.
        val boyTags = server.state.catalog.hobbyTags.getValue("1")
        waitUntil("the boy's tags") {
            find(guide.binding.labelView, TextView::class.java).map { it.text.toString() } == boyTags.map { it.tagName }
        }
        val labels = find(guide.binding.labelView, TextView::class.java)
        // Picks the first and third labels. The submitted tag ids must keep this order.
        labels[0].performClick()
        labels[2].performClick()
        guide.binding.nextBtn.performClick()

        val toSecond = waitForStart(guide)
        assertEquals(GuidanceActivity2::class.java.name, toSecond.component?.className)
        // The second step is built from the intent the first one started, so whatever the first
        // step put there carries over.
        val second = Robolectric.buildActivity(GuidanceActivity2::class.java, toSecond).setup().get()
        second.binding.characterText.setText("温柔")
        second.binding.hobbyText.setText("旅行")
        second.binding.nextBtn.performClick()

        waitUntil("the guide submission") { synchronized(server.state) { user.guide != null } }
        val submitted = user.guide!!
        assertEquals(1, submitted.gender)
        assertEquals(listOf(boyTags[0].id, boyTags[2].id), submitted.tagIds)
        assertEquals("旅行", submitted.aesthetic)
        assertEquals("温柔", submitted.personality)
        // A completed guide sends step 3, while a skipped one sends step 1.
        assertEquals(3, submitted.setupStep)
        assertEquals(MainActivity::class.java.name, waitForStart(second).component?.className)
    }

    @Test
    fun customRoleEntryIsUnlockedByARewardAdWhenTheServerAsks() {
        // The config is set before the screen opens, so the permission fetched at start asks for
        // an unlock. Ads are initialised so the reward ad can run.
        server.state.config.customRoleCreateNeedsUnlock = true
        App.instance.initADSDK {}
        val guide = Robolectric.buildActivity(GuidanceActivity1::class.java).setup().get()
        // Waiting for the permission answer makes the tap act on the server's reply.
        waitUntil("the create permission") { guide.viewModel.customCreatePermissionResult.value != null }
        guide.binding.hobbyImg.performClick()

        val next = waitForStart(guide)
        assertEquals(CreateRoleActivity::class.java.name, next.component?.className)
        // The create screen is told it comes from the guide, and after the ad the server holds the
        // user's custom role as unlocked.
        assertTrue(next.getBooleanExtra("extra_from_guide", false))
        assertTrue(synchronized(server.state) { user.customRoleUnlocked })
    }

    @Test
    fun skipMarksTheGuideDoneWithoutAGender() {
        val guide = Robolectric.buildActivity(GuidanceActivity1::class.java).setup().get()
        guide.binding.jumpBtn.performClick()

        assertEquals(MainActivity::class.java.name, waitForStart(guide).component?.className)
        // Skipping stores 1 under "GUIDANCE" locally. This is checked before waiting for the
        // server submission.
        assertEquals(1, SpUtil.getInt(context, "GUIDANCE", 0))
        waitUntil("the skip submission") { synchronized(server.state) { user.guide != null } }
        assertNull(user.guide!!.gender)
        assertEquals(1, user.guide!!.setupStep)
    }
}
