package com.prisavik.studio.data.repository

import com.prisavik.studio.common.base.BaseRepository
import com.prisavik.studio.data.api.AiAdUnlockDetailRequest
import com.prisavik.studio.data.api.AiVipAddRequest
import com.prisavik.studio.data.api.CelebrityHallRequest
import com.prisavik.studio.data.api.ContentApiService
import com.prisavik.studio.data.api.GuideHobbyTagsRequest
import com.prisavik.studio.data.api.GuideSubmitV5Request
import com.prisavik.studio.data.api.config.RetrofitConfig
import com.prisavik.studio.data.model.remote.chat.VIPConfigData
import com.prisavik.studio.data.model.remote.ranking.HallListData
import com.prisavik.studio.data.model.remote.role.GuideHobbyTagV5Data
import com.prisavik.studio.data.model.remote.system.IntimacyConfigData

/**
 * 内容 Repository：亲密度配置、问候、引导页、名人堂、看视频领会员
 */
class ContentRepository : BaseRepository() {

    private val apiService by lazy { RetrofitConfig.createService(ContentApiService::class.java) }

    suspend fun getAiIntimacy(): IntimacyConfigData {
        val result = handleResult(requestIO { apiService.getAiIntimacy() })
        return checkResponse(result.code(), result.message(), result.body())
    }

    suspend fun greetingTrigger(): Boolean {
        val result = handleResult(requestIO { apiService.greetingTrigger() })
        return checkResponse(result.code(), result.message(), result.body())
    }

    suspend fun guideHobbyTagsByGender(gender: Int): List<GuideHobbyTagV5Data> {
        val result = handleResult(requestIO { apiService.guideHobbyTagsByGender(GuideHobbyTagsRequest(gender)) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    suspend fun guideSubmitV5(request: GuideSubmitV5Request): Boolean {
        val result = handleResult(requestIO { apiService.guideSubmitV5(request) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    suspend fun celebrityHall(pageNo: Int, pageSize: Int, gender: Int, aiName: String): HallListData {
        val request = CelebrityHallRequest(pageNo, pageSize, gender, aiName)
        val result = handleResult(requestIO { apiService.celebrityHall(request) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    suspend fun aiAdUnlockDetailAdd(aiAdConfigId: String, type: String, groupId: String, unlockType: String): Boolean {
        val request = AiAdUnlockDetailRequest(aiAdConfigId, type, groupId, unlockType)
        val result = handleResult(requestIO { apiService.aiAdUnlockDetailAdd(request) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    suspend fun aiVipGradeList(): VIPConfigData {
        val result = handleResult(requestIO { apiService.aiVipGradeList() })
        return checkResponse(result.code(), result.message(), result.body())
    }

    suspend fun aiVipAdd(memberType: String): Boolean {
        val result = handleResult(requestIO { apiService.aiVipAdd(AiVipAddRequest(memberType)) })
        return checkResponse(result.code(), result.message(), result.body())
    }
}
