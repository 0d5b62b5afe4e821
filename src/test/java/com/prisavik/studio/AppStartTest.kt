/*
 * Checks under Robolectric that app startup installs CrashHandler as the default
 * uncaught-exception handler and starts KeepAliveService. It then runs that service's first start
 * command and expects it to stay in the foreground with notification id 1001.
 */
package com.prisavik.studio

import com.prisavik.studio.common.utils.CrashHandler
import com.prisavik.studio.service.KeepAliveService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun theAppStartsItsKeepAliveServiceAndInstallsTheCrashHandler() {
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler())
        val started = shadowOf(App.instance).nextStartedService
        assertEquals(KeepAliveService::class.java.name, started.component!!.className)

        // Builds the service from the started intent and runs startCommand with no flags and start
        // id 1.
        val service = Robolectric.buildService(KeepAliveService::class.java, started).create().startCommand(0, 1).get()
        val shadow = shadowOf(service)
        assertEquals(false, shadow.isForegroundStopped)
        assertEquals(1001, shadow.lastForegroundNotificationId)
    }
}
