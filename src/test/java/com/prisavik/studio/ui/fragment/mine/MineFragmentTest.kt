/*
 * Exercises the main screen's mine tab in Robolectric against server.state. Each test seeds the
 * user or the server, opens MainActivity on the mine tab, and checks both the page and the server
 * after taps. openTab only returns once the UID line shows this user's id, so every test starts
 * from a loaded profile. Paid profile edits go through GlobalUnlockDialog, whose lookAds button
 * completes the unlock; the server then keeps the unlock operation and records its id as spent.
 * Other tests cover invite-code binding, the feedback and role entries, an avatar picked through
 * the content picker, a paid membership and a frame worn from BackpackActivity.
 */
package com.prisavik.studio.ui.fragment.mine

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.prisavik.studio.App
import com.prisavik.studio.AppTestSupport
import com.prisavik.studio.AppTestSupport.pass
import com.prisavik.studio.AppTestSupport.server
import com.prisavik.studio.AppTestSupport.waitUntil
import com.prisavik.studio.R
import com.prisavik.studio.common.utils.SpUtil
import com.prisavik.studio.data.api.CreateOrderRequest
import com.prisavik.studio.data.repository.ContentRepository
import com.prisavik.studio.ui.activity.BackpackActivity
import com.prisavik.studio.ui.activity.MainActivity
import com.prisavik.studio.ui.activity.PayTestSupport
import com.prisavik.studio.ui.activity.PayTestSupport.markPaid
import com.prisavik.studio.ui.dialog.GlobalUnlockDialog
import com.prisavik.studio.ui.dialog.chat.ChangeAppellationDialog
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import server.PROFILE_EDIT_CODE
import java.time.LocalDate

/** The mine tab of the main screen against the stand-in server */
@RunWith(RobolectricTestRunner::class)
class MineFragmentTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var user: server.User
    private var controller: ActivityController<MainActivity>? = null

    @Before
    fun logIn() {
        AppTestSupport.reset()
        user = server.state.addUser("mine-device")
        SpUtil.putString(context, "TOKEN", server.state.newToken(user))
        App.instance.initADSDK {}
    }

    @After
    fun leave() {
        controller?.let { it.get().finish(); it.pause().stop().destroy() }
    }

    private fun openTab(): View {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().also { controller = it }.get()
        AppTestSupport.settle()
        main.binding.tabMine.performClick()
        val tab = (main.currentFragment as MineFragment).requireView()
        // Waiting on the UID text ensures the profile has come back from the server before a test
        // taps anything.
        waitUntil("the profile") { tab.text(R.id.userId) == "UID：${user.id}" }
        return tab
    }

    private fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

    /**
     * Returns the last showing dialog of type T, or null if none is showing; the reified T lets
     * filterIsInstance match the dialog's runtime class.
     */
    private inline fun <reified T : Dialog> shown(): T? =
        ShadowDialog.getShownDialogs().filterIsInstance<T>().lastOrNull { it.isShowing }

    private fun editNickname(tab: View, name: String) {
        tab.findViewById<View>(R.id.changeName).performClick()
        // The dialog is read without waiting, so it must show synchronously on the click; the !!
        // fails the test otherwise.
        val dialog = shown<ChangeAppellationDialog>()!!
        dialog.findViewById<EditText>(R.id.nickname).setText(name)
        dialog.findViewById<View>(R.id.sure).performClick()
    }

    @Test
    fun aNicknameEditPaidThroughTheUnlockChangesTheName() {
        // 首次修改已用过，这次要解锁
        synchronized(server.state) { server.state.mine.profileEdits[user.id to "NICKNAME"] = 1 }
        val tab = openTab()
        editNickname(tab, "星河旅人")

        var unlock: GlobalUnlockDialog? = null
        // The unlock dialog only appears once the server has answered that the free edit is used
        // up, so the test waits for it.
        waitUntil("the unlock dialog") { unlock = shown(); unlock != null }
        unlock!!.findViewById<View>(R.id.lookAds).performClick()
        waitUntil("the new name") { synchronized(server.state) { user.nickname } == "星河旅人" }
        waitUntil("the name on the page") { tab.text(R.id.name) == "星河旅人" }
        // last picks the newest operation carrying the profile-edit business code, which is the
        // one this edit created.
        val op = synchronized(server.state) { server.state.unlockOperations.last { it.businessCode == PROFILE_EDIT_CODE } }
        assertEquals(true, op.unlocked)
        // Exactly that one operation id is recorded as spent, so the unlock was consumed once.
        assertEquals(setOf(op.id), synchronized(server.state) { server.state.mine.spentOperations.toSet() })
        waitUntil("the toast") { ShadowToast.getTextOfLatestToast() == "修改成功" }
    }

    @Test
    fun theFirstNicknameEditIsFree() {
        val tab = openTab()
        // The surrounding spaces are typed on purpose: the server must receive the trimmed name,
        // as the next wait checks.
        editNickname(tab, "  初见  ")
        waitUntil("the new name") { synchronized(server.state) { user.nickname } == "初见" }
        // With no earlier edit counted, no unlock dialog shows and no profile-edit operation is
        // created.
        assertNull(shown<GlobalUnlockDialog>())
        assertEquals(0, synchronized(server.state) { server.state.unlockOperations.count { it.businessCode == PROFILE_EDIT_CODE } })
    }

    @Test
    fun anEmptyNicknameIsNotSent() {
        val tab = openTab()
        // A name made only of spaces counts as empty. Nothing must reach the server, so the
        // default nickname "用户<id>" stays.
        editNickname(tab, "   ")
        // pass(300) gives any stray request a chance to land before the negative checks run.
        pass(300)
        assertEquals("请输入昵称", ShadowToast.getTextOfLatestToast())
        assertEquals("用户${user.id}", synchronized(server.state) { user.nickname })
    }

    @Test
    fun bindingAnInviteCodeMarksTheRelationBound() {
        val inviter = synchronized(server.state) { server.state.addUser("inviter-device") }
        val tab = openTab()
        // The entry shows for a freshly registered account that has not bound a code.
        waitUntil("the invite entry") { tab.findViewById<View>(R.id.inviteCodeLayout).visibility == View.VISIBLE }
        // 页面打开时的绑定关系查询先回来，免得它的旧结果在绑定之后把入口又显示出来
        AppTestSupport.settle()
        tab.findViewById<EditText>(R.id.inviteCode).setText(inviter.inviteCode)
        tab.findViewById<View>(R.id.inviteSubmit).performClick()
        waitUntil("the bind") { tab.findViewById<View>(R.id.inviteCodeLayout).visibility == View.GONE }
        assertEquals(inviter.inviteCode, synchronized(server.state) { user.boundInviteCode })
        waitUntil("the toast") { ShadowToast.getTextOfLatestToast() == "绑定成功" }
    }

    @Test
    fun anUnknownInviteCodeLeavesTheEntryForAnotherTry() {
        val tab = openTab()
        // This is an invite code that no user in the server state holds.
        tab.findViewById<EditText>(R.id.inviteCode).setText("ZZZZZZZZ")
        tab.findViewById<View>(R.id.inviteSubmit).performClick()
        waitUntil("the failure") { ShadowToast.getTextOfLatestToast() == "邀请码无效或已绑定过" }
        // After the failure the entry stays visible and nothing is bound, so the user can try
        // again.
        assertEquals(View.VISIBLE, tab.findViewById<View>(R.id.inviteCodeLayout).visibility)
        assertNull(synchronized(server.state) { user.boundInviteCode })
    }

    @Test
    fun theInviteEntryHidesForBoundOrOlderAccounts() {
        // registeredAt is moved 2 days back: 2 × 24 × 3,600,000 = 172,800,000 ms before now. The
        // page must treat this as an older account and hide the entry.
        synchronized(server.state) { user.registeredAt = System.currentTimeMillis() - 2 * 24 * 3600_000L }
        val tab = openTab()
        waitUntil("the entry to hide") { tab.findViewById<View>(R.id.inviteCodeLayout).visibility == View.GONE }
    }

    @Test
    fun coinsAndEntriesShowAndOpenTheirScreens() {
        synchronized(server.state) { user.coins = 230 }
        val tab = openTab()
        // The balance shows the raw coin count.
        waitUntil("the balance") { tab.text(R.id.currencyCoin) == "230" }
        val main = controller!!.get()
        tab.findViewById<View>(R.id.mineFeedback).performClick()
        assertEquals(
            com.prisavik.studio.ui.activity.FeedbackActivity::class.java.name,
            org.robolectric.Shadows.shadowOf(main).nextStartedActivity.component?.className
        )
        // 点过的入口不再显示小红点
        assertEquals(View.GONE, tab.findViewById<View>(R.id.dotMineFeedback).visibility)
        tab.findViewById<View>(R.id.mineRole).performClick()
        // The role entry switches the main screen to its create tab rather than starting an
        // activity.
        assertEquals(MainActivity.TAB_CREATE, main.currentTab)
    }

    /** A picture in the gallery, as the picker hands it back */
    private fun picture(): android.net.Uri {
        // Builds a 32×32 ARGB_8888 bitmap filled with one colour and writes it as a PNG at quality
        // 100 into filesDir. It is returned as a file Uri, the way a picker would hand it back.
        val file = java.io.File(context.filesDir, "avatar_1.png")
        val bitmap = android.graphics.Bitmap.createBitmap(32, 32, android.graphics.Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) }
        file.outputStream().use { bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        return android.net.Uri.fromFile(file)
    }

    @Test
    fun aPickedAvatarIsUploadedAndBecomesTheUsersPicture() {
        val tab = openTab()
        val main = controller!!.get()
        tab.findViewById<View>(R.id.headImg).performClick()
        // nextStartedActivityForResult holds the pick request; receiveResult needs its intent to
        // route the result back to the same caller.
        val pick = org.robolectric.Shadows.shadowOf(main).nextStartedActivityForResult
        assertEquals(android.content.Intent.ACTION_GET_CONTENT, pick.intent.action)
        // The result is delivered as RESULT_OK with the file Uri as its data.
        org.robolectric.Shadows.shadowOf(main).receiveResult(pick.intent, android.app.Activity.RESULT_OK, android.content.Intent().setData(picture()))
        // 首次修改头像免费
        waitUntil("the new avatar") { synchronized(server.state) { user.avatarUrl } != null }
        // Uploaded avatars are stored under files/avatar/<user id>/ on the server's base URL.
        assertEquals(true, synchronized(server.state) { user.avatarUrl }!!.startsWith("${server.baseUrl}files/avatar/${user.id}/"))
        assertNull(shown<GlobalUnlockDialog>())
    }

    @Test
    fun aPaidMembershipShowsWhenItEnds() {
        // The expected end date is 30 days from today, the date the page must show after the
        // monthly order is paid.
        val ends = LocalDate.now().plusDays(30)
        runBlocking {
            val repo = ContentRepository()
            // The order is created through ContentRepository directly, without going through the
            // pay screen.
            val order = repo.createOrder(CreateOrderRequest("ALIPAY_APP", 101, "月度会员", "V5_VIP", null, null))
            // markPaid completes the single order this user holds; queryPayResult must then return
            // "true".
            markPaid(PayTestSupport.orders(user).single())
            assertEquals("true", repo.queryPayResult(order.orderNo!!))
        }
        val tab = openTab()
        waitUntil("the end of the membership") { tab.text(R.id.vipTime) == "会员到期：$ends" }
    }

    @Test
    fun theFrameWornInTheBackpackShowsAroundTheAvatar() {
        val backpack = Robolectric.buildActivity(BackpackActivity::class.java).setup().get()
        // The backpack lists 5 frames once it has loaded.
        waitUntil("the frames") { backpack.binding.recyclerView.adapter?.itemCount == 5 }
        PayTestSupport.clickRow(backpack.binding.recyclerView, 0)
        backpack.binding.btnEquip.performClick()
        // tvEquip switches to the unequip text once the frame is worn on the server.
        waitUntil("the frame worn") { backpack.binding.tvEquip.text.toString() == "取消装扮" }
        val tab = openTab()
        // headImgBorder shows when the mine tab loads a profile that has a frame worn.
        waitUntil("the frame") { tab.findViewById<View>(R.id.headImgBorder).visibility == View.VISIBLE }
    }
}
