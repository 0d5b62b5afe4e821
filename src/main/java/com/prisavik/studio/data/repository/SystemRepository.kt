package com.prisavik.studio.data.repository

import com.prisavik.studio.common.base.BaseRepository
import com.prisavik.studio.data.api.SystemApiService
import com.prisavik.studio.data.api.config.RetrofitConfig
import com.prisavik.studio.data.model.remote.system.AllConfigData
import com.prisavik.studio.data.model.remote.system.UnlockConfigData

/**
 * 系统配置 Repository
 */
class SystemRepository : BaseRepository() {

    private val apiService by lazy { RetrofitConfig.createService(SystemApiService::class.java) }

    suspend fun loadAllConfiguration(): AllConfigData {
        val result = handleResult(requestIO { apiService.loadAllConfiguration() })
        return checkResponse(result.code(), result.message(), result.body())
    }

    suspend fun openApp(): Boolean {
        val result = handleResult(requestIO { apiService.openApp() })
        return checkResponse(result.code(), result.message(), result.body())
    }

    suspend fun unlockConfigGetAll(): List<UnlockConfigData> {
        val result = handleResult(requestIO { apiService.unlockConfigGetAll() })
        return checkResponse(result.code(), result.message(), result.body())
    }
}
