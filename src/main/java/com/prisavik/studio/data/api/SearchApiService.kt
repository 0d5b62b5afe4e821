/*
 * Keyword search posts the keyword, category, page and gender, while suggest sends no body at all;
 * both return parsed data wrapped in a Retrofit Response.
 */
package com.prisavik.studio.data.api

import com.prisavik.studio.common.base.BaseResponse
import com.prisavik.studio.data.model.remote.search.SearchQueryData
import com.prisavik.studio.data.model.remote.search.SearchSuggestData
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * 搜索页：关键词搜索与猜你想搜
 */
interface SearchApiService {

    @POST("content/search/query")
    suspend fun search(@Body request: SearchQueryRequest): Response<BaseResponse<SearchQueryData>>

    @POST("content/search/suggest")
    suspend fun suggest(): Response<BaseResponse<SearchSuggestData>>
}
