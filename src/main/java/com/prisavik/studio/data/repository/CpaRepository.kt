/*
 * Wraps the referral service: its config, the task state, ad completion, screenshot submission,
 * reward claims, and the credential that lets an image file be uploaded. Except for upload, every
 * method builds its request, runs the call through requestIO and handleResult, and returns what
 * checkResponse yields from code, message and body. upload chains three steps in a fixed order: a
 * local size check, then a credential request for that file's content type and byte length, then
 * QiniuUploader's upload with that credential.
 */
package com.prisavik.studio.data.repository

import com.prisavik.studio.common.base.BaseRepository
import com.prisavik.studio.common.utils.QiniuUploader
import com.prisavik.studio.data.api.CpaApiService
import com.prisavik.studio.data.api.UploadCredentialRequest
import com.prisavik.studio.data.api.ReferralAdCompletionRequest
import com.prisavik.studio.data.api.ReferralClaimRequest
import com.prisavik.studio.data.api.ReferralSubmitRequest
import com.prisavik.studio.data.model.remote.cpa.ReferralClaimData
import com.prisavik.studio.data.model.remote.cpa.ReferralTaskStateData
import com.prisavik.studio.data.api.config.RetrofitConfig
import com.prisavik.studio.data.model.remote.cpa.ReferralAppConfigData
import com.prisavik.studio.data.model.remote.cpa.UploadCredentialData
import java.io.File

/**
 * 转介绍 Repository：转介绍配置、七牛上传凭证
 */
class CpaRepository : BaseRepository() {

    /**
     * Created by RetrofitConfig on first use through the lazy delegate and reused by every later
     * call on this repository.
     */
    private val apiService by lazy { RetrofitConfig.createService(CpaApiService::class.java) }

    suspend fun referralConfig(): ReferralAppConfigData {
        val result = handleResult(requestIO { apiService.referralConfig() })
        return checkResponse(result.code(), result.message(), result.body())
    }

    /** 为一个文件申请上传凭证，凭证只对这一类型、这一字节数有效 */
    suspend fun issueCredential(taskCode: String, contentType: String, fileSize: Long): UploadCredentialData {
        val request = UploadCredentialRequest(taskCode, contentType, fileSize)
        val result = handleResult(requestIO { apiService.issueCredential(request) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    /** 校验大小、为这个文件申请凭证（taskCode）并传到七牛，返回图片地址 */
    suspend fun upload(taskCode: String, file: File): String {
        // The size check runs before any network request. If it throws, no credential is ever
        // requested for the file.
        QiniuUploader.checkFileSize(file)
        // Content type and length are both read from the same file and sent to issueCredential.
        // That call is awaited first, so the upload starts only once a credential for this file
        // exists.
        return QiniuUploader.upload(file, issueCredential(taskCode, QiniuUploader.resolveContentType(file), file.length()))
    }

    suspend fun referralTaskState(): ReferralTaskStateData {
        val result = handleResult(requestIO { apiService.referralTaskState() })
        return checkResponse(result.code(), result.message(), result.body())
    }

    /**
     * transId is wrapped in ReferralAdCompletionRequest. The reply has the same type as
     * referralTaskState, so callers can refresh their task view from it directly.
     */
    suspend fun referralAdCompletion(transId: String): ReferralTaskStateData {
        val result = handleResult(requestIO { apiService.referralAdCompletion(ReferralAdCompletionRequest(transId)) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    /** 提交截图后任务进入审核 */
    suspend fun referralSubmit(taskCode: String, imageUrls: List<String>): ReferralTaskStateData {
        val result = handleResult(requestIO { apiService.referralSubmit(ReferralSubmitRequest(taskCode, imageUrls)) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    /**
     * The task is named only by taskCode, and the claim result comes back as ReferralClaimData
     * rather than as a task state.
     */
    suspend fun referralClaim(taskCode: String): ReferralClaimData {
        val result = handleResult(requestIO { apiService.referralClaim(ReferralClaimRequest(taskCode)) })
        return checkResponse(result.code(), result.message(), result.body())
    }
}
