/*
 * Implements the v5 unlock protocol. unlockQuery names a business and its target under a fresh
 * requestId. unlockComplete then reports the chosen method and option along with the operationId
 * the query returned. cosmeticPurchase buys a cosmetic by code.
 */
package com.prisavik.studio.data.api

import com.prisavik.studio.common.base.BaseResponse
import com.prisavik.studio.data.model.remote.unlock.V5CosmeticPurchaseData
import com.prisavik.studio.data.model.remote.unlock.V5UnlockCompleteData
import com.prisavik.studio.data.model.remote.unlock.V5UnlockQueryData
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface UnlockApiService {

    @POST("v5/unlock/query")
    suspend fun unlockQuery(@Body request: V5UnlockQueryRequest): Response<BaseResponse<V5UnlockQueryData>>

    @POST("v5/cosmetic/purchase")
    suspend fun cosmeticPurchase(@Body request: V5CosmeticPurchaseRequest): Response<BaseResponse<V5CosmeticPurchaseData>>

    @POST("v5/unlock/complete")
    suspend fun unlockComplete(@Body request: V5UnlockCompleteRequest): Response<BaseResponse<V5UnlockCompleteData>>
}
