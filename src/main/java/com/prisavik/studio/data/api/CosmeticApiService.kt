package com.prisavik.studio.data.api

import com.prisavik.studio.common.base.BaseResponse
import com.prisavik.studio.data.model.remote.backpack.AvatarFrameData
import com.prisavik.studio.data.model.remote.backpack.AvatarFrameEquipData
import com.prisavik.studio.data.model.remote.backpack.AvatarFramePurchaseData
import com.prisavik.studio.data.model.remote.cosmetic.CosmeticAssetData
import com.prisavik.studio.data.model.remote.cosmetic.CosmeticCatalogData
import com.prisavik.studio.data.model.remote.cosmetic.CosmeticEquipData
import com.prisavik.studio.data.model.remote.cosmetic.CosmeticPurchaseData
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface CosmeticApiService {

    @POST("cosmetic/catalog")
    suspend fun cosmeticCatalog(@Body request: CosmeticCatalogQueryRequest): Response<BaseResponse<CosmeticCatalogData>>

    @POST("cosmetic/inventory")
    suspend fun cosmeticInventory(@Body request: CosmeticInventoryQueryRequest): Response<BaseResponse<List<CosmeticAssetData>>>

    @POST("cosmetic/equip")
    suspend fun cosmeticEquip(@Body request: CosmeticEquipRequest): Response<BaseResponse<CosmeticEquipData>>

    @POST("cosmetic/unequip")
    suspend fun cosmeticUnequip(@Body request: CosmeticUnequipRequest): Response<BaseResponse<CosmeticEquipData>>

    @POST("cosmetic/purchase")
    suspend fun cosmeticPurchase(@Body request: CosmeticPurchaseRequest): Response<BaseResponse<CosmeticPurchaseData>>

    @POST("v5/avatarFrame/list")
    suspend fun avatarFrameList(): Response<BaseResponse<List<AvatarFrameData>>>

    @POST("v5/avatarFrame/equip")
    suspend fun avatarFrameEquip(@Body request: AvatarFrameRequest): Response<BaseResponse<AvatarFrameEquipData>>

    @POST("v5/avatarFrame/unequip")
    suspend fun avatarFrameUnequip(): Response<BaseResponse<AvatarFrameEquipData>>

    @POST("v5/avatarFrame/purchase")
    suspend fun avatarFramePurchase(@Body request: AvatarFrameRequest): Response<BaseResponse<AvatarFramePurchaseData>>
}
