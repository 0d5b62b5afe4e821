/*
 * Retrofit calls for the seeding plan. A user loads the home data and their own submissions, then
 * submits uploaded screenshot URLs with share text and a tier code. A reward is later claimed by
 * the Long submission id. Only the submit and claim calls carry a body.
 */
package com.prisavik.studio.data.api

import com.prisavik.studio.common.base.BaseResponse
import com.prisavik.studio.data.model.remote.seed.SeedClaimResultData
import com.prisavik.studio.data.model.remote.seed.SeedHomeData
import com.prisavik.studio.data.model.remote.seed.SeedMineData
import com.prisavik.studio.data.model.remote.seed.SeedSubmissionResultData
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

/** 播种计划 */
interface SeedApiService {

    @POST("seed/home")
    suspend fun seedHome(): Response<BaseResponse<SeedHomeData>>

    @POST("seed/submission/mine")
    suspend fun seedSubmissionMine(): Response<BaseResponse<SeedMineData>>

    @POST("seed/submission")
    suspend fun seedSubmission(@Body request: SeedSubmissionRequest): Response<BaseResponse<SeedSubmissionResultData>>

    @POST("seed/claim")
    suspend fun seedClaim(@Body request: SeedClaimRequest): Response<BaseResponse<SeedClaimResultData>>
}
