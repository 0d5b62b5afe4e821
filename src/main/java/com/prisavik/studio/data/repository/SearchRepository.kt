/*
 * Runs keyword search and loads the guess-you-want-to-search suggestions through SearchApiService.
 * Both methods take the same path: the call runs inside requestIO, goes through handleResult, and
 * the result's code, message and body go to checkResponse, whose value is returned.
 */
package com.prisavik.studio.data.repository

import com.prisavik.studio.common.base.BaseRepository
import com.prisavik.studio.data.api.SearchApiService
import com.prisavik.studio.data.api.SearchQueryRequest
import com.prisavik.studio.data.api.config.RetrofitConfig
import com.prisavik.studio.data.model.remote.search.SearchQueryData
import com.prisavik.studio.data.model.remote.search.SearchSuggestData

/**
 * 搜索 Repository：关键词搜索与猜你想搜
 */
class SearchRepository : BaseRepository() {

    /**
     * Kotlin's lazy builds the service on the first call, and every later call on this repository
     * reuses it.
     */
    private val apiService by lazy { RetrofitConfig.createService(SearchApiService::class.java) }

    suspend fun search(request: SearchQueryRequest): SearchQueryData {
        val result = handleResult(requestIO { apiService.search(request) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    suspend fun suggest(): SearchSuggestData {
        val result = handleResult(requestIO { apiService.suggest() })
        return checkResponse(result.code(), result.message(), result.body())
    }
}
