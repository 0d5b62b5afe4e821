/*
 * Runs the splash screen through five startup paths: first launch, a stored valid token, an
 * expired token, no network, and pre-ads turned on by server config. Each test launches, waits for
 * the next started activity and checks which screen it is. It then checks what the server
 * recorded: users, tokens, open counts or ad records. Where work goes on after navigation, the
 * test waits it out before reading server.state.
 */
package com.prisavik.studio.ui.activity

import android.content.Context
import android.net.ConnectivityManager
import android.widget.Button
import com.prisavik.studio.AppTestSupport
import com.prisavik.studio.AppTestSupport.pass
import com.prisavik.studio.AppTestSupport.server
import com.prisavik.studio.AppTestSupport.waitForStart
import com.prisavik.studio.AppTestSupport.waitUntil
import com.prisavik.studio.common.utils.SpUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun resetServer() {
        AppTestSupport.reset()
    }

    /**
     * setup() takes the activity through create, start and resume, so startup work begins right
     * away.
     */
    private fun launch() = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

    @Test
    fun firstStartLogsInAndReachesTheGuide() {
        val splash = launch()
        val next = waitForStart(splash)
        assertEquals(GuidanceActivity1::class.java.name, next.component?.className)
        // The UMID lookup's 3 s timeout has passed: the device logged in and opened the app once
        val end = System.currentTimeMillis() + 3_500
        waitUntil("the UMID timeout") { System.currentTimeMillis() > end }
        AppTestSupport.settle()
        // single() fails unless login created exactly one user.
        val user = server.state.users.single()
        assertEquals(listOf(SpUtil.getString(context, "TOKEN")), user.tokens)
        assertEquals(1, user.openAppCount)
    }

    @Test
    fun storedValidTokenReachesTheMainScreenWithoutNewLogin() {
        // A user and token that already exist, plus GUIDANCE set to 1, should send the app
        // straight to MainActivity.
        val user = server.state.addUser("B-known-device")
        val token = server.state.newToken(user)
        SpUtil.putString(context, "TOKEN", token)
        SpUtil.putInt(context, "GUIDANCE", 1)

        val next = waitForStart(launch())
        assertEquals(MainActivity::class.java.name, next.component?.className)
        // The user's token list is unchanged and no second user appears, which shows no new login
        // took place.
        assertEquals(listOf(token), user.tokens)
        assertEquals(1, server.state.users.size)
    }

    @Test
    fun invalidTokenIsReplacedByAFreshLogin() {
        // The server never issued this token, so the splash must log in again.
        SpUtil.putString(context, "TOKEN", "expired-token")

        val next = waitForStart(launch())
        assertEquals(GuidanceActivity1::class.java.name, next.component?.className)
        val token = SpUtil.getString(context, "TOKEN")
        assertNotEquals("expired-token", token)
        // The stored token must be one held by the single user that the fresh login created.
        assertTrue(token in server.state.users.single().tokens)
    }

    @Test
    fun withoutNetworkItRetriesBeforeGoingOn() {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Both the default network and the active network info are cleared, so the app sees no
        // connection.
        shadowOf(connectivity).setDefaultNetworkActive(false)
        shadowOf(connectivity).setActiveNetworkInfo(null)

        val splash = launch()
        // Login ends in goMain, which waits 2 s at a time for a network, five times in all.
        waitUntil("the no-network message") { ShadowToast.getTextOfLatestToast() == "网络未连接" }
        // When the toast shows, no screen has been started yet; waitForStart then waits through
        // the remaining retries.
        assertNull(shadowOf(splash).nextStartedActivity)
        val next = waitForStart(splash)
        assertEquals(GuidanceActivity1::class.java.name, next.component?.className)
    }

    @Test
    fun preAdsAreWatchedBeforeTheGuide() {
        // These two config flags send a new user to SplashAdsActivity with two pre-ads before the
        // guide.
        server.state.config.newUserNoRisk = true
        server.state.config.numberOfAds = 2

        val next = waitForStart(launch())
        assertEquals(SplashAdsActivity::class.java.name, next.component?.className)
        assertTrue(next.getBooleanExtra("initAllConfigSuccess", false))

        // The ads screen is built from the very intent that the splash started, so it gets the
        // initAllConfigSuccess extra.
        val ads = Robolectric.buildActivity(SplashAdsActivity::class.java, next).setup().get()
        // Each round waits 0.5 s, then taps the window's only Button, then waits 1.5 s. single()
        // fails if the window has zero buttons or several.
        repeat(2) {
            pass(500)
            AppTestSupport.find(ads.window.decorView, Button::class.java).single().performClick()
            pass(1_500)
        }
        val guide = waitForStart(ads)
        assertEquals(GuidanceActivity1::class.java.name, guide.component?.className)
        // After two watched pre-ads, the stored look count is expected to be 1.
        assertEquals(1, SpUtil.getInt(context, "KEY_USER_LOOK_COUNT", 0))
        waitUntil("both pre-ads' close records") {
            // Records arrive from the server's side, so the count is taken under the state lock.
            // The fields are compared as strings, including "true".
            synchronized(server.state) { server.state.adRecords.count { it["adBehavior"] == "AD_CLOSE" && it["isPreAd"] == "true" } } == 2
        }
    }
}
