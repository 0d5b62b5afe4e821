/*
 * Wraps the harem game endpoints in suspend calls, plus one text-to-speech call on the chat
 * service. Every method builds its request, runs the call through requestIO and handleResult, and
 * returns what checkResponse yields from code, message and body. HaremAiRequest is shared by
 * haremColdPalace, haremPillowTalk and haremBath. The first builds it from aiId alone and the
 * other two also pass operationId and resourceId. aiId is an Int in the harem calls and a String
 * in chatTts.
 */
package com.prisavik.studio.data.repository

import com.prisavik.studio.common.base.BaseRepository
import com.prisavik.studio.data.api.ChatApiService
import com.prisavik.studio.data.api.ChatTtsRequest
import com.prisavik.studio.data.api.HaremAiRequest
import com.prisavik.studio.data.api.HaremSleepUnlockRequest
import com.prisavik.studio.data.model.remote.harem.HaremDungeonConfigData
import com.prisavik.studio.data.model.remote.harem.HaremDungeonStatusData
import com.prisavik.studio.data.model.remote.chat.ChatTtsData
import com.prisavik.studio.data.model.remote.harem.HaremSleepListData
import com.prisavik.studio.data.model.remote.harem.HaremSleepUnlockData
import com.prisavik.studio.data.api.HaremApiService
import com.prisavik.studio.data.api.HaremCosmeticEquipRequest
import com.prisavik.studio.data.api.HaremCosmeticListRequest
import com.prisavik.studio.data.api.config.RetrofitConfig
import com.prisavik.studio.data.model.remote.harem.HaremBathData
import com.prisavik.studio.data.model.remote.harem.HaremCosmeticData
import com.prisavik.studio.data.model.remote.harem.HaremCosmeticEquipData
import com.prisavik.studio.data.model.remote.harem.HaremJoinData
import com.prisavik.studio.data.model.remote.harem.HaremOverviewData
import com.prisavik.studio.data.model.remote.harem.HaremPillowTalkData
import com.prisavik.studio.data.model.remote.harem.PhotoTogetherRoleData

/**
 * 后宫玩法数据
 */
class HaremRepository : BaseRepository() {

    /**
     * The harem service, built by RetrofitConfig on first access and then reused through the lazy
     * delegate.
     */
    private val apiService by lazy { RetrofitConfig.createService(HaremApiService::class.java) }
    /**
     * The chat service is used here only for chatTts. It is also created lazily, so it is never
     * built unless text-to-speech is requested.
     */
    private val chatService by lazy { RetrofitConfig.createService(ChatApiService::class.java) }

    suspend fun haremDungeonStatus(): HaremDungeonStatusData {
        val result = handleResult(requestIO { apiService.haremDungeonStatus() })
        return checkResponse(result.code(), result.message(), result.body())
    }

    suspend fun haremDungeonConfig(): HaremDungeonConfigData {
        val result = handleResult(requestIO { apiService.haremDungeonConfig() })
        return checkResponse(result.code(), result.message(), result.body())
    }

    suspend fun haremSleepList(): List<HaremSleepListData> {
        val result = handleResult(requestIO { apiService.haremSleepList() })
        return checkResponse(result.code(), result.message(), result.body())
    }

    /**
     * groupId and aiId are combined into HaremSleepUnlockRequest. aiId is an Int here, whereas
     * chatTts takes it as a String, so callers convert between the two.
     */
    suspend fun haremSleepUnlock(groupId: String, aiId: Int): HaremSleepUnlockData {
        val result = handleResult(requestIO { apiService.haremSleepUnlock(HaremSleepUnlockRequest(groupId, aiId)) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    /** 哄睡文本朗读 */
    suspend fun chatTts(aiId: String, content: String, msgId: String, type: String?): ChatTtsData {
        val result = handleResult(requestIO { chatService.chatTts(ChatTtsRequest(aiId, content, msgId, type)) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    suspend fun haremOverview(): HaremOverviewData {
        val result = handleResult(requestIO { apiService.haremOverview() })
        return checkResponse(result.code(), result.message(), result.body())
    }

    /**
     * HaremAiRequest is built from aiId alone, leaving operationId and resourceId unset, unlike
     * pillow talk and bath.
     */
    suspend fun haremColdPalace(aiId: Int): HaremJoinData {
        val result = handleResult(requestIO { apiService.haremColdPalace(HaremAiRequest(aiId)) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    /**
     * Both operationId and resourceId are nullable here and go into HaremAiRequest in the order
     * aiId, operationId, resourceId.
     */
    suspend fun haremPillowTalk(aiId: Int, operationId: String?, resourceId: String?): HaremPillowTalkData {
        val result = handleResult(requestIO { apiService.haremPillowTalk(HaremAiRequest(aiId, operationId, resourceId)) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    /**
     * The list is scoped by the role's aiId and a categoryCode, both sent inside
     * HaremCosmeticListRequest.
     */
    suspend fun haremCosmeticList(aiId: Int, categoryCode: String): List<HaremCosmeticData> {
        val result = handleResult(requestIO { apiService.haremCosmeticList(HaremCosmeticListRequest(aiId, categoryCode)) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    /**
     * Equipping is keyed by palaceId rather than aiId, so the caller needs the palace id, not the
     * role id passed to haremCosmeticList.
     */
    suspend fun haremCosmeticEquip(palaceId: Int, cosmeticCode: String): HaremCosmeticEquipData {
        val result = handleResult(requestIO { apiService.haremCosmeticEquip(HaremCosmeticEquipRequest(palaceId, cosmeticCode)) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    suspend fun photoTogetherRoles(): List<PhotoTogetherRoleData> {
        val result = handleResult(requestIO { apiService.photoTogetherRoles() })
        return checkResponse(result.code(), result.message(), result.body())
    }

    /**
     * The parameters are declared as resourceId then operationId, but the request is built as
     * (aiId, operationId, resourceId), the same order haremPillowTalk uses. Unlike pillow talk,
     * resourceId is required here.
     */
    suspend fun haremBath(aiId: Int, resourceId: String, operationId: String?): HaremBathData {
        val result = handleResult(requestIO { apiService.haremBath(HaremAiRequest(aiId, operationId, resourceId)) })
        return checkResponse(result.code(), result.message(), result.body())
    }
}
