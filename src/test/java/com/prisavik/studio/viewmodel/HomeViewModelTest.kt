package com.prisavik.studio.viewmodel

import android.content.Context
import com.prisavik.studio.AppTestSupport
import com.prisavik.studio.AppTestSupport.server
import com.prisavik.studio.AppTestSupport.waitUntil
import com.prisavik.studio.common.utils.SpUtil
import com.prisavik.studio.viewmodel.home.HomeViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import server.UnlockOperation

@RunWith(RobolectricTestRunner::class)
class HomeViewModelTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var user: server.User

    @Before
    fun logIn() {
        AppTestSupport.reset()
        user = server.state.addUser("home-device")
        SpUtil.putString(context, "TOKEN", server.state.newToken(user))
    }

    /** A harem unlock the user has completed, as V5UnlockManager would hand it over */
    private fun granted(code: String, aiId: String): String {
        val op = UnlockOperation("op-$code-$aiId", user.id, code, aiId, "g-$aiId", 1, 0)
        op.unlocked = true
        server.state.unlockOperations += op
        return op.id
    }

    @Test
    fun featuredListShowsTheServersCharactersAndLoadsTheNextPage() {
        val vm = HomeViewModel()
        vm.recommendAll(1, 10, 0)
        waitUntil("page 1") { vm.recommendAllResult.value != null }
        val first = vm.recommendAllResult.value!!.records
        assertEquals(10, first.size)
        // 人气最高的在前：林晚晴 15230
        assertEquals("林晚晴", first[0].aiName)
        assertEquals(listOf("温柔", "青梅竹马"), first[0].tags)

        vm.recommendAll(2, 10, 0)
        waitUntil("page 2") { vm.recommendAllResult.value!!.records !== first }
        val second = vm.recommendAllResult.value!!.records
        assertEquals(server.state.catalog.characters.size - 10, second.size)
        assertTrue((first + second).map { it.aiId }.toSet().size == server.state.catalog.characters.size)
    }

    @Test
    fun genderTwoShowsOnlyMaleCharacters() {
        val vm = HomeViewModel()
        vm.recommendAll(1, 20, 2)
        waitUntil("the list") { vm.recommendAllResult.value != null }
        val male = server.state.catalog.characters.filter { it.gender == 0 }.map { it.id.toInt() }.toSet()
        assertEquals(male, vm.recommendAllResult.value!!.records.map { it.aiId }.toSet())
    }

    @Test
    fun joiningTheHaremNeedsTheUnlockAndThenShowsAsJoined() {
        val vm = HomeViewModel()
        vm.haremJoin("1001", "no-such-op", "1001")
        waitUntil("the refusal") { vm.apiException.value != null }
        assertEquals(601, vm.apiException.value!!.code)

        vm.haremJoin("1001", granted("AI_V5_HAREM_ENTER_PALACE_UNLOCK", "1001"), "1001")
        waitUntil("the join") { vm.haremJoinResult.value == true }
        vm.haremCheckJoin("1001")
        waitUntil("the check") { vm.haremCheckJoinResult.value != null }
        assertTrue(vm.haremCheckJoinResult.value!!.alreadyJoined)

        vm.recommendAll(1, 10, 0)
        waitUntil("the list") { vm.recommendAllResult.value != null }
        assertTrue(vm.recommendAllResult.value!!.records.first { it.aiId == 1001 }.inHarem)
    }

    @Test
    fun aFullPalaceAsksForExpandingFirst() {
        val vm = HomeViewModel()
        for (id in listOf("1001", "1002")) {
            vm.haremJoinResult.value = null
            vm.haremJoin(id, granted("AI_V5_HAREM_ENTER_PALACE_UNLOCK", id), id)
            waitUntil("join $id") { vm.haremJoinResult.value == true }
        }
        vm.haremCheckJoin("1003")
        waitUntil("the check") { vm.haremCheckJoinResult.value != null }
        assertFalse(vm.haremCheckJoinResult.value!!.alreadyJoined)
        assertTrue(vm.haremCheckJoinResult.value!!.needExpand)

        vm.haremExpand(granted("AI_V5_HAREM_EXPAND_UNLOCK", "expand"), "expand")
        waitUntil("the expand") { vm.haremExpandResult.value == true }
        vm.haremCheckJoinResult.value = null
        vm.haremCheckJoin("1003")
        waitUntil("the check again") { vm.haremCheckJoinResult.value != null }
        assertFalse(vm.haremCheckJoinResult.value!!.needExpand)
    }
}
