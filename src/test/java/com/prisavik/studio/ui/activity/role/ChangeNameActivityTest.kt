/*
 * Robolectric tests of ChangeNameActivity, where a user names a character and sets its
 * relationship and background persona. Fields that are locked open after reward ads. The setup
 * loads the unlock configs from SystemRepository into AppDataManager, so the page knows how many
 * ads each lock needs. The tests then read the saved identity back from server.state, using the
 * user id and character id as the key.
 */
package com.prisavik.studio.ui.activity.role

import android.content.Context
import android.content.Intent
import android.view.View
import com.prisavik.studio.App
import com.prisavik.studio.AppTestSupport
import com.prisavik.studio.AppTestSupport.pass
import com.prisavik.studio.AppTestSupport.server
import com.prisavik.studio.AppTestSupport.waitUntil
import com.prisavik.studio.common.utils.SpUtil
import com.prisavik.studio.config.AppDataManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import com.prisavik.studio.data.repository.SystemRepository
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ChangeNameActivityTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var user: server.User

    @Before
    fun logIn() {
        AppTestSupport.reset()
        user = server.state.addUser("identity-device")
        SpUtil.putString(context, "TOKEN", server.state.newToken(user))
        App.instance.initADSDK {}
        // 启动页拉取的解锁配置（人物关系要看的广告数）
        AppDataManager.unlockConfigs = runBlocking { SystemRepository().unlockConfigGetAll() }
    }

    private fun open(): ChangeNameActivity {
        // The page gets the character id, name and avatar URL through extras. The avatar URL is
        // built on server.baseUrl.
        val intent = Intent(context, ChangeNameActivity::class.java)
            .putExtra("aiAdConfigId", "1001")
            .putExtra("aiAdConfigName", "林晚晴")
            .putExtra("aiAdConfigImg", "${server.baseUrl}img/avatar_ai_1001.png")
        val activity = Robolectric.buildActivity(ChangeNameActivity::class.java, intent).setup().get()
        // The relation lock becoming visible shows that the identity has loaded and the page is
        // ready for clicks.
        waitUntil("the identity") { activity.binding.roleRelationLock.visibility == View.VISIBLE }
        return activity
    }

    @Test
    fun theRelationshipUnlocksAfterTheConfiguredAdsAndIsSaved() {
        val activity = open()
        // The ad count is read from the config instead of being written into the test. The !!
        // fails if there is no ROLE_RELATION config or it has no count.
        val ads = AppDataManager.getUnlockConfigByCode("ROLE_RELATION")!!.adCount!!
        // Each click plays one reward ad and then waits for activity.num to count it. With an
        // adCount of 3, for example, num goes 1, 2, 3.
        repeat(ads) { n ->
            activity.binding.roleRelationLock.performClick()
            waitUntil("reward ${n + 1}") { activity.num == n + 1 }
            // This short wait lets the page finish one reward before the next click.
            pass(200)
        }
        waitUntil("the relationship unlocked") { activity.binding.roleRelationLock.visibility == View.GONE }
        activity.binding.exclusiveName.setText("小晴")
        activity.binding.roleRelation.setText("青梅竹马")
        activity.binding.button.performClick()
        waitUntil("saved") { activity.isFinishing }
        // Identities are keyed by the pair (user id, "1001").
        val identity = server.state.role.identities[user.id to "1001"]!!
        assertEquals("小晴", identity.exclusiveName)
        assertEquals("青梅竹马", identity.roleRelation)
        // The persona field was never unlocked or filled in, so it is still null.
        assertNull(identity.bgPersona)
    }

    @Test
    fun theBackgroundPersonaUnlocksWithOneAd() {
        val activity = open()
        activity.binding.bgPersonaLock.performClick()
        waitUntil("the persona unlocked") { activity.binding.bgPersonaLock.visibility == View.GONE }
        assertEquals(true, server.state.role.identities[user.id to "1001"]!!.bgPersonaUnlocked)
        // Unlocking the persona leaves the relationship lock where it was.
        assertEquals(View.VISIBLE, activity.binding.roleRelationLock.visibility)
    }
}
