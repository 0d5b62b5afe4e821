/*
 * Calls four seed endpoints through a Retrofit service and returns their typed bodies. Each method
 * wraps the service call in requestIO, passes that to handleResult, and hands the response's HTTP
 * code, message and body to checkResponse, whose return value is the method's result. Submission
 * and claim also log their request object before sending.
 */
package com.prisavik.studio.data.repository

import com.prisavik.studio.common.base.BaseRepository
import com.prisavik.studio.common.utils.LogUtil
import com.prisavik.studio.data.api.SeedApiService
import com.prisavik.studio.data.api.SeedClaimRequest
import com.prisavik.studio.data.api.SeedSubmissionRequest
import com.prisavik.studio.data.api.config.RetrofitConfig
import com.prisavik.studio.data.model.remote.seed.SeedClaimResultData
import com.prisavik.studio.data.model.remote.seed.SeedHomeData
import com.prisavik.studio.data.model.remote.seed.SeedMineData
import com.prisavik.studio.data.model.remote.seed.SeedSubmissionResultData

class SeedRepository : BaseRepository() {

    /**
     * Built on first use by any method, so constructing the repository creates no service, and
     * later calls reuse the same instance.
     */
    private val apiService: SeedApiService by lazy {
        RetrofitConfig.createService(SeedApiService::class.java)
    }

    suspend fun seedHome(): SeedHomeData {
        val response = handleResult(requestIO {
            apiService.seedHome()
        })
        return checkResponse(response.code(), response.message(), response.body())
    }

    suspend fun seedSubmissionMine(): SeedMineData {
        val response = handleResult(requestIO {
            apiService.seedSubmissionMine()
        })
        return checkResponse(response.code(), response.message(), response.body())
    }

    suspend fun seedSubmission(
        evidenceImageUrls: List<String>,
        shareContent: String,
        selectedTierCode: String
    ): SeedSubmissionResultData {
        val plain = SeedSubmissionRequest(evidenceImageUrls, shareContent, selectedTierCode)
        // Logs the request's string form at warning level under the OkHttp client tag, before the
        // call is made.
        LogUtil.w("okhttp.OkHttpClient", "plainBody:" + plain)
        val response = handleResult(requestIO {
            apiService.seedSubmission(plain)
        })
        return checkResponse(response.code(), response.message(), response.body())
    }

    suspend fun seedClaim(submissionId: Long): SeedClaimResultData {
        // The claim sends only the submission id, wrapped in a request object.
        val plain = SeedClaimRequest(submissionId)
        LogUtil.w("okhttp.OkHttpClient", "plainBody:" + plain)
        val response = handleResult(requestIO {
            apiService.seedClaim(plain)
        })
        return checkResponse(response.code(), response.message(), response.body())
    }
}
