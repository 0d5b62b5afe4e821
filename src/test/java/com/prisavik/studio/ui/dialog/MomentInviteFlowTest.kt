/*
 * InviteHostActivity is a minimal BaseActivity with RoleCenterViewModel that hosts
 * MomentInviteFlow, so the test can drive the flow. Its results list records each success flag
 * reported through setOnInviteResult. The test gives the user 100 coins and starts an invite for
 * AI 1001. It pays in MomentInviteDialog, then checks the server's invited pairs, the balance and
 * the moments for that AI.
 */
package com.prisavik.studio.ui.dialog

import android.content.Context
import android.view.View
import com.prisavik.studio.App
import com.prisavik.studio.AppTestSupport
import com.prisavik.studio.AppTestSupport.server
import com.prisavik.studio.AppTestSupport.waitUntil
import com.prisavik.studio.R
import com.prisavik.studio.common.base.BaseActivity
import com.prisavik.studio.common.utils.SpUtil
import com.prisavik.studio.databinding.ActivityImageBinding
import com.prisavik.studio.viewmodel.role.RoleCenterViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/** A page that hosts the invite flow with the role center's view model, as RoleCenterActivity does */
class InviteHostActivity : BaseActivity<ActivityImageBinding, RoleCenterViewModel>() {
    /**
     * lazy, so the flow is built on first access in initObserver during setup, not when the
     * activity object is constructed.
     */
    val flow by lazy { MomentInviteFlow(this, viewModel, this) }
    val results = mutableListOf<Boolean>()
    override fun getViewBinding(): ActivityImageBinding = ActivityImageBinding.inflate(layoutInflater)
    override fun getViewModelClass(): Class<RoleCenterViewModel> = RoleCenterViewModel::class.java
    override fun initObserver() {
        super.initObserver()
        // Only the success flag is kept; the second argument is ignored.
        flow.setOnInviteResult { success, _ -> results += success }
    }
}

@RunWith(RobolectricTestRunner::class)
class MomentInviteFlowTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var user: server.User

    @Before
    fun logIn() {
        AppTestSupport.reset()
        user = server.state.addUser("invite-device")
        SpUtil.putString(context, "TOKEN", server.state.newToken(user))
        App.instance.initADSDK {}
    }

    @Test
    fun coinsPayForInvitingAnAiIntoMoments() {
        // The lock is taken because the server side changes coins outside the test thread.
        synchronized(server.state) { user.coins = 100 }
        val activity = Robolectric.buildActivity(InviteHostActivity::class.java).setup().get()
        activity.flow.startInvite(1001L, "林晚晴", null)
        var dialog: MomentInviteDialog? = null
        waitUntil("the invite dialog") {
            dialog = ShadowDialog.getShownDialogs().filterIsInstance<MomentInviteDialog>().lastOrNull { it.isShowing }
            // The dialog is captured inside the wait, and the wait ends only once the coin option
            // is visible, not merely once the dialog is showing.
            dialog?.findViewById<View>(R.id.payCoin)?.visibility == View.VISIBLE
        }
        dialog!!.findViewById<View>(R.id.payCoin).performClick()
        waitUntil("the invite") { activity.results.isNotEmpty() }

        // One invite gives exactly one result, and it is a success.
        assertEquals(listOf(true), activity.results)
        assertTrue((user.id to 1001L) in server.state.role.invited)
        // The invite cost 50 of the 100 coins.
        assertEquals(50L, user.coins)
        // After the invite, the server holds two moments for AI 1001.
        assertEquals(2, server.state.role.moments.count { it.aiId == 1001L })
    }
}
