/*
 * Checks the invite screen against server users who bound this user's invite code. It covers the
 * tier list, the invite count, claiming a reached tier and copying the code. Each test seeds its
 * invited friends before opening the page. It then polls with pass(50) until the three reward
 * tiers arrive. The cards helper lays the reward list out in a phone-sized box and reads each
 * card's three labels: the tier, the progress and the claim button.
 */
package com.prisavik.studio.ui.activity

import android.content.Context
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.prisavik.studio.AppTestSupport
import com.prisavik.studio.AppTestSupport.pass
import com.prisavik.studio.AppTestSupport.server
import com.prisavik.studio.AppTestSupport.waitUntil
import com.prisavik.studio.R
import com.prisavik.studio.common.utils.SpUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class InviteActivityTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var user: server.User

    @Before
    fun logIn() {
        AppTestSupport.reset()
        user = server.state.addUser("invite-device")
        SpUtil.putString(context, "TOKEN", server.state.newToken(user))
    }

    /** Friends who bound this user's code */
    private fun invite(friends: Int) = synchronized(server.state) {
        // Adds [friends] new users whose bound code is this user's; with 0 nothing is added. This
        // runs under the server lock because the server reads the same users from its own threads.
        repeat(friends) { server.state.addUser("invited-$it").boundInviteCode = user.inviteCode }
    }

    private fun RecyclerView.cards(): List<Triple<String, String, String>> {
        // Measured and laid out at a fixed 1080x1920 on every call, so after a reload the cards
        // show rebound rows. Only children that are laid out are read.
        measure(1080, 1920)
        layout(0, 0, 1080, 1920)
        return (0 until childCount).map { i ->
            val card = getChildAt(i)
            Triple(
                card.findViewById<TextView>(R.id.invite).text.toString(),
                card.findViewById<TextView>(R.id.progress).text.toString(),
                card.findViewById<TextView>(R.id.claim).text.toString()
            )
        }
    }

    @Test
    fun theScreenShowsTheCodeAndTheTiers() {
        invite(1)
        val page = Robolectric.buildActivity(InviteActivity::class.java).setup().get()
        // pass(50) lets queued work run between checks. The page shows three tiers, for inviting
        // 1, 3 and 5 people.
        waitUntil("the tiers") { pass(50); page.binding.rvReward.adapter!!.itemCount == 3 }
        waitUntil("the code") { page.binding.inviteCode.text.toString() == "邀请码：${user.inviteCode}" }
        // One friend was invited, so the first tier reads 1/1 and is claimable, while the other
        // two read 1/3 and 1/5 and are not reached.
        assertEquals("1", page.binding.inviteCount.text.toString())
        assertEquals(
            listOf(Triple("邀请1人", "1/1", "领取"), Triple("邀请3人", "1/3", "未达成"), Triple("邀请5人", "1/5", "未达成")),
            page.binding.rvReward.cards()
        )
    }

    @Test
    fun aReachedTierIsClaimedOnceForItsCoins() {
        invite(3)
        val page = Robolectric.buildActivity(InviteActivity::class.java).setup().get()
        waitUntil("the tiers") { pass(50); page.binding.rvReward.adapter!!.itemCount == 3 }
        val list = page.binding.rvReward
        list.cards()
        list.getChildAt(1).findViewById<TextView>(R.id.claim).performClick()
        // With three friends the second tier (3 people) is reached. Claiming it brings a user who
        // started at 0 to 400 coins.
        waitUntil("the claim") { synchronized(server.state) { user.coins } == 400L }
        // The tiers are reloaded after a claim, so the cards are read again on each pass until the
        // second tier's button shows the claimed state.
        waitUntil("the tiers reloaded") { pass(50); list.cards()[1].third == "已领取" }
        assertEquals("400", page.binding.coinCount.text.toString())
        assertEquals("领取成功，获得400心动币", ShadowToast.getTextOfLatestToast())
        // 已领取的档位不能再点
        assertFalse(list.getChildAt(1).findViewById<TextView>(R.id.claim).isEnabled)
        // The first tier is reached too but stays unclaimed, so a claim changes only the tier that
        // was tapped.
        assertEquals("领取", list.cards()[0].third)
    }

    @Test
    fun copyingPutsTheCodeOnTheClipboard() {
        val page = Robolectric.buildActivity(InviteActivity::class.java).setup().get()
        waitUntil("the code") { pass(50); page.binding.inviteCode.text.toString() == "邀请码：${user.inviteCode}" }
        page.binding.copyInviteCode.performClick()
        // The copy goes through the platform clipboard service; it is read back as the first item
        // of the primary clip.
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
        assertEquals(user.inviteCode, clipboard.primaryClip!!.getItemAt(0).text.toString())
    }
}
