/*
 * Checks that SceneListViewModel loads the "close" tab's scenes from the server with their
 * characters in the server's order, and that toMultiSceneData turns a list entry into the
 * MultiSceneData the chat pages open.
 */
package com.prisavik.studio.viewmodel

import android.content.Context
import com.prisavik.studio.AppTestSupport
import com.prisavik.studio.AppTestSupport.server
import com.prisavik.studio.AppTestSupport.waitUntil
import com.prisavik.studio.common.utils.SpUtil
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SceneListViewModelTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun logIn() {
        AppTestSupport.reset()
        val user = server.state.addUser("O-scene-list-device")
        SpUtil.putString(context, "TOKEN", server.state.newToken(user))
    }

    @Test
    fun aTabShowsTheServersScenesAndOpensThemAsTheChatPagesReadThem() {
        val vm = SceneListViewModel()
        // Requests page 1 with up to 10 entries for the "close" tab.
        vm.aiSceneList(1, 10, "close", 0)
        waitUntil("the scenes") { vm.aiSceneListResult.value != null }
        val scenes = vm.aiSceneListResult.value!!.records
        // Every scene on this tab has the same type, "close_3".
        assertEquals(listOf("close_3"), scenes.map { it.sceneType }.distinct())
        // Each scene's characters come back in the server's order, for example 1002 before 1001 in
        // the first scene.
        assertEquals(listOf(listOf(1002, 1001), listOf(2001, 2002)), scenes.map { s -> s.chats!!.map { it.aiId } })

        // The chat pages read the extra as MultiSceneData
        val opened = scenes[0].toMultiSceneData()
        assertEquals(scenes[0].description, opened.sceneDescription)
        assertEquals(listOf("苏念", "林晚晴"), opened.chats!!.map { it.aiName })
    }
}
