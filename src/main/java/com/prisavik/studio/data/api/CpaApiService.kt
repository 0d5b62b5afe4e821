package com.prisavik.studio.data.api

import com.prisavik.studio.common.base.BaseResponse
import com.prisavik.studio.data.model.remote.cpa.ReferralAppConfigData
import com.prisavik.studio.data.model.remote.cpa.UploadCredentialData
import com.prisavik.studio.data.model.remote.cpa.ReferralClaimData
import com.prisavik.studio.data.model.remote.cpa.ReferralTaskStateData
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

/** 转介绍配置与上传凭证 */
interface CpaApiService {

    @POST("cpa/referral/config")
    suspend fun referralConfig(): Response<BaseResponse<ReferralAppConfigData>>

    @POST("cpa/upload/credential")
    suspend fun issueCredential(@Body request: UploadCredentialRequest): Response<BaseResponse<UploadCredentialData>>

    @POST("cpa/referral/taskState")
    suspend fun referralTaskState(): Response<BaseResponse<ReferralTaskStateData>>

    @POST("cpa/referral/adCompletion")
    suspend fun referralAdCompletion(@Body request: ReferralAdCompletionRequest): Response<BaseResponse<ReferralTaskStateData>>

    @POST("cpa/referral/submit")
    suspend fun referralSubmit(@Body request: ReferralSubmitRequest): Response<BaseResponse<ReferralTaskStateData>>

    @POST("cpa/referral/claim")
    suspend fun referralClaim(@Body request: ReferralClaimRequest): Response<BaseResponse<ReferralClaimData>>
}
