/*
 * Tests SearchViewModel's keyword search and the popularity fallback against the server's catalog.
 * search takes a keyword, a SearchCategory and a page, and posts a result whose hasResult says
 * whether anything matched. When nothing matches, a separate plazaPopularity call supplies the
 * fallback list. The category decides which part of the catalog is searched, so the same keyword
 * can find something under one category and nothing under another.
 */
package com.prisavik.studio.viewmodel

import android.content.Context
import com.prisavik.studio.AppTestSupport
import com.prisavik.studio.AppTestSupport.server
import com.prisavik.studio.AppTestSupport.waitUntil
import com.prisavik.studio.common.utils.SpUtil
import com.prisavik.studio.viewmodel.search.SearchCategory
import com.prisavik.studio.viewmodel.search.SearchViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SearchViewModelTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun logIn() {
        AppTestSupport.reset()
        val user = server.state.addUser("search-device")
        SpUtil.putString(context, "TOKEN", server.state.newToken(user))
    }

    @Test
    fun aSearchFindsACharacterByName() {
        val vm = SearchViewModel()
        // A keyword that is only part of a character's name still finds that character, and no one
        // else.
        vm.search("晚晴", SearchCategory.POPULARITY, 1, 0)
        waitUntil("the result") { vm.searchQueryResult.value != null }
        val result = vm.searchQueryResult.value!!
        assertTrue(result.hasResult)
        assertEquals(listOf("林晚晴"), result.characters.map { it.aiName })
    }

    @Test
    fun nothingFoundFallsBackToPopularity() {
        val vm = SearchViewModel()
        vm.search("不存在的名字", SearchCategory.POPULARITY, 1, 0)
        waitUntil("the result") { vm.searchQueryResult.value != null }
        // Nothing matches, so hasResult is false and the screen is left to fetch the fallback list
        // itself.
        assertFalse(vm.searchQueryResult.value!!.hasResult)

        vm.plazaPopularity(1)
        waitUntil("the fallback") { vm.plazaPopularityResult.value != null }
        // The fallback's first page holds every character in the catalog, with the expected most
        // popular one at index 0.
        assertEquals(server.state.catalog.characters.size, vm.plazaPopularityResult.value!!.size)
        assertEquals("林晚晴", vm.plazaPopularityResult.value!![0].aiName)
    }

    @Test
    fun theCategoryDecidesWhetherThereIsAResult() {
        val vm = SearchViewModel()
        // "江南" 只在剧情里，多人场景里没有
        vm.search("江南", SearchCategory.PLOT_STORY, 1, 0)
        waitUntil("the stories") { vm.searchQueryResult.value != null }
        assertTrue(vm.searchQueryResult.value!!.hasResult)
        assertEquals(listOf("江南旧梦"), vm.searchQueryResult.value!!.stories.map { it.storyName })

        // The result is cleared so that the next wait sees the new search's result and not the
        // plot-story one.
        vm.searchQueryResult.value = null
        vm.search("江南", SearchCategory.MULTI_SCENE, 1, 0)
        waitUntil("the scenes") { vm.searchQueryResult.value != null }
        // Under MULTI_SCENE the same keyword matches nothing.
        assertFalse(vm.searchQueryResult.value!!.hasResult)
    }

    @Test
    fun suggestionsComeFromTheServer() {
        val vm = SearchViewModel()
        vm.fetchSuggest()
        waitUntil("the suggestions") { vm.suggestResult.value != null }
        // Suggestions come from fetchSuggest, and at least one of them has a character's full name
        // as its keyword.
        assertTrue(vm.suggestResult.value!!.items!!.any { it.keyword == "林晚晴" })
    }
}
