/*
 * Drives the chat bubble, persona and transfer screens under Robolectric and checks both what they
 * show and what reaches the user's record in server.state. logIn resets the server, adds a fresh
 * user and stores its token under the TOKEN preference, so the screens' requests are made as that
 * user. withRole gives every screen the role id 1001, which is also the key the bubble and persona
 * assertions look up. Server fields are read and written inside synchronized(server.state), and
 * waitUntil polls for results that arrive some time after a click.
 */
package com.prisavik.studio.ui.activity.chat

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.TextView
import com.prisavik.studio.AppTestSupport.server
import com.prisavik.studio.AppTestSupport.waitUntil
import com.prisavik.studio.common.utils.SpUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import server.chat

/**
 * The bubble, persona and transfer screens against the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
class ChatSettingScreensTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var user: server.User

    @Before
    fun logIn() {
        // The reset has to come first, because the user and token below are created in the fresh
        // state and nothing left by an earlier test can answer as this user.
        server.state.reset()
        user = server.state.addUser("B-chat-screens-device")
        SpUtil.putString(context, "TOKEN", server.state.newToken(user))
    }

    private fun withRole(cls: Class<out Activity>) = Intent(context, cls).putExtra("aiAdConfigId", "1001")

    @Test
    fun aBubbleBoughtWithCoinsLowersTheBalanceAndShowsAsEquipped() {
        // A balance of 100 against the chosen bubble's 30-coin price leaves the 70 that the
        // purchase wait expects.
        synchronized(server.state) { user.coins = 100 }
        val screen = Robolectric.buildActivity(ChatBubbleSettingActivity::class.java, withRole(ChatBubbleSettingActivity::class.java)).setup().get()
        val list = screen.binding.rvBubble
        // The list fills after a request, so it is polled until all four bubbles are in the
        // adapter.
        waitUntil("the bubbles") { (list.adapter?.itemCount ?: 0) == 4 }
        // The equipped default bubble is previewed first; pick the pink one.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        // The measure and layout above give the list view holders to find; without them
        // findViewHolderForAdapterPosition returns null and the !! throws.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals("粉色心动", screen.binding.tvBottomName.text.toString())
        assertEquals("30心动币", screen.binding.tvBottomPrice.text.toString())
        screen.binding.btnDress.performClick()

        // The purchase dialog is kept so the later wait can tell the scope dialog apart by
        // identity, since the test confirms both through tv_confirm.
        val buy = ShadowDialog.getLatestDialog()
        buy.findViewById<TextView>(com.prisavik.studio.R.id.tv_confirm).performClick()
        waitUntil("the purchase") { synchronized(server.state) { user.coins } == 70L }
        // The scope dialog follows the purchase; equip for this role.
        waitUntil("the scope dialog") { ShadowDialog.getLatestDialog() !== buy }
        ShadowDialog.getLatestDialog().findViewById<TextView>(com.prisavik.studio.R.id.tv_confirm).performClick()
        // The choice confirmed in the scope dialog is stored per role, under the id 1001 that
        // withRole passed.
        waitUntil("the bubble equipped") { synchronized(server.state) { user.chat.roleBubble["1001"] } == "BUBBLE_PINK" }
        waitUntil("the preview shows it in use") { screen.binding.tvBottomPrice.text.toString() == "使用中√" }
    }

    @Test
    fun aSavedPersonaReturnsOkAndReachesTheServer() {
        val intent = withRole(PersonaSettingActivity::class.java)
            .putExtra("v5OperationId", "op-1").putExtra("v5ResourceId", "1001")
        val controller = Robolectric.buildActivity(PersonaSettingActivity::class.java, intent).setup()
        val screen = controller.get()
        // On the reset server role 1001 has no persona yet, so the screen opens with its
        // new-persona title.
        assertEquals("新建人设", screen.binding.title.text.toString())
        screen.binding.etDescription.setText("一名夜班护士")
        screen.binding.etPreference.setText("说话轻一点")
        screen.binding.btnSave.performClick()
        waitUntil("the screen to close") { screen.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        // The server keeps a persona as a (description, preference) pair keyed by role id.
        assertEquals("一名夜班护士" to "说话轻一点", synchronized(server.state) { user.chat.persona["1001"] })
    }

    @Test
    fun aPersonaWithoutDescriptionIsNotSent() {
        val screen = Robolectric.buildActivity(PersonaSettingActivity::class.java, withRole(PersonaSettingActivity::class.java)).setup().get()
        screen.binding.btnSave.performClick()
        // Both checks run straight after the click with no wait, so an empty description has to
        // stop the save before any request is made.
        assertTrue(!screen.isFinishing)
        assertNull(synchronized(server.state) { user.chat.persona["1001"] })
    }

    @Test
    fun transferReturnsTheAmountAndRemark() {
        val intent = withRole(TransferActivity::class.java).putExtra("aiAdConfigName", "林晚晴")
        val screen = Robolectric.buildActivity(TransferActivity::class.java, intent).setup().get()
        // The layout is bound again from the content view's first child, its inflated root, so the
        // views can be reached by name.
        val binding = com.prisavik.studio.databinding.ActivityTransferBinding.bind(
            (screen.findViewById<android.view.ViewGroup>(android.R.id.content)).getChildAt(0)
        )
        assertEquals("林晚晴", binding.name.text.toString())
        // No amount: nothing is returned.
        binding.confirm.performClick()
        // Checked at once, so a missing amount has to be refused synchronously.
        assertTrue(!screen.isFinishing)
        binding.amount.setText("52.5")
        binding.remark.setText("买杯奶茶")
        binding.confirm.performClick()
        assertTrue(screen.isFinishing)
        val result = shadowOf(screen).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        // The text 52.5 comes back as a double extra and is compared within 0.001.
        assertEquals(52.5, result.getDoubleExtra("transferAmount", 0.0), 0.001)
        assertEquals("买杯奶茶", result.getStringExtra("transferRemark"))
    }
}
