package com.prisavik.studio.data.api

import com.prisavik.studio.common.base.BaseResponse
import com.prisavik.studio.data.model.remote.harem.HaremBathData
import com.prisavik.studio.data.model.remote.harem.HaremCosmeticData
import com.prisavik.studio.data.model.remote.harem.HaremCosmeticEquipData
import com.prisavik.studio.data.model.remote.harem.HaremDungeonConfigData
import com.prisavik.studio.data.model.remote.harem.HaremDungeonStatusData
import com.prisavik.studio.data.model.remote.harem.HaremJoinData
import com.prisavik.studio.data.model.remote.harem.HaremOverviewData
import com.prisavik.studio.data.model.remote.harem.HaremPillowTalkData
import com.prisavik.studio.data.model.remote.harem.HaremSleepListData
import com.prisavik.studio.data.model.remote.harem.HaremSleepUnlockData
import com.prisavik.studio.data.model.remote.harem.PhotoTogetherRoleData
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * 后宫玩法接口
 */
interface HaremApiService {

    /** 后宫总览：宫位与宫殿 */
    @POST("v5/harem/overview")
    suspend fun haremOverview(): Response<BaseResponse<HaremOverviewData>>

    /** 打入冷宫 */
    @POST("v5/harem/coldPalace")
    suspend fun haremColdPalace(@Body request: HaremAiRequest): Response<BaseResponse<HaremJoinData>>

    /** 枕边话（需带解锁 operationId） */
    @POST("v5/harem/pillowTalk")
    suspend fun haremPillowTalk(@Body request: HaremAiRequest): Response<BaseResponse<HaremPillowTalkData>>

    /** 头饰 / 宫殿样式列表 */
    @POST("v5/harem/cosmetic/list")
    suspend fun haremCosmeticList(@Body request: HaremCosmeticListRequest): Response<BaseResponse<List<HaremCosmeticData>>>

    /** 装扮穿戴 */
    @POST("v5/harem/cosmetic/equip")
    suspend fun haremCosmeticEquip(@Body request: HaremCosmeticEquipRequest): Response<BaseResponse<HaremCosmeticEquipData>>

    /** 可合影角色 */
    @POST("v5/harem/photoTogether/roles")
    suspend fun photoTogetherRoles(): Response<BaseResponse<List<PhotoTogetherRoleData>>>

    /** 哄睡角色列表 */
    @POST("v5/harem/sleep/list")
    suspend fun haremSleepList(): Response<BaseResponse<List<HaremSleepListData>>>

    /** 哄睡解锁：返回哄睡内容 */
    @POST("v5/harem/sleep/unlock")
    suspend fun haremSleepUnlock(@Body request: HaremSleepUnlockRequest): Response<BaseResponse<HaremSleepUnlockData>>

    /** 限时副本状态 */
    @POST("v5/harem/dungeon/status")
    suspend fun haremDungeonStatus(): Response<BaseResponse<HaremDungeonStatusData>>

    /** 限时副本配置 */
    @POST("v5/harem/dungeon/config")
    suspend fun haremDungeonConfig(): Response<BaseResponse<HaremDungeonConfigData>>

    /** 共沐莲池 */
    @POST("v5/harem/bath")
    suspend fun haremBath(@Body request: HaremAiRequest): Response<BaseResponse<HaremBathData>>
}
