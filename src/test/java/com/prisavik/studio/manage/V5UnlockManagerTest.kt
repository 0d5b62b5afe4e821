/*
 * Exercises V5UnlockManager.unlock on a live MainActivity against the test server, whose state the
 * tests read and change under its lock. Each test starts an unlock for one point, waits for the
 * dialog it expects on this page and taps through it. It then checks the grants handed to the
 * callback, the server's unlock operations, the coin balance, ad records and behaviour reports.
 * Dialogs are looked up in Robolectric's list of shown dialogs, keeping only those still showing
 * whose context unwraps to this test's activity. The After step destroys the page so that late
 * answers cannot reach the next test.
 */
package com.prisavik.studio.manage

import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.prisavik.studio.App
import com.prisavik.studio.AppTestSupport
import com.prisavik.studio.AppTestSupport.pass
import com.prisavik.studio.AppTestSupport.server
import com.prisavik.studio.AppTestSupport.waitForStart
import com.prisavik.studio.AppTestSupport.waitUntil
import com.prisavik.studio.R
import com.prisavik.studio.common.utils.SpUtil
import com.prisavik.studio.data.model.remote.unlock.UnlockGrant
import com.prisavik.studio.data.model.remote.unlock.V5UnlockPoint
import com.prisavik.studio.ui.activity.MainActivity
import com.prisavik.studio.ui.dialog.CosmeticCoinShortDialog
import com.prisavik.studio.ui.dialog.GlobalUnlockDialog
import com.prisavik.studio.ui.dialog.InsufficientAmountDialog
import com.prisavik.studio.ui.dialog.PurchaseCurrencyDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import server.UnlockOperation

@RunWith(RobolectricTestRunner::class)
class V5UnlockManagerTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var user: server.User
    private lateinit var controller: ActivityController<MainActivity>
    private val activity: MainActivity get() = controller.get()
    /**
     * Collects every UnlockGrant the manager hands back; an unlock that never completes leaves it
     * empty.
     */
    private val grants = mutableListOf<UnlockGrant>()

    @Before
    fun logIn() {
        AppTestSupport.reset()
        user = server.state.addUser("unlock-device")
        SpUtil.putString(context, "TOKEN", server.state.newToken(user))
        App.instance.initADSDK {}
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Lets the main screen's startup work finish before a test starts an unlock.
        AppTestSupport.settle()
    }

    @After
    fun leave() {
        // A destroyed page drops whatever answer of this test is still on its way.
        activity.finish()
        controller.pause().stop().destroy()
    }

    /**
     * Every unlock passes 1001 as the number and "1001" as the default resource id, and appends
     * each grant it receives to grants.
     */
    private fun unlock(point: V5UnlockPoint, resourceId: String = "1001") =
        V5UnlockManager.unlock(activity, point, 1001, resourceId) { grants += it }

    /**
     * lastOrNull picks the newest match, so a newer dialog of the same type wins over an older one
     * still showing.
     */
    private inline fun <reified T : Dialog> shown(): T? =
        ShadowDialog.getShownDialogs().filterIsInstance<T>().lastOrNull { it.isShowing && it.isOnThisPage() }

    /** A dialog that is drawn on this page, as a user sees it before a tap */
    private fun <T : Dialog> waitFor(type: Class<T>): T {
        var found: T? = null
        waitUntil("a ${type.simpleName}") {
            // Besides showing, the window must be attached, so a later click lands on a dialog
            // that has actually been drawn.
            found = ShadowDialog.getShownDialogs().filterIsInstance(type)
                .lastOrNull { it.isShowing && it.isOnThisPage() && it.window!!.decorView.isAttachedToWindow }
            found != null
        }
        return found!!
    }

    /** Dialogs of an earlier test's page may still be showing */
    private fun Dialog.isOnThisPage(): Boolean {
        var c: Context? = context
        // A dialog's context may be wrapped, for example by a theme wrapper. Base contexts are
        // followed until the activity or a non-wrapper is reached.
        while (c is ContextWrapper && c !== activity) c = c.baseContext
        return c === activity
    }

    private fun Dialog.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * last picks the newest operation for the point and throws NoSuchElementException if none was
     * made.
     */
    private fun operation(code: V5UnlockPoint): UnlockOperation =
        synchronized(server.state) { server.state.unlockOperations.last { it.businessCode == code.code } }

    @Test
    fun rewardAdsAskedForPayTheUnlock() {
        unlock(V5UnlockPoint.AI_V5_HAREM_ENTER_PALACE_UNLOCK)
        val dialog = waitFor(GlobalUnlockDialog::class.java)
        // The label starts at 0 of 2 ads for this point.
        assertEquals("观看视频0/2", dialog.findViewById<TextView>(R.id.lookAds).text.toString())

        dialog.click(R.id.lookAds)
        // One ad of the two: the server records it and the dialog comes back with the progress.
        waitUntil("the first ad to be counted") {
            dialog.isShowing && dialog.findViewById<TextView>(R.id.lookAds).text.toString() == "观看视频1/2"
        }
        assertTrue(grants.isEmpty())
        // The ad's close and its record's answer both report the first ad; the tap waits for both.
        AppTestSupport.settle()
        dialog.click(R.id.lookAds)
        waitUntil("the unlock") { grants.isNotEmpty() }

        val op = operation(V5UnlockPoint.AI_V5_HAREM_ENTER_PALACE_UNLOCK)
        // The grant carries the operation's group id, its id and the resource id, which ties the
        // unlock to this operation.
        assertEquals(UnlockGrant(op.groupId, op.id, "1001"), grants.single())
        assertEquals("AD", op.method)
        // Each ad reports request, show and close under the operation's group and the unlock trigger.
        waitUntil("the show reports") {
            // Two AD_SHOW records, one per ad, show that both ads were reported before the records
            // are checked.
            synchronized(server.state) { server.state.adRecords.count { it["groupId"] == op.groupId && it["adBehavior"] == "AD_SHOW" } == 2 }
        }
        val records = synchronized(server.state) { server.state.adRecords.filter { it["groupId"] == op.groupId } }
        // distinct then sorted gives the three behaviours in alphabetical order, whatever order
        // they arrived in.
        assertEquals(listOf("AD_CLOSE", "AD_REQUEST", "AD_SHOW"), records.map { it["adBehavior"] as String }.distinct().sorted())
        assertEquals(2, records.count { it["adBehavior"] == "AD_CLOSE" })
        assertTrue(records.all { it["triggerPoint"] == "AI_HAREM_GAME_UNLOCK" })
        waitUntil("the success report") {
            synchronized(server.state) {
                server.state.behaviours.any {
                    it["triggerPoint"] == "AI_V5_UNLOCK_EVENT" && (it["contentDetail"] as String).contains("event=unlock_success")
                }
            }
        }
        // Paying by ads takes no coins.
        assertEquals(0L, user.coins)
    }

    @Test
    fun coinsPayTheUnlockFromTheBalance() {
        user.coins = 100
        unlock(V5UnlockPoint.AI_V5_LOVE_RECORD)
        waitFor(GlobalUnlockDialog::class.java).click(R.id.payCoin)

        waitUntil("the unlock") { grants.isNotEmpty() }
        val op = operation(V5UnlockPoint.AI_V5_LOVE_RECORD)
        assertEquals(op.id, grants.single().operationId)
        assertEquals("COIN", op.method)
        // 100 coins less this point's price of 30 leaves 70. The same price explains the other
        // tests: a balance of 10 is 20 short, and 70 after a recharge leaves 40.
        assertEquals(70L, synchronized(server.state) { user.coins })
        // The unlock dialog is gone after a successful coin payment.
        assertNull(shown<GlobalUnlockDialog>())
    }

    @Test
    fun tooFewCoinsLeadToTheCoinPurchaseDialog() {
        user.coins = 10
        unlock(V5UnlockPoint.AI_V5_LOVE_RECORD)
        waitFor(GlobalUnlockDialog::class.java).click(R.id.payCoin)

        val short = waitFor(CosmeticCoinShortDialog::class.java)
        // A balance of 10 against a price of 30 gives the shortfall of 20 in the text.
        assertEquals("当前心动币 10，购买还差 20", short.findViewById<TextView>(R.id.content).text.toString())
        short.click(R.id.tv_recharge)
        val purchase = waitFor(PurchaseCurrencyDialog::class.java)
        val list = purchase.findViewById<RecyclerView>(R.id.recyclerView)
        // The server offers four packages; childCount > 0 waits for rows to be laid out before one
        // is tapped.
        waitUntil("the coin packages") { list.adapter!!.itemCount == 4 && list.childCount > 0 }
        // The second row is the 300-coin package, with price id 2 and price 30, as the extras
        // below show.
        list.getChildAt(1).findViewById<View>(R.id.price).performClick()

        val pay = waitForStart(activity)
        assertEquals("com.prisavik.studio.ui.activity.VipPayActivity", pay.component?.className)
        assertEquals("2", pay.getStringExtra("priceId"))
        assertEquals("30", pay.getStringExtra("price"))
        assertEquals("300心动币", pay.getStringExtra("title"))
        assertEquals("V5_COIN", pay.getStringExtra("purchaseSource"))
        assertTrue(grants.isEmpty())
        // Nothing was bought, so the balance stays 10.
        assertEquals(10L, user.coins)
    }

    @Test
    fun anAlreadyUnlockedPointNeedsNothing() {
        // The point is already unlocked for this user and resource, so the manager reuses
        // op_earlier instead of making a new operation.
        val earlier = UnlockOperation("op_earlier", user.id, V5UnlockPoint.AI_V5_DRESS_CHANGE.code, "1001", "grp_earlier", 1, 30)
        earlier.unlocked = true
        synchronized(server.state) { server.state.unlockOperations += earlier }
        val shownBefore = ShadowDialog.getShownDialogs().size

        unlock(V5UnlockPoint.AI_V5_DRESS_CHANGE)
        waitUntil("the unlock") { grants.isNotEmpty() }
        assertEquals("op_earlier", grants.single().operationId)
        assertEquals("1001", grants.single().resourceId)
        // Only the loading dialog came and went; no unlock dialog and no ad.
        assertTrue(ShadowDialog.getShownDialogs().drop(shownBefore).none { it is GlobalUnlockDialog })
        assertTrue(synchronized(server.state) { server.state.adRecords.isEmpty() })
    }

    @Test
    fun anAdOnlyPointPlaysTheAdWithoutTheDialog() {
        // This point goes straight to an ad with no choice dialog.
        unlock(V5UnlockPoint.MOMENTS_BLUR_IMAGE)
        waitUntil("the unlock") { grants.isNotEmpty() }
        assertEquals("AD", operation(V5UnlockPoint.MOMENTS_BLUR_IMAGE).method)
        // The choice dialog was never offered (its report is sent when it shows).
        AppTestSupport.settle()
        assertTrue(synchronized(server.state) {
            server.state.behaviours.none { (it["contentDetail"] as String).contains("event=unlock_popup_show") }
        })
    }

    @Test
    fun afterARechargeTheUnlockStartsAgainAndCoinsPay() {
        user.coins = 10
        unlock(V5UnlockPoint.AI_V5_LOVE_RECORD)
        waitFor(GlobalUnlockDialog::class.java).click(R.id.payCoin)
        waitFor(CosmeticCoinShortDialog::class.java).click(R.id.tv_recharge)
        val purchase = waitFor(PurchaseCurrencyDialog::class.java)
        val list = purchase.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil("the coin packages") { list.childCount > 0 }
        list.getChildAt(0).findViewById<View>(R.id.price).performClick()
        waitForStart(activity)

        // The pay screen is not under test here; the purchase lands on the server while it is open.
        synchronized(server.state) { user.coins += 60 }
        // Returning to the page starts the unlock again, which shows a fresh dialog.
        controller.pause().stop().restart().start().resume()
        val again = waitFor(GlobalUnlockDialog::class.java)
        again.click(R.id.payCoin)
        waitUntil("the unlock") { grants.isNotEmpty() }
        // 70 - 30 = 40.
        assertEquals(40L, synchronized(server.state) { user.coins })
    }

    @Test
    fun code520FromACoinUnlockOpensTheCoinShortGuide() {
        user.coins = 100
        unlock(V5UnlockPoint.AI_V5_LOVE_RECORD)
        val dialog = waitFor(GlobalUnlockDialog::class.java)
        // The balance drops between the query and the payment.
        synchronized(server.state) { user.coins = 5 }
        dialog.click(R.id.payCoin)

        val guide = waitFor(InsufficientAmountDialog::class.java)
        // The unlock dialog closes once the guide takes over.
        waitUntil("the unlock dialog to close") { !dialog.isShowing }
        guide.click(R.id.button)
        val purchase = waitFor(PurchaseCurrencyDialog::class.java)
        val list = purchase.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil("the coin packages") { list.childCount > 0 }
        list.getChildAt(0).findViewById<View>(R.id.price).performClick()
        val pay = waitForStart(activity)
        assertEquals("com.prisavik.studio.ui.activity.VipPayActivity", pay.component?.className)
        // The first row is the 60-coin package.
        assertEquals("60心动币", pay.getStringExtra("title"))
        assertTrue(grants.isEmpty())
        assertEquals(5L, user.coins)
    }

    @Test
    fun code609FromACoinUnlockKeepsTheDialogForAnotherTry() {
        // Here the server reports a shortage with code 609 instead of 520. The manager then only
        // shows a toast and keeps the dialog open.
        server.state.config.coinShortCode = 609
        user.coins = 100
        unlock(V5UnlockPoint.AI_V5_LOVE_RECORD)
        val dialog = waitFor(GlobalUnlockDialog::class.java)
        synchronized(server.state) { user.coins = 5 }
        dialog.click(R.id.payCoin)

        waitUntil("the shortage message") { ShadowToast.shownToastCount() > 0 && ShadowToast.showedToast("心动币不足") }
        // 300 ms more gives a late guide dialog time to appear before the test checks that none
        // did.
        pass(300)
        assertTrue(dialog.isShowing)
        assertNull(shown<InsufficientAmountDialog>())
        // With coins back the same dialog pays.
        synchronized(server.state) { user.coins = 100 }
        dialog.click(R.id.payCoin)
        waitUntil("the unlock") { grants.isNotEmpty() }
        assertEquals(70L, synchronized(server.state) { user.coins })
    }

    @Test
    fun closingTheDialogEndsTheUnlockSoANewOneCanStart() {
        unlock(V5UnlockPoint.AI_V5_LOVE_RECORD)
        val first = waitFor(GlobalUnlockDialog::class.java)
        // A second call while one runs is ignored.
        unlock(V5UnlockPoint.AI_V5_LOVE_RECORD)
        pass(500)
        assertEquals(1, synchronized(server.state) { server.state.unlockOperations.size })

        first.click(R.id.close)
        // Tapping close hides the dialog at once.
        assertFalse(first.isShowing)
        unlock(V5UnlockPoint.AI_V5_LOVE_RECORD)
        waitUntil("a new unlock dialog") { shown<GlobalUnlockDialog>().let { it != null && it !== first } }
        // The new unlock made its own operation, so the closed one was truly ended.
        assertEquals(2, synchronized(server.state) { server.state.unlockOperations.size })
        assertTrue(grants.isEmpty())
    }
}
