/*
 * Tests MineViewModel's profile edits, avatar upload, invite binding and balance against
 * server.state. The edit helper first fetches the field's edit options. It submits at once while
 * the first edit is still free; otherwise it goes through V5UnlockFlow, which shows a
 * GlobalUnlockDialog and submits with flow.lastOperationId from its callback once the ad button is
 * clicked. Each test reuses one view model across several calls, so waits look for a LiveData
 * value that is a new object, not just a non-null one. nicknameOnTheServer reads the user info
 * back to see what the server stored.
 */
package com.prisavik.studio.viewmodel

import android.content.Context
import android.widget.TextView
import com.prisavik.studio.App
import com.prisavik.studio.AppTestSupport
import com.prisavik.studio.AppTestSupport.pass
import com.prisavik.studio.AppTestSupport.server
import com.prisavik.studio.AppTestSupport.waitUntil
import com.prisavik.studio.R
import com.prisavik.studio.common.utils.SpUtil
import com.prisavik.studio.ui.activity.MainActivity
import com.prisavik.studio.ui.dialog.GlobalUnlockDialog
import com.prisavik.studio.ui.dialog.V5UnlockFlow
import com.prisavik.studio.viewmodel.mine.MineViewModel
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class MineViewModelTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var user: server.User
    private lateinit var vm: MineViewModel

    @Before
    fun logIn() {
        AppTestSupport.reset()
        user = server.state.addUser("mine-device")
        SpUtil.putString(context, "TOKEN", server.state.newToken(user))
        vm = MineViewModel()
    }

    /** One edit as the mine page makes it: options, then a free submit or the unlock flow first */
    private fun edit(flow: V5UnlockFlow?, field: String, value: String) {
        // The previous submit result is captured so that the final wait needs a new object and
        // does not return at once on an older edit's result.
        val before = vm.profileEditSubmitResult.value
        val oldOptions = vm.profileEditOptionsResult.value
        vm.profileEditOptions(field)
        // Options from an earlier edit stay in the LiveData, so the wait requires a different
        // object before firstEditFree is read.
        waitUntil("the options") { vm.profileEditOptionsResult.value.let { it != null && it !== oldOptions } }
        val options = vm.profileEditOptionsResult.value!!
        // Each edit gets a fresh request id, so two edits of the same field are separate requests.
        val requestId = UUID.randomUUID().toString()
        if (options.firstEditFree) {
            vm.submitProfileEdit(requestId, field, value, "")
        } else {
            // flow may be null only while the field's first edit is free; a paid edit with a null
            // flow throws at the !!. businessCode must also be present for a paid edit.
            flow!!.unlock(options.businessCode!!, null, options.resourceId, "焕新形象", "换新昵称和头像") {
                // The submit runs inside the unlock callback and passes the flow's last operation
                // id. The server checks this id for a paid edit, as the forged id in
                // aPaidEditWithoutItsUnlockIsRefused shows.
                vm.submitProfileEdit(requestId, field, value, flow.lastOperationId)
            }
            // The dialog is shown asynchronously, so the test waits until some GlobalUnlockDialog
            // is showing. It then takes the last one still showing, which skips any earlier
            // dialogs that have since closed.
            waitUntil("the unlock dialog") { ShadowDialog.getShownDialogs().filterIsInstance<GlobalUnlockDialog>().any { it.isShowing } }
            val dialog = ShadowDialog.getShownDialogs().filterIsInstance<GlobalUnlockDialog>().last { it.isShowing }
            // Clicking lookAds starts the reward-ad path; the callback passed to unlock, and with
            // it the submit, runs only after that.
            dialog.findViewById<TextView>(R.id.lookAds).performClick()
        }
        waitUntil("the submit") { vm.profileEditSubmitResult.value != null && vm.profileEditSubmitResult.value !== before }
    }

    private fun nicknameOnTheServer(): String {
        vm.findUserInfo()
        val before = vm.userInfoResult.value
        waitUntil("the user info") { vm.userInfoResult.value != null && vm.userInfoResult.value !== before }
        return vm.userInfoResult.value!!.nickname!!
    }

    @Test
    fun aNicknameEditPaidThroughTheUnlockChangesTheName() {
        // The ad SDK is initialized with an empty callback before the unlock flow is used, because
        // the second edit has to play an ad.
        App.instance.initADSDK {}
        // setup() drives MainActivity to the resumed state, so the unlock dialog has a live
        // activity to show in.
        val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
        try {
            val activity = controller.get()
            val flow = V5UnlockFlow(activity, vm, activity)
            // The first edit is free
            edit(flow, "NICKNAME", "小满")
            assertTrue(vm.profileEditSubmitResult.value!!.firstFree)
            assertEquals("小满", nicknameOnTheServer())

            // The second goes through the unlock: one reward ad
            edit(flow, "NICKNAME", "夏至")
            assertTrue(vm.profileEditSubmitResult.value!!.isSucceeded)
            assertFalse(vm.profileEditSubmitResult.value!!.firstFree)
            assertEquals("夏至", nicknameOnTheServer())
        } finally {
            // The teardown is in finally, so the activity is finished and destroyed even when an
            // assertion fails.
            controller.get().finish()
            controller.pause().stop().destroy()
        }
    }

    @Test
    fun aPaidEditWithoutItsUnlockIsRefused() {
        // This edit spends the free first edit, so a null flow is enough here.
        edit(null, "NICKNAME", "小满")
        // The nickname's second edit now needs an unlock. "op_forged" comes from no unlock, so the
        // submit must be refused with 601 and the stored nickname must stay the first one.
        vm.submitProfileEdit(UUID.randomUUID().toString(), "NICKNAME", "夏至", "op_forged")
        waitUntil("the refusal") { vm.apiException.value != null }
        assertEquals(601, vm.apiException.value!!.code)
        assertEquals("小满", nicknameOnTheServer())
    }

    @Test
    fun anUploadedAvatarBecomesTheAvatar() {
        // The file holds 64 bytes, with values 0 through 63.
        val file = File(context.cacheDir, "avatar.png").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        vm.uploadImage(file)
        waitUntil("the upload") { vm.uploadImageResult.value != null }
        val url = vm.uploadImageResult.value!!
        edit(null, "AVATAR", url)
        vm.findUserInfo()
        waitUntil("the user info") { vm.userInfoResult.value?.avatarUrl == url }
        // The uploaded file's URL contains a path segment with the uploading user's id.
        assertTrue(url.contains("/files/avatar/${user.id}/"))
    }

    @Test
    fun bindingAnInviteCodeMarksTheRelationBound() {
        val inviter = server.state.addUser("mine-inviter")
        vm.inviteRelation()
        waitUntil("the relation") { vm.inviteRelationResult.value != null }
        assertFalse(vm.inviteRelationResult.value!!.bound)

        vm.inviteBind(inviter.inviteCode.lowercase())
        waitUntil("the bind") { vm.inviteBindResult.value != null }
        vm.inviteRelation()
        // The first relation result is already non-null, so this wait polls until the refreshed
        // result reports bound.
        waitUntil("the bound relation") { vm.inviteRelationResult.value!!.bound }
        assertEquals(inviter.inviteCode, synchronized(server.state) { user.boundInviteCode })
    }

    @Test
    fun anUnknownInviteCodeIsAFailure() {
        // No user holds this code, so the failure comes back as text in errorState and
        // inviteBindResult is never set.
        vm.inviteBind("ZZZZZZZZ")
        waitUntil("the failure") { vm.errorState.value != null }
        assertEquals("邀请码无效或已绑定过", vm.errorState.value)
        assertEquals(null, vm.inviteBindResult.value)
    }

    @Test
    fun profileShowsUidAndBalance() {
        // The balance is set directly on the server's user object before the two requests read it.
        user.coins = 88
        vm.findUserInfo()
        vm.coinBalance()
        waitUntil("profile and balance") { vm.userInfoResult.value != null && vm.coinBalanceResult.value != null }
        assertEquals(user.id.toString(), vm.userInfoResult.value!!.uid)
        // totalCoin is converted to Long so it can be compared with the 88 set above.
        assertEquals(88L, vm.coinBalanceResult.value!!.totalCoin.toLong())
        pass(20)
    }
}
