/*
 * Robolectric tests of RoleCenterActivity for a catalogue character and for a custom role. The
 * setup loads the intimacy stages through ContentRepository, so the page can turn an intimacy
 * value into current and next stage labels. Custom roles are created through SquareRepository with
 * the logged-in user's token. The deletion test goes through the more menu, then the coin unlock,
 * then the confirm dialog. It then checks the returned result and that the role is gone from
 * server.state.
 */
package com.prisavik.studio.ui.activity.role

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.prisavik.studio.App
import com.prisavik.studio.AppTestSupport
import com.prisavik.studio.AppTestSupport.server
import com.prisavik.studio.AppTestSupport.waitUntil
import com.prisavik.studio.R
import com.prisavik.studio.common.utils.SpUtil
import com.prisavik.studio.config.AppDataManager
import com.prisavik.studio.data.api.CustomRoleCreateV5Request
import com.prisavik.studio.data.repository.ContentRepository
import com.prisavik.studio.data.repository.SquareRepository
import com.prisavik.studio.ui.dialog.GlobalUnlockDialog
import com.prisavik.studio.ui.dialog.RoleMoreDialog
import com.prisavik.studio.ui.dialog.TipDialog3
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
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
 * The role center against the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
class RoleCenterActivityTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var user: server.User

    @Before
    fun logIn() {
        AppTestSupport.reset()
        user = server.state.addUser("role-center-device")
        SpUtil.putString(context, "TOKEN", server.state.newToken(user))
        App.instance.initADSDK {}
        // 亲密度阶段由启动页加载
        AppDataManager.intimacyConfigData = runBlocking { ContentRepository().getAiIntimacy() }
    }

    /**
     * The page is opened with only the role id as an extra.
     */
    private fun open(id: String): RoleCenterActivity = Robolectric.buildActivity(
        RoleCenterActivity::class.java,
        Intent(context, RoleCenterActivity::class.java).putExtra("aiAdConfigId", id)
    ).setup().get()

    private fun <T : Dialog> waitFor(type: Class<T>): T {
        var found: T? = null
        waitUntil("a ${type.simpleName}") {
            // This takes the most recently shown dialog of the type on any page, because each test
            // here opens a single page.
            found = ShadowDialog.getShownDialogs().filterIsInstance(type).lastOrNull { it.isShowing }
            found != null
        }
        return found!!
    }

    /**
     * The role is created as the user whose token logIn stored. The !! fails if the answer has no
     * id.
     */
    private fun customRole(): String = runBlocking {
        SquareRepository().customRoleCreateV5(CustomRoleCreateV5Request("阿远", 0)).id!!
    }

    @Test
    fun aCatalogueCharacterShowsItsNameAndIntimacyLevel() {
        val role = open("1001")
        waitUntil("the detail") { role.binding.name.text.toString() == "林晚晴" }
        // With no intimacy yet, the first stage is shown as the current one and the second as the
        // next.
        assertEquals("LV.初识", role.binding.currentIntimacy.text.toString())
        assertEquals("LV.熟悉", role.binding.nextIntimacy.text.toString())
        assertEquals(View.VISIBLE, role.binding.tabAlbum.visibility)
        assertEquals(View.VISIBLE, role.binding.tabFriend.visibility)
    }

    @Test
    fun aCharacterAtTheTopIntimacyStageShowsAFullBar() {
        // Intimacy is set to 3000 before the page opens. That puts the character at the last
        // stage, so the bar's max equals the value and the bar is full.
        synchronized(server.state) { user.chat.intimacy["1001"] = 3000 }
        val role = open("1001")
        waitUntil("the detail") { role.binding.name.text.toString() == "林晚晴" }
        assertEquals("LV.恋人", role.binding.currentIntimacy.text.toString())
        assertEquals(3000, role.binding.intimacyProgressBar.max)
    }

    @Test
    fun aCustomRoleHasNoAlbumOrFriendTab() {
        val role = open(customRole())
        // The tabs are hidden once the page knows the role is a custom one.
        waitUntil("the role type") { role.binding.tabAlbum.visibility == View.GONE }
        assertEquals(View.GONE, role.binding.tabFriend.visibility)
    }

    @Test
    fun deletingACustomRoleBehindTheUnlockReturnsRoleDeleted() {
        val id = customRole()
        val role = open(id)
        waitUntil("the role type") { role.binding.tabAlbum.visibility == View.GONE }
        // Coins are raised after the page has opened but before the coin unlock needs them.
        synchronized(server.state) { user.coins = 1000 }
        role.binding.more.performClick()
        waitFor(RoleMoreDialog::class.java).findViewById<View>(R.id.delete).performClick()
        waitFor(GlobalUnlockDialog::class.java).findViewById<TextView>(R.id.payCoin).performClick()
        waitFor(TipDialog3::class.java).findViewById<View>(R.id.tv_sure).performClick()
        waitUntil("deleted") { role.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(role).resultCode)
        assertTrue(shadowOf(role).resultIntent.getBooleanExtra(RoleCenterActivity.EXTRA_ROLE_DELETED, false))
        // Custom role ids are compared as strings, because customRole returns the id as a String.
        assertTrue(server.state.role.customRoles.none { it.id.toString() == id })
    }
}
