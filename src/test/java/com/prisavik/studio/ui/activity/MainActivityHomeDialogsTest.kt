/*
 * Exercises the prompts the main screen raises on its own, using releases, task progress and ad
 * settings seeded on the server before each open. open() builds the screen, records its controller
 * and lets queued work run. leave() finishes and destroys every recorded screen and resets
 * App.isNoRisk and AppDataManager.adData, which the first-unlock tests set globally. Dialogs are
 * found through ShadowDialog's shown list, filtered by type and by whether they are still showing.
 * Several tests reopen the screen to check that a prompt is not offered again, which depends on
 * what the first screen reported to the server or stored in SpUtil.
 */
package com.prisavik.studio.ui.activity

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.prisavik.studio.App
import com.prisavik.studio.AppTestSupport
import com.prisavik.studio.AppTestSupport.pass
import com.prisavik.studio.AppTestSupport.server
import com.prisavik.studio.AppTestSupport.waitForStart
import com.prisavik.studio.AppTestSupport.waitUntil
import com.prisavik.studio.R
import com.prisavik.studio.common.utils.SpUtil
import com.prisavik.studio.config.AppDataManager
import com.prisavik.studio.data.model.remote.ad.AdData
import com.prisavik.studio.ui.dialog.NewTaskDialog
import com.prisavik.studio.ui.dialog.NewUserGiftDialog
import com.prisavik.studio.ui.dialog.UpdataDialog
import com.prisavik.studio.ui.dialog.home.FirstUnlockDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import server.ReferralProgress
import server.VersionRelease

/** The main screen's own prompts: version update, first unlock (pre-ads) and the new-task dialog */
@RunWith(RobolectricTestRunner::class)
class MainActivityHomeDialogsTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var user: server.User
    /**
     * Every main screen opened in a test, in opening order, so leave() can close them all and none
     * keeps running into the next test.
     */
    private val opened = mutableListOf<ActivityController<MainActivity>>()

    @Before
    fun logIn() {
        AppTestSupport.reset()
        user = server.state.addUser("M-home-dialogs")
        SpUtil.putString(context, "TOKEN", server.state.newToken(user))
        App.instance.initADSDK {}
    }

    @After
    fun leave() {
        // Each screen is marked finishing first and then taken through pause, stop and destroy.
        opened.forEach { it.get().finish(); it.pause().stop().destroy() }
        // These are global values, so if they were left set they would change the home prompts of
        // later tests.
        App.isNoRisk = false
        AppDataManager.adData = null
    }

    /**
     * pass(100) lets the screen's startup requests begin before the test looks for dialogs.
     */
    private fun open(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { opened += it }.get().also { pass(100) }

    /**
     * ShadowDialog keeps dismissed dialogs in its list as well, so the isShowing filter keeps only
     * those still on screen.
     */
    private inline fun <reified T : Dialog> shown(): List<T> =
        ShadowDialog.getShownDialogs().filterIsInstance<T>().filter { it.isShowing }

    private fun <T : Dialog> waitFor(what: String, find: () -> List<T>): T {
        waitUntil(what) { find().isNotEmpty() }
        // single() throws if two dialogs of the type are up, so a prompt shown twice fails the
        // test.
        return find().single()
    }

    /**
     * Adds a release to the server. versionCode defaults to 100, above the app's own, and channel
     * defaults to the app's channel, so a release with the defaults is offered.
     */
    private fun publish(id: Long, force: Boolean, versionCode: Long = 100, channel: String = App.channel) {
        synchronized(server.state) {
            server.state.version.releases += VersionRelease(id, channel, versionCode, "https://example.com/app-$id.apk", force, "修复了一些问题")
        }
    }

    @Test
    fun laterClosesAnOptionalUpdateForGood() {
        publish(7, force = false)
        val main = open()
        val dialog = waitFor("the update prompt") { shown<UpdataDialog>() }
        assertEquals("修复了一些问题", dialog.findViewById<TextView>(R.id.content).text.toString())

        dialog.findViewById<TextView>(R.id.cancel).performClick()
        assertFalse(dialog.isShowing)
        assertFalse(main.isFinishing)
        // The server records a closed prompt as the pair (user id, release id).
        waitUntil("the close to reach the server") { synchronized(server.state) { (user.id to 7L) in server.state.version.closed } }

        // The closed release is not offered again
        open()
        // Lets the startup checks of the reopened screen run before asserting that no prompt
        // appeared.
        pass(1500)
        assertTrue(shown<UpdataDialog>().isEmpty())
    }

    @Test
    fun aForcedUpdateOpensTheDownloadAndClosingItLeavesTheApp() {
        publish(8, force = true)
        val main = open()
        val dialog = waitFor("the update prompt") { shown<UpdataDialog>() }
        // A forced prompt cannot be cancelled by back or by an outside tap.
        assertFalse(Shadows.shadowOf(dialog).isCancelable)

        dialog.findViewById<TextView>(R.id.sure).performClick()
        // The download is an ACTION_VIEW intent on the release's URL, left to whichever app opens
        // that link.
        val download = waitForStart(main)
        assertEquals(Intent.ACTION_VIEW, download.action)
        assertEquals("https://example.com/app-8.apk", download.dataString)
        assertTrue("a forced prompt stays up", dialog.isShowing)

        dialog.findViewById<TextView>(R.id.cancel).performClick()
        // Cancelling a forced update finishes the main screen as well as the dialog, and the close
        // is still reported.
        assertTrue(main.isFinishing)
        waitUntil("the close to reach the server") { synchronized(server.state) { (user.id to 8L) in server.state.version.closed } }
    }

    @Test
    fun onlyANewerReleaseOfThisChannelIsOffered() {
        // The manifest's versionCode is 1: a release of that version is not newer
        publish(9, force = true, versionCode = 1)
        // A release on another channel is ignored even though it is forced and newer (versionCode
        // 100).
        publish(10, force = true, channel = App.channel + "-other")
        open()
        pass(1500)
        assertTrue(shown<UpdataDialog>().isEmpty())
    }

    @Test
    fun aNewUserIsOfferedTheGiftFirstAndThenTheNewTasks() {
        // Clears the flag so this user counts as not yet shown the gift. The assertion below
        // checks that the flag is set again by the time the gift is closed.
        SpUtil.putBoolean(context, "key_new_user_gift_shown", false)
        open()
        val gift = waitFor("the new-user gift") { shown<NewUserGiftDialog>() }
        assertTrue("no task dialog over the gift", shown<NewTaskDialog>().isEmpty())
        waitUntil("the gift's first-enter report") {
            // The server keeps behaviour reports as maps. The gift's show is one whose
            // triggerPoint matches and which has first_enter among its values.
            synchronized(server.state) { server.state.behaviours.any { it["triggerPoint"] == "AI_GIFT_POPUP_SHOW" && "first_enter" in it.values } }
        }
        gift.findViewById<View>(R.id.back).performClick()
        // The new-task dialog comes only after the gift is closed, as checked above while the gift
        // was up.
        waitFor("the new-task dialog") { shown<NewTaskDialog>() }
        assertTrue(SpUtil.getBoolean(context, "key_new_user_gift_shown", false))
    }

    @Test
    fun theNewTaskVideoCountsAWatchedAdOnceADay() {
        val main = open()
        val dialog = waitFor("the new-task dialog") { shown<NewTaskDialog>() }
        val button = dialog.findViewById<TextView>(R.id.taskButton1)
        assertEquals("去完成", button.text.toString())

        button.performClick()
        // One ad counts toward a target of three. The button reads 1/3 and the server's WATCH_AD
        // progress for this user reaches 1.
        waitUntil("the watched ad to count") { button.text.toString() == "1/3" }
        waitUntil("the server to count it") {
            synchronized(server.state) { server.state.misc.referral[user.id to "WATCH_AD"]?.completedAdCount } == 1
        }
        assertTrue(dialog.isShowing)

        // The other tasks are done on the task screen
        dialog.findViewById<TextView>(R.id.taskButton2).performClick()
        assertEquals(TaskActivity::class.java.name, waitForStart(main).component?.className)

        // Shown once a day
        dialog.dismiss()
        open()
        pass(1500)
        assertTrue(shown<NewTaskDialog>().isEmpty())
    }

    @Test
    fun aPendingTaskRewardIsClaimedFromTheDialog() {
        synchronized(server.state) {
            // Seeds three watched ads waiting to be claimed, so the first task button opens on the
            // claim state instead of the go-do state.
            server.state.misc.referral[user.id to "WATCH_AD"] = ReferralProgress().apply { status = "PENDING_CLAIM"; completedAdCount = 3 }
        }
        open()
        val dialog = waitFor("the new-task dialog") { shown<NewTaskDialog>() }
        val button = dialog.findViewById<TextView>(R.id.taskButton1)
        assertEquals("待领取", button.text.toString())
        button.performClick()
        waitUntil("the claim") { button.text.toString() == "已完成" }
        // The claim credits 50 coins to a user who started at 0.
        assertEquals(50L, user.coins)
    }

    @Test
    fun threeWatchedAdsUnlockTheHomeAndThenTheNewTaskDialogComes() {
        // isNoRisk together with statusType "3" turns on the pre-ad gate asking for three ads. The
        // last test shows that statusType "1" leaves it off.
        App.isNoRisk = true
        AppDataManager.adData = AdData(numberOfAds = 3, statusType = "3")
        open()
        val dialog = waitFor("the first-unlock prompt") { shown<FirstUnlockDialog>() }
        assertFalse(Shadows.shadowOf(dialog).isCancelable)
        assertTrue("no task dialog over the prompt", shown<NewTaskDialog>().isEmpty())

        repeat(3) { watched ->
            dialog.findViewById<TextView>(R.id.button).performClick()
            waitUntil("ad ${watched + 1}") {
                // Each tap plays one ad. Waiting for the progress reports to reach watched + 1 (1,
                // 2, then 3) makes sure each ad is counted before the next tap.
                synchronized(server.state) { server.state.behaviours.count { it["triggerPoint"] == "AI_ADS_PROGRESS_UPDATE" } } == watched + 1
            }
        }
        assertFalse(dialog.isShowing)
        // After the third ad the prompt closes itself and the unlock is stored locally under
        // FIRST_LOOK_ADS.
        assertTrue(SpUtil.getBoolean(context, "FIRST_LOOK_ADS", false))
        waitFor("the new-task dialog") { shown<NewTaskDialog>() }

        // Once unlocked, the home does not ask again
        open()
        pass(500)
        assertEquals(0, shown<FirstUnlockDialog>().size)
    }

    @Test
    fun noFirstUnlockWithoutThePreAdGate() {
        App.isNoRisk = true
        AppDataManager.adData = AdData(numberOfAds = 3, statusType = "1")
        open()
        // Waiting for the new-task dialog first means the startup prompts have had their turn
        // before the first-unlock prompt is checked as absent.
        waitFor("the new-task dialog") { shown<NewTaskDialog>() }
        assertTrue(shown<FirstUnlockDialog>().isEmpty())
    }
}
