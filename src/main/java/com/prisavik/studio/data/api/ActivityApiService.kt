package com.prisavik.studio.data.api

import com.prisavik.studio.common.base.BaseResponse
import com.prisavik.studio.data.model.remote.activity.Day2BenefitClaimData
import com.prisavik.studio.data.model.remote.activity.NewUserDay2GiftEntryData
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface ActivityApiService {

    /** 活动入口，按活动编码 */
    @POST("activity/entries")
    suspend fun activityEntries(): Response<BaseResponse<Map<String, NewUserDay2GiftEntryData>>>

    @POST("activity/newUserDay2/claim")
    suspend fun day2BenefitClaim(@Body request: Day2BenefitClaimRequest): Response<BaseResponse<Day2BenefitClaimData>>
}
