package com.prisavik.studio.data.api

import com.prisavik.studio.common.base.BaseResponse
import com.prisavik.studio.data.model.remote.activity.Day2BenefitClaimData
import com.prisavik.studio.data.model.remote.activity.NewUserDay2GiftEntryData
import com.prisavik.studio.data.model.remote.activity.LuckyWheelData
import com.prisavik.studio.data.model.remote.activity.LuckyWheelSpinData
import com.prisavik.studio.data.model.remote.activity.AdventureClaimData
import com.prisavik.studio.data.model.remote.activity.AdventureStatusData
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface ActivityApiService {

    /** 活动入口，按活动编码 */
    @POST("activity/entries")
    suspend fun activityEntries(): Response<BaseResponse<Map<String, NewUserDay2GiftEntryData>>>

    @POST("activity/newUserDay2/claim")
    suspend fun day2BenefitClaim(@Body request: Day2BenefitClaimRequest): Response<BaseResponse<Day2BenefitClaimData>>

    @POST("activity/luckyWheel/info")
    suspend fun luckyWheelInfo(): Response<BaseResponse<LuckyWheelData>>

    @POST("activity/luckyWheel/spin")
    suspend fun luckyWheelSpin(@Body request: LuckyWheelSpinRequest): Response<BaseResponse<LuckyWheelSpinData>>

    @POST("activity/adventure/status")
    suspend fun adventureStatus(): Response<BaseResponse<AdventureStatusData>>

    @POST("activity/adventure/start")
    suspend fun adventureStart(@Body request: AdventureStartRequest): Response<BaseResponse<AdventureStatusData>>

    @POST("activity/adventure/claim")
    suspend fun adventureClaim(@Body request: AdventureClaimRequest): Response<BaseResponse<AdventureClaimData>>
}
