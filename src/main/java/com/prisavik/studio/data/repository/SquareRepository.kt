package com.prisavik.studio.data.repository

import com.prisavik.studio.common.base.BaseRepository
import com.prisavik.studio.data.api.HaremExpandRequest
import com.prisavik.studio.data.api.SquareApiService
import com.prisavik.studio.data.api.config.RetrofitConfig
import com.prisavik.studio.data.model.remote.square.CustomCreatePermissionData

/**
 * 广场 Repository：自创角色的创建权限与解锁
 */
class SquareRepository : BaseRepository() {

    private val apiService by lazy { RetrofitConfig.createService(SquareApiService::class.java) }

    suspend fun customCreatePermission(): CustomCreatePermissionData {
        val result = handleResult(requestIO { apiService.customCreatePermission() })
        return checkResponse(result.code(), result.message(), result.body())
    }

    /** groupId 为看完激励广告的广告组 id */
    suspend fun customRoleUnlock(groupId: String): Boolean {
        val result = handleResult(requestIO { apiService.customRoleUnlock(HaremExpandRequest(groupId = groupId)) })
        return checkResponse(result.code(), result.message(), result.body())
    }
}
