/*
 * Tests TaskViewModel's invite tiers, share panel and referral tasks, with every reward checked
 * against the user's coins on the server. Invited friends are created by setting boundInviteCode
 * directly on new server users. Some tests clear a result LiveData before calling again, so that
 * the next wait sees the new response. Referral tasks go from completion, through an ad count or
 * an accepted screenshot submission, to PENDING_CLAIM, and then pay their reward on claim.
 */
package com.prisavik.studio.viewmodel

import android.content.Context
import com.prisavik.studio.AppTestSupport
import com.prisavik.studio.AppTestSupport.server
import com.prisavik.studio.AppTestSupport.waitUntil
import com.prisavik.studio.common.utils.SpUtil
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TaskViewModelTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var user: server.User

    @Before
    fun logIn() {
        AppTestSupport.reset()
        user = server.state.addUser("M-invite-device")
        SpUtil.putString(context, "TOKEN", server.state.newToken(user))
    }

    /** A friend who bound this user's code */
    private fun inviteFriend(n: Int) {
        // The friend is linked by setting boundInviteCode on the server user, without going
        // through the bind endpoint.
        server.state.addUser("M-friend-$n").boundInviteCode = user.inviteCode
    }

    @Test
    fun claimingAReachedTierAddsItsReward() {
        inviteFriend(1)
        val vm = TaskViewModel()
        vm.inviteActivity()
        waitUntil("the invite activity") { vm.inviteActivityResult.value != null }
        val activity = vm.inviteActivityResult.value!!
        assertEquals(1, activity.invitedCount)
        // One invited friend reaches only the first of three tiers.
        assertEquals(listOf("CLAIMABLE", "LOCKED", "LOCKED"), activity.tiers.map { it.status })

        vm.inviteClaimTier(activity.tiers[0].tierId)
        waitUntil("the claim") { vm.inviteClaimTierResult.value != null }
        assertEquals(false, vm.inviteClaimTierResult.value!!.alreadyClaimed)
        // The first tier pays 100 coins, and this first claim is not reported as already claimed.
        assertEquals(100L, user.coins)

        // A second claim of the same tier pays nothing
        vm.inviteClaimTierResult.value = null
        vm.inviteClaimTier(activity.tiers[0].tierId)
        waitUntil("the second claim") { vm.inviteClaimTierResult.value != null }
        // The repeat claim is reported as already claimed and leaves the balance at 100.
        assertEquals(true, vm.inviteClaimTierResult.value!!.alreadyClaimed)
        assertEquals(100L, user.coins)
    }

    @Test
    fun aTierNotReachedCannotBeClaimed() {
        inviteFriend(1)
        val vm = TaskViewModel()
        // With one invited friend, tier id 2 is not reached; the refusal comes as text in
        // errorState and pays nothing.
        vm.inviteClaimTier(2)
        waitUntil("the error") { vm.errorState.value != null }
        assertEquals("邀请人数未达到该档位", vm.errorState.value)
        assertEquals(0L, user.coins)
    }

    @Test
    fun theSharePanelCarriesTheUsersCode() {
        val vm = TaskViewModel()
        vm.inviteSharePanel()
        waitUntil("the share panel") { vm.inviteSharePanelResult.value != null }
        assertEquals(user.inviteCode, vm.inviteSharePanelResult.value!!.inviteCode)
        // The landing URL ends with the user's invite code.
        assertEquals(true, vm.inviteSharePanelResult.value!!.landingUrl!!.endsWith(user.inviteCode))
    }

    @Test
    fun threeAdsCompleteTheAdTaskOnceEach() {
        val vm = TaskViewModel()
        // "ad-1" is reported twice, so four calls count only three distinct ads; that is three
        // completed, each ad once.
        listOf("ad-1", "ad-1", "ad-2", "ad-3").forEach { id ->
            vm.referralTaskStateResult.value = null
            vm.referralAdCompletion(id)
            waitUntil("the task state") { vm.referralTaskStateResult.value != null }
        }
        val task = vm.referralTaskStateResult.value!!.tasks!!.first { it.taskCode == "WATCH_AD" }
        assertEquals(3, task.completedAdCount)
        // Three ads make the task ready to claim.
        assertEquals("PENDING_CLAIM", task.taskStatus)

        vm.referralClaim("WATCH_AD")
        waitUntil("the claim") { vm.referralClaimResult.value != null }
        // The WATCH_AD claim pays 50 coins.
        assertEquals(50L, user.coins)
    }

    @Test
    fun screenshotsSubmittedForATaskPassReviewAndPayItsReward() {
        // A three-byte temp file that is deleted when the JVM exits.
        val shot = java.io.File.createTempFile("follow", ".png").apply { writeBytes(byteArrayOf(7, 7, 7)); deleteOnExit() }
        val vm = TaskViewModel()
        vm.referralUploadImages(listOf(shot), "FOLLOW_OFFICIAL")
        waitUntil("the upload") { vm.referralUploadResult.value != null }
        // The submit names the same task the screenshots were uploaded for and passes the upload
        // result as the image list.
        vm.referralSubmit("FOLLOW_OFFICIAL", vm.referralUploadResult.value!!)
        waitUntil("the task state") { vm.referralTaskStateResult.value != null }
        assertEquals("PENDING_CLAIM", vm.referralTaskStateResult.value!!.tasks!!.first { it.taskCode == "FOLLOW_OFFICIAL" }.taskStatus)

        vm.referralClaim("FOLLOW_OFFICIAL")
        waitUntil("the claim") { vm.referralClaimResult.value != null }
        // The FOLLOW_OFFICIAL claim pays 100 coins.
        assertEquals(100L, user.coins)
    }

    @Test
    fun screenshotsUploadedForAnotherTaskAreRefused() {
        val shot = java.io.File.createTempFile("note", ".png").apply { writeBytes(byteArrayOf(1)); deleteOnExit() }
        val vm = TaskViewModel()
        vm.referralUploadImages(listOf(shot), "ORIGINAL_NOTE")
        waitUntil("the upload") { vm.referralUploadResult.value != null }
        // The screenshots were uploaded for ORIGINAL_NOTE but are submitted for FOLLOW_OFFICIAL,
        // so the server asks for a re-upload.
        vm.referralSubmit("FOLLOW_OFFICIAL", vm.referralUploadResult.value!!)
        waitUntil("the error") { vm.errorState.value != null }
        assertEquals("截图未上传成功，请重新上传", vm.errorState.value)
    }
}
