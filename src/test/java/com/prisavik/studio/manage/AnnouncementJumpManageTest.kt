/*
 * Checks how AnnouncementJumpManage.jump turns an announcement's type string into navigation. A
 * plain Activity serves as host, and its shadow's next started intent shows where a jump went. On
 * a live MainActivity the tab types switch the tab without starting anything; from any other host
 * they start MainActivity with a boolean extra. Types with no target, including a known type
 * written in the wrong case, only raise a toast.
 */
package com.prisavik.studio.manage

import android.app.Activity
import android.content.Context
import com.prisavik.studio.AppTestSupport
import com.prisavik.studio.AppTestSupport.pass
import com.prisavik.studio.AppTestSupport.server
import com.prisavik.studio.common.utils.SpUtil
import com.prisavik.studio.ui.activity.AdventureActivity
import com.prisavik.studio.ui.activity.MainActivity
import com.prisavik.studio.ui.activity.SearchActivity
import org.junit.After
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AnnouncementJumpManageTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Kept so the After step can close a MainActivity that a test built; it stays null when none
     * was built.
     */
    private var main: ActivityController<MainActivity>? = null

    @Before
    fun logIn() {
        AppTestSupport.reset()
        val user = server.state.addUser("announcement-device")
        SpUtil.putString(context, "TOKEN", server.state.newToken(user))
    }

    /** The main screen closes with the test, so its interstitial timer stops */
    @After
    fun leave() {
        // Finishing and then walking the lifecycle down to destroy stops the main screen's timer
        // before the next test runs.
        main?.let { it.get().finish(); it.pause().stop().destroy() }
    }

    private fun host(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun aTypeOpensItsScreen() {
        val host = host()
        AnnouncementJumpManage.jump(host, "ADVENTURE")
        assertEquals(AdventureActivity::class.java.name, shadowOf(host).nextStartedActivity.component!!.className)

        AnnouncementJumpManage.jump(host, "SEARCH")
        val search = shadowOf(host).nextStartedActivity
        assertEquals(SearchActivity::class.java.name, search.component!!.className)
        // A SEARCH jump also tags its intent with the source "announcement".
        assertEquals("announcement", search.getStringExtra("source"))
    }

    @Test
    fun tabTypesSwitchInPlaceOnTheMainScreenElseOpenItWithAnExtra() {
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().also { main = it }.get()
        // Gives the main screen 100 ms to finish its startup before the jump.
        pass(100)
        AnnouncementJumpManage.jump(screen, "POPULARITY")
        assertEquals(MainActivity.HOME_POPULARITY, screen.currentHomeTab)
        // No started intent here proves the tab changed in place.
        assertNull(shadowOf(screen).nextStartedActivity)

        val host = host()
        AnnouncementJumpManage.jump(host, "POPULARITY")
        val popularity = shadowOf(host).nextStartedActivity
        assertEquals(MainActivity::class.java.name, popularity.component!!.className)
        assertTrue(popularity.getBooleanExtra("extra_go_to_home_popularity", false))

        AnnouncementJumpManage.jump(host, "HAREM")
        assertTrue(shadowOf(host).nextStartedActivity.getBooleanExtra("extra_go_to_harem", false))
    }

    @Test
    fun pendingAndUnknownTypesOnlyShowATip() {
        val host = host()
        // "popularity" is lower case, while "POPULARITY" is handled above, so type matching is
        // case-sensitive.
        listOf("PERSONA_SELECT", "popularity").forEach { type ->
            ShadowToast.reset()
            AnnouncementJumpManage.jump(host, type)
            pass(20)
            assertEquals("该功能暂未开放", ShadowToast.getTextOfLatestToast())
            assertNull(shadowOf(host).nextStartedActivity)
        }
    }
}
