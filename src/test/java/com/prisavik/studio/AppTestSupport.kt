package com.prisavik.studio

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.prisavik.studio.common.DeviceIDManager
import com.prisavik.studio.common.utils.CrashHandler
import com.prisavik.studio.common.utils.SpUtil
import com.prisavik.studio.data.api.config.RetrofitConfig
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import server.StubServer
import java.time.Duration

/**
 * Test helpers: the backend stand-in for this JVM, with the app's server.url pointed at it, and
 * a clock that lets the main looper's time pass together with real time for the network.
 */
object AppTestSupport {

    val server: StubServer by lazy {
        StubServer.shared().also { System.setProperty("server.url", it.baseUrl) }
    }

    /**
     * A fresh server for each test; the device-id listeners of an earlier test's screens are
     * dropped, so their late answers cannot log in again over this test's user. The first-enter
     * gift counts as offered unless a test clears it: a gift left up when a test's main screen
     * closes would keep the gift manager's showing flag set for the tests after it. The app's crash
     * handler passes a crash on to one that prints it, as the JVM does without the app, instead of
     * ending the test JVM with no trace.
     */
    fun reset() {
        Thread.setDefaultUncaughtExceptionHandler { thread, e -> System.err.println("Uncaught on ${thread.name}"); e.printStackTrace() }
        CrashHandler.getInstance().init(App.instance)
        settle()
        server.state.reset()
        DeviceIDManager.cleanListener()
        SpUtil.putBoolean(App.instance, "key_new_user_gift_shown", true)
    }

    /** Lets [ms] of main-looper time pass, in 20 ms steps that also give the network real time */
    fun pass(ms: Long) {
        var left = ms
        while (left > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
            left -= 20
        }
    }

    /**
     * Lets time pass until [condition] holds, failing after [timeoutMs]. Looper time keeps pace
     * with real time here, so a slow machine's network gets the time a device would give it.
     */
    fun waitUntil(what: String, timeoutMs: Long = 20_000, condition: () -> Boolean) {
        var waited = 0L
        while (!condition()) {
            if (waited > timeoutMs) fail("timed out waiting for $what")
            pass(20)
            Thread.sleep(15)
            waited += 20
        }
    }

    /**
     * Lets time pass until the app has had no request in flight for [quietMs]: answers to
     * earlier requests can no longer arrive after what the test does next.
     */
    fun settle(quietMs: Long = 100) {
        val dispatcher = RetrofitConfig.client.dispatcher
        var quiet = 0L
        waitUntil("the requests in flight") {
            quiet = if (dispatcher.runningCallsCount() + dispatcher.queuedCallsCount() == 0) quiet + 20 else 0
            quiet >= quietMs
        }
    }

    /** Waits for the activity to start another one, and returns that intent */
    fun waitForStart(activity: Activity, timeoutMs: Long = 20_000): Intent {
        var started: Intent? = null
        waitUntil("an activity to start", timeoutMs) {
            started = shadowOf(activity).nextStartedActivity
            started != null
        }
        return started!!
    }

    /** All views of [type] under [root], depth first */
    fun <T : View> find(root: View, type: Class<T>): List<T> {
        val found = mutableListOf<T>()
        if (type.isInstance(root)) found += type.cast(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) found += find(root.getChildAt(i), type)
        return found
    }
}
