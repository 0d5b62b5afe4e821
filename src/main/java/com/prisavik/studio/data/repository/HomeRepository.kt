/*
 * Two suspend calls on a lazily created home service: a paged, gender-filtered role list and a
 * tag-click report. Each is sent through requestIO and handleResult and returned through
 * checkResponse.
 */
package com.prisavik.studio.data.repository

import com.prisavik.studio.common.base.BaseRepository
import com.prisavik.studio.data.api.HomeApiService
import com.prisavik.studio.data.api.RecommendAllRequest
import com.prisavik.studio.data.api.TagReportClickRequest
import com.prisavik.studio.data.api.config.RetrofitConfig
import com.prisavik.studio.data.model.remote.user.RoleListPageData

/**
 * 首页 Repository：精选角色、标签点击上报
 */
class HomeRepository : BaseRepository() {

    private val apiService by lazy { RetrofitConfig.createService(HomeApiService::class.java) }

    /**
     * pageNo, pageSize and gender go unchanged into RecommendAllRequest, so paging and filtering
     * are done by the server.
     */
    suspend fun recommendAll(pageNo: Int, pageSize: Int, gender: Int): RoleListPageData {
        val result = handleResult(requestIO { apiService.recommendAll(RecommendAllRequest(pageNo, pageSize, gender)) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    suspend fun tagReportClick(tagId: String): Boolean {
        val result = handleResult(requestIO { apiService.tagReportClick(TagReportClickRequest(tagId)) })
        return checkResponse(result.code(), result.message(), result.body())
    }
}
