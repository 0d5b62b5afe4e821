package com.prisavik.studio.data.api

import com.prisavik.studio.common.base.BaseResponse
import com.prisavik.studio.data.model.remote.chat.VIPConfigData
import com.prisavik.studio.data.model.remote.ranking.HallListData
import com.prisavik.studio.data.model.remote.role.GuideHobbyTagV5Data
import com.prisavik.studio.data.model.remote.system.IntimacyConfigData
import com.prisavik.studio.data.model.remote.message.MessageListData
import com.prisavik.studio.data.model.remote.ranking.RankingResultData
import com.prisavik.studio.data.model.remote.user.RecordsPageData
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface ContentApiService {

    @POST("content/aiIntimacy/config")
    suspend fun getAiIntimacy(): Response<BaseResponse<IntimacyConfigData>>

    /** 触发角色问候消息 */
    @POST("content/greeting/trigger")
    suspend fun greetingTrigger(): Response<BaseResponse<Boolean>>

    @POST("content/guide/hobbyTags")
    suspend fun guideHobbyTagsByGender(@Body request: GuideHobbyTagsRequest): Response<BaseResponse<List<GuideHobbyTagV5Data>>>

    @POST("v5/guide/submit")
    suspend fun guideSubmitV5(@Body request: GuideSubmitV5Request): Response<BaseResponse<Boolean>>

    /** 名人堂 */
    @POST("content/celebrity/hall")
    suspend fun celebrityHall(@Body request: CelebrityHallRequest): Response<BaseResponse<HallListData>>

    /** 看视频领会员的各档 */
    @POST("content/aiVip/gradeList")
    suspend fun aiVipGradeList(): Response<BaseResponse<VIPConfigData>>

    /** 领取会员 */
    @POST("content/aiVip/add")
    suspend fun aiVipAdd(@Body request: AiVipAddRequest): Response<BaseResponse<Boolean>>

    /** 消息列表：最近聊过的角色，分页 */
    @POST("content/message/list")
    suspend fun messageList(@Body request: LastMessagePageRequest): Response<BaseResponse<MessageListData>>

    /** 某个角色的亲密度排行 */
    @POST("content/aiRanking/ranking")
    suspend fun ranking(@Body request: RankingRequest): Response<BaseResponse<RankingResultData>>

    /** 角色配置分页（排行榜卡片） */
    @POST("content/aiAdConfig/page")
    suspend fun contentAiAdConfigPage(@Body request: AiAdConfigPageRequest): Response<BaseResponse<RecordsPageData>>
}
