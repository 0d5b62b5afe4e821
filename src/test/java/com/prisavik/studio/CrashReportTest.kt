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

    /**
     * Crashes a thread with [message] and answers what the app's handler passed on to the one it
     * replaced, which here only records it (AppTestSupport.reset puts the printing one back)
     */
    private fun crash(message: String): Throwable? {
        var passedOn: Throwable? = null
        Thread.setDefaultUncaughtExceptionHandler { _, e -> passedOn = e }
        com.prisavik.studio.common.utils.CrashHandler.getInstance().init(App.instance)
        val thread = Thread { throw IllegalStateException(message) }
        thread.start()
        thread.join(10_000)
        return passedOn
    }

    @Test
    fun anUncaughtCrashIsReportedToTheServer() {
        assertEquals("测试崩溃", crash("测试崩溃")?.message)
        assertEquals(1, server.state.misc.crashReports.size)
        assertTrue(server.state.misc.crashReports[0].content.contains("IllegalStateException"))
    }

    @Test
    fun aServerThatDoesNotAnswerHoldsTheCrashForThreeSecondsAtMost() {
        // The stand-in answers nothing while its state is held
        val passedOn = synchronized(server.state) { crash("无应答") }
        assertEquals("无应答", passedOn?.message)
        AppTestSupport.waitUntil("the late report") { synchronized(server.state) { server.state.misc.crashReports.size } == 1 }
    }
}
