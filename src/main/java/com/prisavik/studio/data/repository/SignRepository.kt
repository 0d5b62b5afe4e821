/*
 * Fetches classroom categories, video lists and video details, reports task progress, and loads
 * and claims the invite-friends data, all through SignApiService. Each method wraps its arguments
 * in the matching request object where there is one. It then runs the call through requestIO and
 * handleResult and returns what checkResponse makes of the result's code, message and body. The
 * methods share only the lazily built service and need no particular order among themselves.
 */
package com.prisavik.studio.data.repository

import com.prisavik.studio.common.base.BaseRepository
import com.prisavik.studio.data.api.ClassroomVideoDetailRequest
import com.prisavik.studio.data.api.ClassroomVideoListRequest
import com.prisavik.studio.data.api.SignApiService
import com.prisavik.studio.data.api.TaskReportRequest
import com.prisavik.studio.data.api.InviteClaimTierRequest
import com.prisavik.studio.data.model.remote.activity.InviteActivityData
import com.prisavik.studio.data.model.remote.activity.InviteClaimTierData
import com.prisavik.studio.data.model.remote.activity.InviteSharePanelData
import com.prisavik.studio.data.api.config.RetrofitConfig
import com.prisavik.studio.data.model.remote.activity.ClassroomCategoryData
import com.prisavik.studio.data.model.remote.activity.ClassroomVideoData
import com.prisavik.studio.data.model.remote.activity.ClassroomVideoDetailData
import com.prisavik.studio.data.model.remote.activity.InviteFriendsData

/**
 * 课堂、任务上报、邀请好友 Repository
 */
class SignRepository : BaseRepository() {

    /**
     * Kotlin's lazy creates the service once, on the first call. Its default synchronized mode
     * means concurrent first calls do not build two services.
     */
    private val apiService by lazy { RetrofitConfig.createService(SignApiService::class.java) }

    suspend fun classroomCategoryList(): List<ClassroomCategoryData> {
        val result = handleResult(requestIO { apiService.classroomCategoryList() })
        return checkResponse(result.code(), result.message(), result.body())
    }

    /**
     * categoryId may be null and goes into ClassroomVideoListRequest unchanged, so no default
     * category is chosen here.
     */
    suspend fun classroomVideoList(categoryId: Long?): List<ClassroomVideoData> {
        val result = handleResult(requestIO { apiService.classroomVideoList(ClassroomVideoListRequest(categoryId)) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    suspend fun classroomVideoDetail(id: Long): ClassroomVideoDetailData {
        val result = handleResult(requestIO { apiService.classroomVideoDetail(ClassroomVideoDetailRequest(id)) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    /**
     * taskType and watchSecondsDelta are sent in TaskReportRequest exactly as given, with no range
     * check on the delta. The Boolean is whatever checkResponse yields from the body.
     */
    suspend fun taskReport(taskType: String, watchSecondsDelta: Int): Boolean {
        val result = handleResult(requestIO { apiService.taskReport(TaskReportRequest(taskType, watchSecondsDelta)) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    suspend fun inviteFriends(): InviteFriendsData {
        val result = handleResult(requestIO { apiService.inviteFriends() })
        return checkResponse(result.code(), result.message(), result.body())
    }

    suspend fun inviteSharePanel(): InviteSharePanelData {
        val result = handleResult(requestIO { apiService.inviteSharePanel() })
        return checkResponse(result.code(), result.message(), result.body())
    }

    suspend fun inviteActivity(): InviteActivityData {
        val result = handleResult(requestIO { apiService.inviteActivity() })
        return checkResponse(result.code(), result.message(), result.body())
    }

    /**
     * This is the only invite method that sends an argument; the three invite reads before it take
     * none.
     */
    suspend fun inviteClaimTier(tierId: Long): InviteClaimTierData {
        val result = handleResult(requestIO { apiService.inviteClaimTier(InviteClaimTierRequest(tierId)) })
        return checkResponse(result.code(), result.message(), result.body())
    }
}
