package com.prisavik.studio.data.repository

import com.prisavik.studio.common.base.BaseRepository
import com.prisavik.studio.data.api.MomentApiService
import com.prisavik.studio.data.api.MomentPublishRequest
import com.prisavik.studio.data.api.config.RetrofitConfig

/**
 * 朋友圈 Repository
 */
class MomentRepository : BaseRepository() {

    private val apiService by lazy { RetrofitConfig.createService(MomentApiService::class.java) }

    /** 返回是否为第一条动态 */
    suspend fun publishMoment(content: String, imageUrl: String?, operationId: String, resourceId: String): Boolean {
        val result = handleResult(requestIO {
            apiService.publishMoment(MomentPublishRequest(content, imageUrl, operationId, resourceId))
        })
        return checkResponse(result.code(), result.message(), result.body())
    }
}
