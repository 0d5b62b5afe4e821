/*
 * Checks ClassroomViewModel's browse chain against the AppTestSupport server. After a reset and
 * login, categories are loaded, the first category's videos are listed, and the first video's
 * detail is fetched. Each step waits on its own LiveData before the next step uses its value,
 * because each call answers asynchronously.
 */
package com.prisavik.studio.viewmodel

import android.content.Context
import com.prisavik.studio.AppTestSupport
import com.prisavik.studio.AppTestSupport.server
import com.prisavik.studio.AppTestSupport.waitUntil
import com.prisavik.studio.common.utils.SpUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ClassroomViewModelTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun logIn() {
        AppTestSupport.reset()
        val user = server.state.addUser("M-classroom-device")
        SpUtil.putString(context, "TOKEN", server.state.newToken(user))
    }

    @Test
    fun aCategoryListsItsVideosWhoseDetailCarriesThePlayableAddress() {
        val vm = ClassroomViewModel()
        vm.categoryList()
        waitUntil("the categories") { vm.categoryListResult.value != null }
        val category = vm.categoryListResult.value!!.first()

        vm.videoList(category.id)
        waitUntil("the videos") { vm.videoListResult.value != null }
        val videos = vm.videoListResult.value!!
        // The list must match the server catalog's videos for that category id in the same order,
        // so dropping, adding or reordering videos on either side fails here.
        val expected = server.state.catalog.classroomVideos.filter { it.categoryId == category.id }.map { it.id }
        assertEquals(expected, videos.map { it.id })

        vm.videoDetail(videos.first().id)
        waitUntil("the detail") { vm.videoDetailResult.value != null }
        assertTrue(vm.videoDetailResult.value!!.videoUrl!!.startsWith(server.baseUrl))
    }
}
