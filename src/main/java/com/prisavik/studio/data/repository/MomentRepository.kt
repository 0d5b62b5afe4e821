/*
 * Wraps the moments endpoints: publishing, the feed, likes, comments, image and post unlocks,
 * invitations, and the roles listed by singleUnlockedRoles. Every method builds its request, runs
 * the call through requestIO and handleResult, and returns what checkResponse yields from code,
 * message and body. The service is created lazily on first use and shared by all methods, and none
 * of them keeps state between calls. Post ids are Longs throughout. aiId is a Long in the
 * invitation calls but a String in momentsGet and momentsUnlock.
 */
package com.prisavik.studio.data.repository

import com.prisavik.studio.common.base.BaseRepository
import com.prisavik.studio.data.api.AiIdRequest
import com.prisavik.studio.data.api.MomentApiService
import com.prisavik.studio.data.api.MomentsUnlockRequest
import com.prisavik.studio.data.api.MomentCommentRequest
import com.prisavik.studio.data.api.MomentInvitationStatusRequest
import com.prisavik.studio.data.api.MomentInviteRequest
import com.prisavik.studio.data.api.MomentLikeRequest
import com.prisavik.studio.data.api.MomentUnlockImageRequest
import com.prisavik.studio.data.api.MomentsFeedRequest
import com.prisavik.studio.data.api.MomentPublishRequest
import com.prisavik.studio.data.api.config.RetrofitConfig
import com.prisavik.studio.data.model.remote.chat.AIDetailsData
import com.prisavik.studio.data.model.remote.message.MomentPageData
import com.prisavik.studio.data.model.remote.message.MomentsStatusData

/**
 * 朋友圈 Repository
 */
class MomentRepository : BaseRepository() {

    /**
     * Built by RetrofitConfig on first access and reused by every method through the lazy
     * delegate.
     */
    private val apiService by lazy { RetrofitConfig.createService(MomentApiService::class.java) }

    /** 返回是否为第一条动态 */
    suspend fun publishMoment(content: String, imageUrl: String?, operationId: String, resourceId: String): Boolean {
        val result = handleResult(requestIO {
            apiService.publishMoment(MomentPublishRequest(content, imageUrl, operationId, resourceId))
        })
        return checkResponse(result.code(), result.message(), result.body())
    }

    suspend fun momentsFeed(page: Int, size: Int): MomentPageData {
        val result = handleResult(requestIO { apiService.momentsFeed(MomentsFeedRequest(page, size)) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    /**
     * The wanted state is sent as liked, so the caller chooses like or unlike and nothing here
     * reads the current state first.
     */
    suspend fun setMomentLike(postId: Long, liked: Boolean): Boolean {
        val result = handleResult(requestIO { apiService.setMomentLike(MomentLikeRequest(postId, liked)) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    /**
     * parentId may be null and is passed into MomentCommentRequest unchanged alongside the
     * required operationId and resourceId.
     */
    suspend fun commentMoment(postId: Long, content: String, operationId: String, resourceId: String, parentId: Long?): Boolean {
        val result = handleResult(requestIO {
            apiService.commentMoment(MomentCommentRequest(postId, content, operationId, resourceId, parentId))
        })
        return checkResponse(result.code(), result.message(), result.body())
    }

    /**
     * Here operationId is nullable while resourceId is required, unlike commentMoment, where both
     * are required.
     */
    suspend fun momentsUnlockImage(postId: Long, operationId: String?, resourceId: String): Boolean {
        val result = handleResult(requestIO {
            apiService.momentsUnlockImage(MomentUnlockImageRequest(postId, operationId, resourceId))
        })
        return checkResponse(result.code(), result.message(), result.body())
    }

    suspend fun singleUnlockedRoles(): List<AIDetailsData> {
        val result = handleResult(requestIO { apiService.singleUnlockedRoles() })
        return checkResponse(result.code(), result.message(), result.body())
    }

    /**
     * The aiId is a Long here, while momentsGet and momentsUnlock take it as a String.
     */
    suspend fun momentInvitationStatus(aiId: Long): Boolean {
        val result = handleResult(requestIO { apiService.momentInvitationStatus(MomentInvitationStatusRequest(aiId)) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    /**
     * groupId is optional and is sent as null when absent. operationId and resourceId are
     * required.
     */
    suspend fun inviteMoment(aiId: Long, operationId: String, resourceId: String, groupId: String?): Boolean {
        val result = handleResult(requestIO {
            apiService.inviteMoment(MomentInviteRequest(aiId, operationId, resourceId, groupId))
        })
        return checkResponse(result.code(), result.message(), result.body())
    }

    suspend fun momentsGet(aiId: String): MomentsStatusData {
        val result = handleResult(requestIO { apiService.momentsGet(AiIdRequest(aiId)) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    /**
     * aiId and groupId are both Strings here and go into MomentsUnlockRequest together.
     */
    suspend fun momentsUnlock(aiId: String, groupId: String): Boolean {
        val result = handleResult(requestIO { apiService.momentsUnlock(MomentsUnlockRequest(aiId, groupId)) })
        return checkResponse(result.code(), result.message(), result.body())
    }
}
