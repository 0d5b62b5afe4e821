/*
 * Checks that CurrencyDetailsViewModel pages the coin ledger newest first. The user is credited
 * 100 coins in server state, then buys two cosmetics through the repository directly, with one
 * purchase sent twice under the same request id. The ledger is then read in pages of two.
 */
package com.prisavik.studio.viewmodel

import android.content.Context
import com.prisavik.studio.AppTestSupport
import com.prisavik.studio.AppTestSupport.server
import com.prisavik.studio.AppTestSupport.waitUntil
import com.prisavik.studio.common.utils.SpUtil
import com.prisavik.studio.data.repository.CosmeticRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CurrencyDetailsViewModelTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var user: server.User

    @Before
    fun logIn() {
        AppTestSupport.reset()
        user = server.state.addUser("B-coin-device")
        SpUtil.putString(context, "TOKEN", server.state.newToken(user))
    }

    private fun page(vm: CurrencyDetailsViewModel, pageNum: Int, pageSize: Int) = run {
        // Cleared first so the wait below only sees this page's reply, not the one left over from
        // the previous call.
        vm.coinFlowPageResult.value = null
        vm.coinFlowPage(pageNum, pageSize)
        waitUntil("page $pageNum") { vm.coinFlowPageResult.value != null }
        vm.coinFlowPageResult.value!!.records!!
    }

    @Test
    fun coinChangesArePagedNewestFirst() {
        synchronized(server.state) { user.changeCoins(100, "RECHARGE", "充值") }
        runBlocking {
            CosmeticRepository().cosmeticPurchase("BUBBLE_PINK", "req-1")
            // A replay of the same request is not charged again.
            CosmeticRepository().cosmeticPurchase("BUBBLE_PINK", "req-1")
            CosmeticRepository().cosmeticPurchase("FRAME_ROSE", "req-2")
        }
        // Worked: 100 − 30 for BUBBLE_PINK − 60 for FRAME_ROSE = 10.
        assertEquals(10L, user.coins)

        val vm = CurrencyDetailsViewModel()
        val first = page(vm, 1, 2)
        assertEquals(listOf(-60L, -30L), first.map { it.changeAmount })
        assertEquals("购买装扮·玫瑰头像框", first[0].sceneDesc)
        assertEquals(2, first[0].coinType)
        // Page 2 of size 2 holds only the third and oldest record, the 100-coin credit, which also
        // shows the ledger has three entries and not four.
        val second = page(vm, 2, 2)
        assertEquals(listOf(100L), second.map { it.changeAmount })
        assertEquals("充值", second[0].bizTypeDesc)
        assertEquals(1, second[0].coinType)
    }
}
