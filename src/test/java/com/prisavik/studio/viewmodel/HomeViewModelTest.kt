/*
 * Checks HomeViewModel's featured list, gender filter, harem join and ranking against the
 * AppTestSupport server after a reset and login. Where possible, pages are compared with the
 * server catalog rather than with fixed counts. Each call is followed by a wait on its LiveData,
 * since replies arrive asynchronously.
 */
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
        // The result is not cleared between pages, so the wait compares by identity until a
        // different records list arrives.
        waitUntil("page 2") { vm.recommendAllResult.value!!.records !== first }
        val second = vm.recommendAllResult.value!!.records
        // Page 2 of size 10 holds the rest: with N catalog characters it has N − 10 records. If
        // the id set of both pages reaches N, no character appears twice or goes missing.
        assertEquals(server.state.catalog.characters.size - 10, second.size)
        assertTrue((first + second).map { it.aiId }.toSet().size == server.state.catalog.characters.size)
    }

    @Test
    fun genderTwoShowsOnlyMaleCharacters() {
        val vm = HomeViewModel()
        vm.recommendAll(1, 20, 2)
        waitUntil("the list") { vm.recommendAllResult.value != null }
        // Filter value 2 corresponds to catalog gender 0, and a page size of 20 is expected to
        // cover all of them in one page.
        val male = server.state.catalog.characters.filter { it.gender == 0 }.map { it.id.toInt() }.toSet()
        assertEquals(male, vm.recommendAllResult.value!!.records.map { it.aiId }.toSet())
    }

    @Test
    fun aHaremJoinShowsOnTheFeaturedCard() {
        val vm = HomeViewModel()
        vm.haremCheckJoin("1001")
        waitUntil("the check") { vm.haremCheckJoinResult.value != null }
        assertFalse(vm.haremCheckJoinResult.value!!.alreadyJoined)

        // After the join, the featured card of 1001 reports inHarem while 1002 does not, so the
        // flag is set per character.
        vm.haremJoin("1001", "op-1", "1001")
        waitUntil("the join") { vm.haremJoinResult.value == true }
        vm.recommendAll(1, 10, 0)
        waitUntil("the list") { vm.recommendAllResult.value != null }
        assertTrue(vm.recommendAllResult.value!!.records.first { it.aiId == 1001 }.inHarem)
        assertFalse(vm.recommendAllResult.value!!.records.first { it.aiId == 1002 }.inHarem)
    }

    @Test
    fun theRankingListsFemaleCharactersByPopularity() {
        val vm = HomeViewModel()
        vm.contentAiAdConfigPage(1, 3, 1, "")
        waitUntil("the ranking") { vm.contentAiAdConfigPageResult.value != null }
        assertEquals(listOf("林晚晴", "沈清歌", "苏念"), vm.contentAiAdConfigPageResult.value!!.records.map { it.aiName })
        // total counts every ranked character for filter 1, seven here, not just the three on this
        // page.
        assertEquals(7, vm.contentAiAdConfigPageResult.value!!.total)
    }
}
