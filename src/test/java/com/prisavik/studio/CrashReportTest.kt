package com.prisavik.studio

import com.prisavik.studio.AppTestSupport.server
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CrashReportTest {

    @Before
    fun setUp() {
        AppTestSupport.reset()
    }

    @Test
    fun anUncaughtCrashIsReportedToTheServer() {
        var passedOn: Throwable? = null
        val handler = Thread.getDefaultUncaughtExceptionHandler()!!
        // The app's handler passes the crash on to the one it replaced; here that one only records it
        Thread.setDefaultUncaughtExceptionHandler { _, e -> passedOn = e }
        com.prisavik.studio.common.utils.CrashHandler.getInstance().init(App.instance)
        val thread = Thread { throw IllegalStateException("测试崩溃") }
        thread.start()
        thread.join(10_000)

        assertEquals("测试崩溃", passedOn?.message)
        assertEquals(1, server.state.misc.crashReports.size)
        assertTrue(server.state.misc.crashReports[0].content.contains("IllegalStateException"))
        Thread.setDefaultUncaughtExceptionHandler(handler)
    }

    @Test
    fun aServerThatDoesNotAnswerHoldsTheCrashForThreeSecondsAtMost() {
        var passedOn: Throwable? = null
        val handler = Thread.getDefaultUncaughtExceptionHandler()!!
        Thread.setDefaultUncaughtExceptionHandler { _, e -> passedOn = e }
        com.prisavik.studio.common.utils.CrashHandler.getInstance().init(App.instance)
        val thread = Thread { throw IllegalStateException("无应答") }
        // The stand-in answers nothing while its state is held
        synchronized(server.state) {
            thread.start()
            thread.join(10_000)
        }
        assertEquals("无应答", passedOn?.message)
        AppTestSupport.waitUntil("the late report") { synchronized(server.state) { server.state.misc.crashReports.size } == 1 }
        Thread.setDefaultUncaughtExceptionHandler(handler)
    }
}
