/*
 * Exposes five cosmetic endpoints (catalog, inventory, equip, unequip and purchase) as suspend
 * functions. Each one builds a request object from its arguments, logs that object's string form
 * and sends it through the lazily created service. It then hands the response's status code,
 * message and body to checkResponse and returns what that gives back. The only state the methods
 * share is the service instance, so they can be called in any order.
 */
package com.prisavik.studio.data.repository

import com.prisavik.studio.common.base.BaseRepository
import com.prisavik.studio.common.utils.LogUtil
import com.prisavik.studio.data.api.AvatarFrameRequest
import com.prisavik.studio.data.api.CosmeticApiService
import com.prisavik.studio.data.api.CosmeticCatalogQueryRequest
import com.prisavik.studio.data.api.CosmeticEquipRequest
import com.prisavik.studio.data.api.CosmeticInventoryQueryRequest
import com.prisavik.studio.data.api.CosmeticPurchaseRequest
import com.prisavik.studio.data.api.CosmeticUnequipRequest
import com.prisavik.studio.data.api.config.RetrofitConfig
import com.prisavik.studio.data.model.remote.backpack.AvatarFrameData
import com.prisavik.studio.data.model.remote.backpack.AvatarFrameEquipData
import com.prisavik.studio.data.model.remote.backpack.AvatarFramePurchaseData
import com.prisavik.studio.data.model.remote.cosmetic.CosmeticAssetData
import com.prisavik.studio.data.model.remote.cosmetic.CosmeticCatalogData
import com.prisavik.studio.data.model.remote.cosmetic.CosmeticEquipData
import com.prisavik.studio.data.model.remote.cosmetic.CosmeticPurchaseData

class CosmeticRepository : BaseRepository() {
    /**
     * The service is built on first access, not at construction. Kotlin's default lazy delegate
     * synchronizes that first creation, so every call shares one instance.
     */
    private val apiService: CosmeticApiService by lazy {
        RetrofitConfig.createService(CosmeticApiService::class.java)
    }

    /**
     * Every filter defaults to null and is passed through unchanged, so a call with no arguments
     * sends a request with all four fields null.
     */
    suspend fun cosmeticCatalog(
        categoryCode: String? = null,
        gender: String? = null,
        scopeType: String? = null,
        aiId: Long? = null,
    ): CosmeticCatalogData {
        val requestBody = CosmeticCatalogQueryRequest(
            categoryCode = categoryCode,
            gender = gender,
            scopeType = scopeType,
            aiId = aiId,
        )
        // This is logged under the OkHttp client's tag so the request appears alongside the
        // network logs. It runs before the call, so the body is recorded even when the request
        // later fails.
        LogUtil.w("okhttp.OkHttpClient", "plainBody:${requestBody}")
        // The code, message and body are read only after handleResult returns, and checkResponse
        // alone decides the value this method returns.
        val response = handleResult(requestIO {
            apiService.cosmeticCatalog(requestBody)
        })
        return checkResponse(response.code(), response.message(), response.body())
    }

    suspend fun cosmeticInventory(categoryCode: String? = null): List<CosmeticAssetData> {
        val requestBody = CosmeticInventoryQueryRequest(
            categoryCode = categoryCode,
        )
        LogUtil.w("okhttp.OkHttpClient", "plainBody:${requestBody}")
        val response = handleResult(requestIO {
            apiService.cosmeticInventory(requestBody)
        })
        return checkResponse(response.code(), response.message(), response.body())
    }

    suspend fun cosmeticEquip(
        cosmeticCode: String,
        scopeType: String? = null,
        aiId: Long? = null,
    ): CosmeticEquipData {
        val requestBody = CosmeticEquipRequest(
            cosmeticCode = cosmeticCode,
            scopeType = scopeType,
            aiId = aiId,
        )
        LogUtil.w("okhttp.OkHttpClient", "plainBody:${requestBody}")
        val response = handleResult(requestIO {
            apiService.cosmeticEquip(requestBody)
        })
        return checkResponse(response.code(), response.message(), response.body())
    }

    /**
     * Equip names a cosmetic, but unequip names the slot to clear. Both return CosmeticEquipData.
     */
    suspend fun cosmeticUnequip(
        slotCode: String,
        scopeType: String? = null,
        aiId: Long? = null,
    ): CosmeticEquipData {
        val requestBody = CosmeticUnequipRequest(
            slotCode = slotCode,
            scopeType = scopeType,
            aiId = aiId,
        )
        LogUtil.w("okhttp.OkHttpClient", "plainBody:${requestBody}")
        val response = handleResult(requestIO {
            apiService.cosmeticUnequip(requestBody)
        })
        return checkResponse(response.code(), response.message(), response.body())
    }

    /**
     * The caller supplies requestId and it is sent as is. This method neither generates nor checks
     * it.
     */
    suspend fun cosmeticPurchase(
        cosmeticCode: String,
        requestId: String,
        aiId: Long? = null,
    ): CosmeticPurchaseData {
        val requestBody = CosmeticPurchaseRequest(
            cosmeticCode = cosmeticCode,
            requestId = requestId,
            aiId = aiId,
        )
        LogUtil.w("okhttp.OkHttpClient", "plainBody:${requestBody}")
        val response = handleResult(requestIO {
            apiService.cosmeticPurchase(requestBody)
        })
        return checkResponse(response.code(), response.message(), response.body())
    }

    /** 背包里的头像框，带 using / usable */
    suspend fun avatarFrameList(): List<AvatarFrameData> {
        val response = handleResult(requestIO { apiService.avatarFrameList() })
        return checkResponse(response.code(), response.message(), response.body())
    }

    suspend fun avatarFrameEquip(id: Long): AvatarFrameEquipData {
        val response = handleResult(requestIO { apiService.avatarFrameEquip(AvatarFrameRequest(id)) })
        return checkResponse(response.code(), response.message(), response.body())
    }

    suspend fun avatarFrameUnequip(): AvatarFrameEquipData {
        val response = handleResult(requestIO { apiService.avatarFrameUnequip() })
        return checkResponse(response.code(), response.message(), response.body())
    }

    suspend fun avatarFramePurchase(id: Long, requestId: String): AvatarFramePurchaseData {
        val response = handleResult(requestIO { apiService.avatarFramePurchase(AvatarFrameRequest(id, requestId)) })
        return checkResponse(response.code(), response.message(), response.body())
    }
}
