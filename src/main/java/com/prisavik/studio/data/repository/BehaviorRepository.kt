/*
 * Reports user behavior events and AI ad click and exposure statistics to a backend through a
 * Retrofit service. Each suspend method builds a request object from its arguments and logs it. It
 * then sends the request through the base class helpers requestIO and handleResult. Finally it
 * passes the HTTP code, message and body to checkResponse, whose return value becomes the method's
 * result. The methods share only the lazily created service and need no call order.
 */
package com.prisavik.studio.data.repository

import com.prisavik.studio.common.base.BaseRepository
import com.prisavik.studio.common.base.BaseResponse
import com.prisavik.studio.common.utils.LogUtil
import com.prisavik.studio.data.api.BehaviorAddRequest
import com.prisavik.studio.data.api.BehaviorApiService
import com.prisavik.studio.data.api.ClickStatRequest
import com.prisavik.studio.data.api.ExposureDetailRequest
import com.prisavik.studio.data.api.config.RetrofitConfig
import retrofit2.Response

class BehaviorRepository : BaseRepository() {

    /**
     * Built on the first request and then reused by all three methods; Kotlin's default lazy
     * synchronizes that first creation across threads.
     */
    private val apiService by lazy { RetrofitConfig.createService(BehaviorApiService::class.java) }

    suspend fun behaviorAdd(
        triggerPoint:String,
        behaviorModule: String,
        behaviorType: String,
        behaviorTarget: String,
        behaviorTargetType: String,
        contentName: String,
        contentDetail: String,
        referer: String,
        behaviorDetail: String,
    ): String {
        val plainBody = BehaviorAddRequest(
            triggerPoint="$triggerPoint",
            behaviorModule = "$behaviorModule",
            behaviorType = "$behaviorType",
            behaviorTarget = "$behaviorTarget",
            behaviorTargetType = "$behaviorTargetType",
            contentName = "$contentName",
            contentDetail = "$contentDetail",
            referer = "$referer",
            behaviorDetail = "$behaviorDetail",
        )
        // Logs the request's toString at warn level under the same tag name as OkHttp's client
        // logger.
        LogUtil.w("okhttp.OkHttpClient", "plainBody:${plainBody.toString()}")
        val response: Response<BaseResponse<String>> =
            handleResult(requestIO { apiService.behaviorAdd(plainBody) })
        // Whatever checkResponse yields for the BaseResponse<String> body is returned as this
        // method's String result.
        return checkResponse(response.code(), response.message(), response.body())
    }

    /**
     * Sends a ClickStatRequest built from the ad config id and click type, and returns the Boolean
     * that checkResponse yields.
     */
    suspend fun contentAiAdClickStatAdd(aiAdConfigId: String, type: String): Boolean {
        val plainBody = ClickStatRequest(
            aiAdConfigId = aiAdConfigId,
            type = type
        )
        LogUtil.w("okhttp.OkHttpClient", "plainBody:${plainBody.toString()}")
        val response: Response<BaseResponse<Boolean>> =
            handleResult(requestIO { apiService.contentAiAdClickStatAdd(plainBody) })
        return checkResponse(response.code(), response.message(), response.body())
    }

    /**
     * Follows the click method's flow but sends an ExposureDetailRequest carrying the exposure
     * type instead.
     */
    suspend fun contentAiAdExposureDetailAdd(aiAdConfigId: String, exposureType: String): Boolean {
        val plainBody = ExposureDetailRequest(
            aiAdConfigId = aiAdConfigId,
            exposureType = exposureType
        )
        LogUtil.w("okhttp.OkHttpClient", "plainBody:${plainBody.toString()}")
        val response: Response<BaseResponse<Boolean>> =
            handleResult(requestIO { apiService.contentAiAdExposureDetailAdd(plainBody) })
        return checkResponse(response.code(), response.message(), response.body())
    }
}
