/*
 * Checks the hall-of-fame list and its ad-gated unlock against the AppTestSupport server and the
 * app's ad SDK, inside a Robolectric activity. The first test lists the hall, then watches one
 * reward ad of a fresh group and sees the unlock refused with code 603. It watches a second ad of
 * the same group and sees the unlock granted, then reloads the hall to find only character 2001
 * unlocked. The second test filters the hall by gender value 2. Every view-model call answers
 * asynchronously, so each step waits on its LiveData.
 */
package com.prisavik.studio.viewmodel

import android.app.Activity
import android.content.Context
import com.prisavik.studio.App
import com.prisavik.studio.AppTestSupport
import com.prisavik.studio.AppTestSupport.server
import com.prisavik.studio.AppTestSupport.waitUntil
import com.prisavik.studio.ad.AdIdGenerator
import com.prisavik.studio.ad.AdShowManager
import com.prisavik.studio.ad.AdTrigger
import com.prisavik.studio.ad.adaction.RewardAdStateDelegate
import com.prisavik.studio.common.utils.SpUtil
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HallOfFameViewModelTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun logIn() {
        AppTestSupport.reset()
        val user = server.state.addUser("O-hall-device")
        SpUtil.putString(context, "TOKEN", server.state.newToken(user))
        // The ad SDK is initialised here because watchAd shows reward ads through AdShowManager.
        App.instance.initADSDK {}
    }

    /** One reward ad of [groupId] watched to its reward and closed; returns once the close is recorded */
    private fun watchAd(activity: Activity, groupId: String) {
        // Captured by the reward callback and polled by waitUntil below; nothing else resets it
        // within one call.
        var closed = false
        val delegate = object : RewardAdStateDelegate(
            App.adsViewModel, AdTrigger.AI_HALL_OF_FAME_UNLOCK.value, groupId, loadingDialog = null,
            rewardCallback = { closed = true }
        ) {}
        AdShowManager.showRewardAd(activity, delegate, false)
        waitUntil("the ad to close") { closed }
    }

    @Test
    fun aCelebrityIsUnlockedByTwoAdsOfOneGroup() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val vm = HallOfFameViewModel()
        vm.celebrityHall(1, 10, 0, "")
        waitUntil("the hall") { vm.celebrityHallResult.value != null }
        val hall = vm.celebrityHallResult.value!!.records!!
        assertEquals(listOf("沈清歌", "顾言深", "林晚晴", "陆星河"), hall.map { it.aiName })
        // distinct() collapsing to a single false means no character starts unlocked.
        assertEquals(listOf(false), hall.map { it.unlocked }.distinct())

        // One group id is reused for both ads, so both views count toward the same unlock request.
        val groupId = AdIdGenerator.generateIdForAdGroupId()
        watchAd(activity, groupId)
        vm.contentAiAdUnlockDetailAdd("2001", "unlockCelebrity", groupId, "Celebrity")
        waitUntil("the refusal") { vm.apiException.value != null }
        assertEquals(603, vm.apiException.value!!.code)

        watchAd(activity, groupId)
        vm.contentAiAdUnlockDetailAdd("2001", "unlockCelebrity", groupId, "Celebrity")
        waitUntil("the unlock") { vm.contentAiAdUnlockDetailAddResult.value != null }
        assertEquals(true, vm.contentAiAdUnlockDetailAddResult.value)

        // Cleared so the wait sees the reloaded page rather than the first one.
        vm.celebrityHallResult.value = null
        vm.celebrityHall(1, 10, 0, "")
        waitUntil("the hall again") { vm.celebrityHallResult.value != null }
        assertEquals(listOf(2001), vm.celebrityHallResult.value!!.records!!.filter { it.unlocked == true }.map { it.id })
    }

    @Test
    fun theHallShowsTheCharactersOfTheChosenGender() {
        val vm = HallOfFameViewModel()
        vm.celebrityHall(1, 10, 2, "")
        waitUntil("the hall") { vm.celebrityHallResult.value != null }
        assertEquals(listOf("顾言深", "陆星河"), vm.celebrityHallResult.value!!.records!!.map { it.aiName })
    }
}
