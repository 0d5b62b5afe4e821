/*
 * Wraps three unlock-related remote calls in suspend functions. Each one builds a request object
 * from its arguments, sends it through a shared service and returns the typed payload. Every
 * method follows the same three steps from BaseRepository: requestIO runs the service call,
 * handleResult turns its result into a response, and checkResponse takes that response's code,
 * message and body to produce the return value. The methods share no state besides the service,
 * and nothing here ties them to a call order.
 */
package com.prisavik.studio.data.repository

import com.prisavik.studio.common.base.BaseRepository
import com.prisavik.studio.data.api.UnlockApiService
import com.prisavik.studio.data.api.V5CosmeticPurchaseRequest
import com.prisavik.studio.data.api.V5UnlockCompleteRequest
import com.prisavik.studio.data.api.V5UnlockQueryRequest
import com.prisavik.studio.data.api.config.RetrofitConfig
import com.prisavik.studio.data.model.remote.unlock.V5CosmeticPurchaseData
import com.prisavik.studio.data.model.remote.unlock.V5UnlockCompleteData
import com.prisavik.studio.data.model.remote.unlock.V5UnlockQueryData

class UnlockRepository : BaseRepository() {

    /**
     * The service is created the first time any method runs and is then reused for the lifetime of
     * this repository instance.
     */
    private val unlockService by lazy { RetrofitConfig.createService(UnlockApiService::class.java) }

    /**
     * 解锁查询。
     */
    suspend fun unlockQuery(
        requestId: String,
        businessCode: String,
        aiId: Long? = null,
        resourceId: String? = null
    ): V5UnlockQueryData {
        // aiId and resourceId default to null, so a caller that leaves them out sends them as null
        // in the request.
        val request = V5UnlockQueryRequest(
            requestId = requestId,
            businessCode = businessCode,
            aiId = aiId,
            resourceId = resourceId
        )
        val result = requestIO { unlockService.unlockQuery(request) }
        val response = handleResult(result)
        // The status code and message are passed along with the body, so checkResponse judges the
        // whole response and not just the payload.
        return checkResponse(response.code(), response.message(), response.body())
    }

    /**
     * 化妆品购买。
     */
    suspend fun cosmeticPurchase(
        cosmeticCode: String,
        requestId: String,
        aiId: Long? = null
    ): V5CosmeticPurchaseData {
        val request = V5CosmeticPurchaseRequest(
            cosmeticCode = cosmeticCode,
            requestId = requestId,
            aiId = aiId
        )
        val result = requestIO { unlockService.cosmeticPurchase(request) }
        val response = handleResult(result)
        return checkResponse(response.code(), response.message(), response.body())
    }

    /**
     * 解锁完成上报。
     */
    suspend fun unlockComplete(
        requestId: String,
        operationId: String,
        businessCode: String,
        aiId: Long? = null,
        resourceId: String? = null,
        methodCode: String,
        optionCode: String,
        groupId: String? = null
    ): V5UnlockCompleteData {
        // Only operationId, methodCode and optionCode are added to the query's fields; groupId
        // defaults to null like aiId and resourceId.
        val request = V5UnlockCompleteRequest(
            requestId = requestId,
            operationId = operationId,
            businessCode = businessCode,
            aiId = aiId,
            resourceId = resourceId,
            methodCode = methodCode,
            optionCode = optionCode,
            groupId = groupId
        )
        val result = requestIO { unlockService.unlockComplete(request) }
        val response = handleResult(result)
        return checkResponse(response.code(), response.message(), response.body())
    }
}
