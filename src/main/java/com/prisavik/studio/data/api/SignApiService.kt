/*
 * Retrofit calls for three features: the classroom (categories, a video list and one video's
 * detail), task progress reports, and inviting friends (friends, share panel, activity and tier
 * claims). taskReport sends only the seconds added since the previous report. The caller must
 * therefore track what it has already reported, or watch time is counted twice. Invite tiers are
 * claimed by a Long tierId, and the other invite calls take no body.
 */
package com.prisavik.studio.data.api

import com.prisavik.studio.common.base.BaseResponse
import com.prisavik.studio.data.model.remote.activity.ClassroomCategoryData
import com.prisavik.studio.data.model.remote.activity.ClassroomVideoData
import com.prisavik.studio.data.model.remote.activity.ClassroomVideoDetailData
import com.prisavik.studio.data.model.remote.activity.InviteFriendsData
import com.prisavik.studio.data.model.remote.activity.InviteActivityData
import com.prisavik.studio.data.model.remote.activity.InviteClaimTierData
import com.prisavik.studio.data.model.remote.activity.InviteSharePanelData
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

/** 课堂、任务上报、邀请好友 */
interface SignApiService {

    @POST("content/classroom/categoryList")
    suspend fun classroomCategoryList(): Response<BaseResponse<List<ClassroomCategoryData>>>

    @POST("content/classroom/videoList")
    suspend fun classroomVideoList(@Body request: ClassroomVideoListRequest): Response<BaseResponse<List<ClassroomVideoData>>>

    @POST("content/classroom/videoDetail")
    suspend fun classroomVideoDetail(@Body request: ClassroomVideoDetailRequest): Response<BaseResponse<ClassroomVideoDetailData>>

    @POST("sign/task/report")
    suspend fun taskReport(@Body request: TaskReportRequest): Response<BaseResponse<Boolean>>

    @POST("sign/invite/friends")
    suspend fun inviteFriends(): Response<BaseResponse<InviteFriendsData>>

    @POST("sign/invite/sharePanel")
    suspend fun inviteSharePanel(): Response<BaseResponse<InviteSharePanelData>>

    @POST("sign/invite/activity")
    suspend fun inviteActivity(): Response<BaseResponse<InviteActivityData>>

    @POST("sign/invite/claimTier")
    suspend fun inviteClaimTier(@Body request: InviteClaimTierRequest): Response<BaseResponse<InviteClaimTierData>>
}
