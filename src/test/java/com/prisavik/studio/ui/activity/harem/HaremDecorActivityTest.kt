/*
 * Buys and equips palace cosmetics on HaremDecorActivity and checks the coin balance and the
 * equipped map that server.state keeps for the user's palace. Each test sets the user's coins,
 * opens the page on a tab through open, presses the action button, then waits on the page or on a
 * dialog. waitFor only accepts dialogs whose context leads back to the current page. leave
 * finishes the page and drives its controller through pause, stop and destroy.
 */
package com.prisavik.studio.ui.activity.harem

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.view.View
import com.prisavik.studio.App
import com.prisavik.studio.AppTestSupport
import com.prisavik.studio.AppTestSupport.server
import com.prisavik.studio.AppTestSupport.waitUntil
import com.prisavik.studio.R
import com.prisavik.studio.common.base.BaseActivity
import com.prisavik.studio.common.utils.SpUtil
import com.prisavik.studio.databinding.ActivityHaremDecorBinding
import com.prisavik.studio.ui.dialog.CosmeticCoinShortDialog
import com.prisavik.studio.ui.dialog.CosmeticPurchaseDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HaremDecorActivityTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var user: server.User
    private lateinit var controller: ActivityController<out Activity>
    private val page: Activity get() = controller.get()
    /**
     * The page is held as a plain Activity, so its binding is reached through an unchecked cast to
     * BaseActivity.
     */
    @Suppress("UNCHECKED_CAST")
    private val binding: ActivityHaremDecorBinding
        get() = (page as BaseActivity<ActivityHaremDecorBinding, *>).binding

    private val pageClass: Class<out Activity> = HaremDecorActivity::class.java

    @Before
    fun logIn() {
        AppTestSupport.reset()
        user = server.state.addUser("decor-device")
        SpUtil.putString(context, "TOKEN", server.state.newToken(user))
        App.instance.initADSDK {}
    }

    @After
    fun leave() {
        page.finish()
        controller.pause().stop().destroy()
    }

    private fun open(tab: Int = 0) {
        // aiId goes in as a string and palaceId as the user's id as an Int; the tab picks the
        // starting tab, 0 unless the test gives another.
        val intent = Intent(context, pageClass)
            .putExtra("aiId", "1001")
            .putExtra("palaceId", user.id.toInt())
            .putExtra("extra_default_tab", tab)
        controller = Robolectric.buildActivity(pageClass, intent).setup()
        AppTestSupport.settle()
    }

    private fun <T : Dialog> waitFor(type: Class<T>): T {
        var found: T? = null
        waitUntil("a ${type.simpleName}") {
            // Dialogs shown by earlier pages are still in ShadowDialog's list, so only a showing
            // dialog tied to this page counts.
            found = ShadowDialog.getShownDialogs().filterIsInstance(type).lastOrNull { it.isShowing && it.isOnThisPage() }
            found != null
        }
        return found!!
    }

    private fun Dialog.isOnThisPage(): Boolean {
        var c: Context? = context
        // Walks down the wrapper chain until it reaches the page or a context that is not a
        // ContextWrapper.
        while (c is ContextWrapper && c !== page) c = c.baseContext
        return c === page
    }

    private fun equipped(): Map<String, String> =
        synchronized(server.state) { server.state.data.cosmeticsEquipped[user.id to "PALACE:${user.id}"].orEmpty().toMap() }

    @Test
    fun aHeadwearBoughtWithCoinsLowersTheBalanceAndIsEquipped() {
        user.coins = 100
        open()
        // The first headwear is preselected: the crown for 80 coins.
        waitUntil("the headwear") { binding.tvSelectedName.text.toString() == "小皇冠" }
        assertEquals("80心动币", binding.tvPrice.text.toString())

        binding.btnAction.performClick()
        waitFor(CosmeticPurchaseDialog::class.java).findViewById<View>(R.id.tv_sure).performClick()

        waitUntil("the crown in use") { binding.tvPrice.text.toString() == "使用中" }
        // The 80-coin crown is paid from 100, which leaves 20.
        assertEquals(20L, synchronized(server.state) { user.coins })
        assertEquals(mapOf("HEAD" to "HEAD_CROWN"), equipped())
    }

    @Test
    fun aFreePalaceStyleIsEquippedWithoutPaying() {
        user.coins = 5
        open(1)
        waitUntil("the palace styles") { binding.tvSelectedName.text.toString() == "素雅寝殿" }
        assertEquals("已拥有", binding.tvPrice.text.toString())
        binding.btnAction.performClick()
        waitUntil("the style in use") { binding.tvPrice.text.toString() == "使用中" }
        assertEquals(mapOf("PALACE_STYLE" to "PALACE_PLAIN"), equipped())
        // The style is already owned, so equipping it leaves the balance of 5 untouched.
        assertEquals(5L, synchronized(server.state) { user.coins })
    }

    @Test
    fun aShortBalanceShowsTheCoinShortDialog() {
        user.coins = 30
        open()
        waitUntil("the headwear") { binding.tvSelectedName.text.toString() == "小皇冠" }
        binding.btnAction.performClick()
        waitFor(CosmeticPurchaseDialog::class.java).findViewById<View>(R.id.tv_sure).performClick()

        waitFor(CosmeticCoinShortDialog::class.java)
        // 30 coins fall short of the crown's 80, so the balance stays at 30 and nothing is
        // equipped.
        assertEquals(30L, synchronized(server.state) { user.coins })
        assertTrue(equipped().isEmpty())
    }
}
