/*
 * Drives AdventureViewModel against the server object from AppTestSupport. Each test starts from a
 * reset server with one logged-in user, calls view-model methods, and polls LiveData until the
 * asynchronous reply lands. The first test starts a two-character adventure, expires the first
 * stage in server state, claims it, and checks the coins and the follow-up status. The second test
 * checks that a one-character team is refused.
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
class AdventureViewModelTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Kept so the test can read the user's coins and reach this user's adventure record by id
     * after the view model has acted.
     */
    private lateinit var user: server.User

    @Before
    fun logIn() {
        AppTestSupport.reset()
        user = server.state.addUser("M-adventure-device")
        SpUtil.putString(context, "TOKEN", server.state.newToken(user))
    }

    @Test
    fun aFinishedStagePaysItsRewardAndTheNextSetsOut() {
        val vm = AdventureViewModel()
        vm.adventureStart(listOf("1001", "2001"), emptyList())
        waitUntil("the adventure to start") { vm.adventureStatusResult.value != null }
        assertEquals(listOf("RUNNING", "LOCKED", "LOCKED"), vm.adventureStatusResult.value!!.stages.map { it.status })

        // The first stage's time runs out
        synchronized(server.state) { server.state.misc.adventures[user.id]!!.endTimes[1L] = System.currentTimeMillis() - 1 }
        // Claiming stage 1 leaves the user with 20 coins, and the view model then fetches a fresh
        // status, so the test waits for that separately from the claim result.
        vm.adventureClaim(1)
        waitUntil("the claim") { vm.adventureClaimResult.value != null }
        assertEquals(20L, user.coins)
        waitUntil("the new status") { vm.adventureStatusResult.value!!.stages[0].status == "CLAIMED" }
        assertEquals("RUNNING", vm.adventureStatusResult.value!!.stages[1].status)
    }

    @Test
    fun aTeamOfTheWrongSizeIsRefused() {
        val vm = AdventureViewModel()
        vm.adventureStart(listOf("1001"), emptyList())
        waitUntil("the error") { vm.errorState.value != null }
        assertEquals("请选择2位AI角色组成冒险小队", vm.errorState.value)
    }
}
