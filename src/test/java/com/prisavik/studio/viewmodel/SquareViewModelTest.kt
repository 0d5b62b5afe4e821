/*
 * Tests SquareViewModel's tag trees and the lists they filter, on the popularity and story tabs,
 * along with multi-person scenes and the refusal of an unknown tab. Tag ids are taken from the
 * tree the server returns and passed back as filters. Where one LiveData is filled twice in a
 * test, the second wait looks for a new object or a different size, because the first value is
 * still there.
 */
package com.prisavik.studio.viewmodel

import android.content.Context
import com.prisavik.studio.AppTestSupport
import com.prisavik.studio.AppTestSupport.server
import com.prisavik.studio.AppTestSupport.waitUntil
import com.prisavik.studio.common.utils.SpUtil
import com.prisavik.studio.viewmodel.square.SquareViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SquareViewModelTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun logIn() {
        AppTestSupport.reset()
        val user = server.state.addUser("square-device")
        SpUtil.putString(context, "TOKEN", server.state.newToken(user))
    }

    @Test
    fun aTagFilterNarrowsThePopularityList() {
        val vm = SquareViewModel()
        vm.plazaTagOptionsTree("popularity")
        waitUntil("the tag tree") { vm.plazaTagOptionsTreeResult.value != null }
        val tree = vm.plazaTagOptionsTreeResult.value!!.getParents()
        // The child tag is found by name across every parent's children, so the test does not
        // depend on which parent holds it.
        val gentle = tree.flatMap { it.children }.first { it.tagName == "高冷" }

        // A null tag list asks for the unfiltered first page of up to 20 characters.
        vm.plazaPopularityByTagIds(null, 1, 20)
        waitUntil("the whole list") { vm.plazaPopularityResult.value != null }
        val all = vm.plazaPopularityResult.value!!
        vm.plazaPopularityByTagIds(listOf(gentle.id), 1, 20)
        // The unfiltered list is still in the LiveData, so the wait requires a different object.
        waitUntil("the filtered list") { vm.plazaPopularityResult.value !== all }
        val filtered = vm.plazaPopularityResult.value!!
        assertTrue(filtered.isNotEmpty() && filtered.size < all.size)
        assertTrue(filtered.all { "高冷" in it.tags })
        // The filter keeps the popularity order: these three names, in this order.
        assertEquals(listOf("沈清歌", "秦朗", "江雪"), filtered.map { it.aiName })
    }

    @Test
    fun aParentTagStandsForItsChildren() {
        val vm = SquareViewModel()
        vm.plazaTagOptionsTree("story")
        waitUntil("the tag tree") { vm.plazaTagOptionsTreeResult.value != null }
        // The first parent tag of the story tree is used as a filter, and its id alone returns the
        // stories of all its children, 3 in total.
        val parent = vm.plazaTagOptionsTreeResult.value!!.getParents().first()
        vm.storyListByTagIds(listOf(parent.id))
        waitUntil("the stories") { vm.storyListResult.value != null }
        assertEquals(3, vm.storyListResult.value!!.size)

        vm.storyList(parent.children.first { it.tagName == "悬疑" }.id)
        // The list still holds the parent's 3 stories, so the wait is for the size to drop to 1.
        waitUntil("the mystery") { vm.storyListResult.value!!.size == 1 }
        assertEquals("消失的第七页", vm.storyListResult.value!![0].storyName)
    }

    @Test
    fun multiScenesCarryTheirCharacters() {
        val vm = SquareViewModel()
        // Asks for type 0, page 1, up to 10 scenes, and finds the scene by its name.
        vm.multiSceneList(0, 1, 10)
        waitUntil("the scenes") { vm.multiSceneListResult.value != null }
        val scene = vm.multiSceneListResult.value!!.records.first { it.sceneName == "甜品店打烊后" }
        assertEquals("three_3", scene.sceneType)
        assertEquals(listOf("苏念", "唐糖"), scene.chats!!.map { it.aiName })
    }

    @Test
    fun unknownTabIsRefused() {
        val vm = SquareViewModel()
        // "nothing" is no known tab, so the refusal arrives as an API error with code 400.
        vm.plazaTagOptions("nothing")
        waitUntil("the refusal") { vm.apiException.value != null }
        assertEquals(400, vm.apiException.value!!.code)
    }
}
