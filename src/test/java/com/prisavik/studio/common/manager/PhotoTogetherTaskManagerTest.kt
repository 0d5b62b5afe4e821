/*
 * Drives PhotoTogetherTaskManager against the test server. Each test logs in a fresh user by
 * storing a server-issued token under TOKEN. It then submits generation requests and waits on the
 * manager's generateResult or generateError values. Only one generation may run at a time, and
 * both tests check that the slot is free again once an answer has arrived.
 */
package com.prisavik.studio.common.manager

import android.content.Context
import com.prisavik.studio.AppTestSupport
import com.prisavik.studio.AppTestSupport.server
import com.prisavik.studio.AppTestSupport.waitUntil
import com.prisavik.studio.common.utils.SpUtil
import com.prisavik.studio.data.api.PhotoTogetherGenerateRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PhotoTogetherTaskManagerTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var user: server.User

    @Before
    fun logIn() {
        AppTestSupport.reset()
        user = server.state.addUser("B-photo-device")
        SpUtil.putString(context, "TOKEN", server.state.newToken(user))
        // An earlier test's generation may still have its answer queued on the main looper
        waitUntil("a free generation slot") { !PhotoTogetherTaskManager.isRunning() }
    }

    @Test
    fun generationChargesOnceAndFreesTheSlot() {
        // One generation at a time. The stand-in cannot answer while the test holds its lock, so the
        // first generation is surely still running at the second submit.
        synchronized(server.state) {
            user.coins = 30
            // While the server state's lock is held, the first request cannot be answered, so the
            // second submit meets a busy slot and returns false.
            assertTrue(PhotoTogetherTaskManager.submit(PhotoTogetherGenerateRequest("p-1", 1, listOf(1001)), "DUO"))
            assertFalse(PhotoTogetherTaskManager.submit(PhotoTogetherGenerateRequest("p-2", 1, listOf(1001)), "DUO"))
        }
        waitUntil("the picture") { PhotoTogetherTaskManager.generateResult.value != null }
        assertTrue(PhotoTogetherTaskManager.generateResult.value!!.imageUrl!!.endsWith("img/photo_together_1001_p-1.png"))
        // 30 coins become 10, so the one answered generation charged 20 and the refused second
        // submit charged nothing.
        assertEquals(10L, user.coins)
        assertFalse(PhotoTogetherTaskManager.isRunning())
    }

    @Test
    fun shortOfCoinsGivesTheGloballyHandledCode() {
        // This user has no coins, so the server refuses the group request and the manager must
        // surface its error code.
        assertTrue(PhotoTogetherTaskManager.submit(PhotoTogetherGenerateRequest("p-3", 2, listOf(1001, 1002)), "GROUP"))
        waitUntil("the error") { PhotoTogetherTaskManager.generateError.value != null }
        assertEquals(520, PhotoTogetherTaskManager.generateError.value!!.code)
        // A refused generation leaves the balance at 0.
        assertEquals(0L, user.coins)
        assertFalse(PhotoTogetherTaskManager.isRunning())
    }
}
