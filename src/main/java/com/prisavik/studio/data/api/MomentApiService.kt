/*
 * Retrofit calls for the moments feed: publishing, paging, liking, commenting, revealing blurred
 * images, and inviting an AI or unlocking its moments. The paid writes (publish, comment, image
 * unlock, invite) carry an operationId and resourceId grant in their bodies, so the unlock step
 * has to run before them. Id types differ between bodies: post ids are Long, the invitation bodies
 * use a Long aiId, and MomentsUnlockRequest takes aiId as a String.
 */
package com.prisavik.studio.data.api

import com.prisavik.studio.common.base.BaseResponse
import com.prisavik.studio.data.model.remote.chat.AIDetailsData
import com.prisavik.studio.data.model.remote.message.MomentPageData
import com.prisavik.studio.data.model.remote.message.MomentsStatusData
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * 朋友圈
 */
interface MomentApiService {

    /** 发布动态，返回是否为用户的第一条动态 */
    @POST("content/moments/publish")
    suspend fun publishMoment(@Body request: MomentPublishRequest): Response<BaseResponse<Boolean>>

    @POST("content/moments/feed")
    suspend fun momentsFeed(@Body request: MomentsFeedRequest): Response<BaseResponse<MomentPageData>>

    @POST("content/moments/like")
    suspend fun setMomentLike(@Body request: MomentLikeRequest): Response<BaseResponse<Boolean>>

    @POST("content/moments/comment")
    suspend fun commentMoment(@Body request: MomentCommentRequest): Response<BaseResponse<Boolean>>

    @POST("content/moments/unlockImage")
    suspend fun momentsUnlockImage(@Body request: MomentUnlockImageRequest): Response<BaseResponse<Boolean>>

    /** 已解锁聊天、可邀请入驻的角色 */
    @POST("content/moments/singleUnlockedRoles")
    suspend fun singleUnlockedRoles(): Response<BaseResponse<List<AIDetailsData>>>

    /** 是否已入驻 */
    @POST("content/moments/invitationStatus")
    suspend fun momentInvitationStatus(@Body request: MomentInvitationStatusRequest): Response<BaseResponse<Boolean>>

    @POST("content/moments/invite")
    suspend fun inviteMoment(@Body request: MomentInviteRequest): Response<BaseResponse<Boolean>>

    /** 某个 AI 的朋友圈状态 */
    @POST("content/moments/status")
    suspend fun momentsGet(@Body request: AiIdRequest): Response<BaseResponse<MomentsStatusData>>

    /**
     * Unlocks with the ad groupId alone, unlike inviteMoment, which needs an operationId and
     * resourceId pair.
     */
    @POST("content/moments/unlock")
    suspend fun momentsUnlock(@Body request: MomentsUnlockRequest): Response<BaseResponse<Boolean>>
}
