/*
 * Runs the search page's requests, and each one posts to its own LiveData. Everything else is
 * inherited from HomeViewModel. search and plazaPopularity both page with PAGE_SIZE, so the screen
 * can apply one end-of-list check to either list.
 */
package com.prisavik.studio.viewmodel.search

import androidx.lifecycle.MutableLiveData
import com.prisavik.studio.data.api.PlazaPopularityRequest
import com.prisavik.studio.data.api.SearchQueryRequest
import com.prisavik.studio.data.model.remote.chat.AIDetailsData
import com.prisavik.studio.data.model.remote.search.SearchQueryData
import com.prisavik.studio.data.model.remote.search.SearchSuggestData
import com.prisavik.studio.data.model.remote.square.PlazaPopularityData
import com.prisavik.studio.data.model.remote.system.BannerConfigData
import com.prisavik.studio.data.repository.SceneRepository
import com.prisavik.studio.data.repository.SearchRepository
import com.prisavik.studio.data.repository.SquareRepository
import com.prisavik.studio.data.repository.SystemRepository
import com.prisavik.studio.viewmodel.home.HomeViewModel

/**
 * 搜索 ViewModel：关键词搜索、猜你想搜、Banner、无结果时的人气榜兜底；加入后宫沿用 HomeViewModel
 */
class SearchViewModel : HomeViewModel() {

    private val searchRepository by lazy { SearchRepository() }
    private val squareRepository by lazy { SquareRepository() }
    private val systemRepository by lazy { SystemRepository() }
    private val sceneRepository by lazy { SceneRepository() }

    val searchQueryResult = MutableLiveData<SearchQueryData>()
    /**
     * Unlike the other results, this one admits null, so observers must handle a null suggestion.
     */
    val suggestResult = MutableLiveData<SearchSuggestData?>()
    val bannerListResult = MutableLiveData<List<BannerConfigData>>()
    val plazaPopularityResult = MutableLiveData<MutableList<PlazaPopularityData>>()
    val intimacyListResult = MutableLiveData<MutableList<AIDetailsData>>()

    fun search(keyword: String, category: SearchCategory, pageNo: Int, gender: Int) {
        launchRequest({
            // category.name sends the constant's name; for example, SearchCategory.PLOT_STORY goes
            // out as "PLOT_STORY", so renaming a constant changes the request.
            searchQueryResult.value =
                searchRepository.search(SearchQueryRequest(keyword, category.name, pageNo, PAGE_SIZE, gender))
        })
    }

    fun fetchSuggest() {
        launchRequest({ suggestResult.value = searchRepository.suggest() })
    }

    fun bannerList(bannerPosition: String?) {
        launchRequest({ bannerListResult.value = systemRepository.bannerList(bannerPosition) })
    }

    /** 无结果时的人气榜兜底，不按标签筛 */
    fun plazaPopularity(pageNo: Int) {
        launchRequest({
            // The repository list is copied with toMutableList to fit this LiveData's MutableList
            // type. The request sets only page number and size.
            plazaPopularityResult.value =
                squareRepository.plazaPopularity(PlazaPopularityRequest(pageNo, PAGE_SIZE)).toMutableList()
        })
    }

    fun intimacyList(celebrity: String, gender: Int?) {
        // The repository list is copied into a MutableList in the same way.
        launchRequest({ intimacyListResult.value = sceneRepository.intimacyList(celebrity, gender).toMutableList() })
    }

    companion object {
        /** 搜索页每页条数；结果少于这些即没有更多 */
        const val PAGE_SIZE = 20
    }
}
