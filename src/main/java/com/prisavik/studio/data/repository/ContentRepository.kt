package com.prisavik.studio.data.repository

import com.prisavik.studio.common.base.BaseRepository
import com.prisavik.studio.data.api.AiAdConfigPageRequest
import com.prisavik.studio.data.api.ChatApiService
import com.prisavik.studio.data.api.ContentApiService
import com.prisavik.studio.data.api.GuideHobbyTagsRequest
import com.prisavik.studio.data.api.GuideSubmitV5Request
import com.prisavik.studio.data.api.IntimacyAddRequest
import com.prisavik.studio.data.api.LastMessagePageRequest
import com.prisavik.studio.data.api.RankingRequest
import com.prisavik.studio.data.api.config.RetrofitConfig
import com.prisavik.studio.data.model.remote.chat.AIDetailsData
import com.prisavik.studio.data.model.remote.chat.IntimacyAddData
import com.prisavik.studio.data.model.remote.message.MessageListData
import com.prisavik.studio.data.model.remote.ranking.RankingResultData
import com.prisavik.studio.data.model.remote.role.GuideHobbyTagV5Data
import com.prisavik.studio.data.model.remote.system.IntimacyConfigData
import com.prisavik.studio.data.model.remote.user.AiAdConfigPageData

/**
 * 内容 Repository：亲密度配置、问候、引导页、消息列表、亲密度与排行、角色配置
 */
class ContentRepository : BaseRepository() {

    private val apiService by lazy { RetrofitConfig.createService(ContentApiService::class.java) }
    private val chatApiService by lazy { RetrofitConfig.createService(ChatApiService::class.java) }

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

    suspend fun messageList(pageNo: Int, pageSize: Int): MessageListData {
        val result = handleResult(requestIO { apiService.messageList(LastMessagePageRequest(pageNo, pageSize)) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    suspend fun ranking(aiId: String, gender: Int?): RankingResultData {
        val result = handleResult(requestIO { apiService.ranking(RankingRequest(aiId, gender)) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    suspend fun contentAiAdConfigPage(current: Int, size: Int, gender: Int?, category: String?): AiAdConfigPageData {
        val request = AiAdConfigPageRequest(current, size, gender, category)
        val result = handleResult(requestIO { apiService.contentAiAdConfigPage(request) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    suspend fun getAiAdConfig(id: String): AIDetailsData {
        val result = handleResult(requestIO { chatApiService.getAiAdConfig(id) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    /** type：send_message、reward_video 或 online_duration */
    suspend fun aiIntimacyAdd(aiId: String, type: String): IntimacyAddData {
        val result = handleResult(requestIO { chatApiService.aiIntimacyAdd(IntimacyAddRequest(aiId, type)) })
        return checkResponse(result.code(), result.message(), result.body())
    }
}
