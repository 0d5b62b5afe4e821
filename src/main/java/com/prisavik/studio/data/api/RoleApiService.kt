/*
 * Retrofit calls for a role's profile page: character details, the private album and the exclusive
 * identity. The identity is read with a GET that places aiAdConfigId in the URL path and is saved
 * in one IdentitySaveRequest. Its background persona and role relation are unlocked separately
 * after reward ads. Both unlock calls send the same UnlockBgPersonaRequest body and return
 * IdentitySaveData, just as identityGet does.
 */
package com.prisavik.studio.data.api

import com.prisavik.studio.common.base.BaseResponse
import com.prisavik.studio.data.model.remote.chat.IdentitySaveData
import com.prisavik.studio.data.model.remote.role.AlbumListData
import com.prisavik.studio.data.model.remote.role.CharacterDetailData
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * 角色中心：资料、私密相册、专属身份
 */
interface RoleApiService {

    @POST("content/aiAdConfig/characterDetail")
    suspend fun characterDetail(@Body request: CharacterDetailRequest): Response<BaseResponse<CharacterDetailData>>

    @POST("content/privateAlbum/list")
    suspend fun privateAlbumList(@Body request: PrivateAlbumListRequest): Response<BaseResponse<List<AlbumListData>>>

    @POST("content/privateAlbum/unlock")
    suspend fun privateAlbumUnlock(@Body request: PrivateAlbumUnlockRequest): Response<BaseResponse<Boolean>>

    /**
     * aiAdConfigId is a String substituted into the path, unlike the Int aiId that the album
     * unlock sends in its body.
     */
    @GET("content/aiIdentity/{aiAdConfigId}")
    suspend fun identityGet(@Path("aiAdConfigId") aiAdConfigId: String): Response<BaseResponse<IdentitySaveData>>

    @POST("content/aiIdentity/save")
    suspend fun identitySave(@Body request: IdentitySaveRequest): Response<BaseResponse<Boolean>>

    /** 看完 1 次激励广告后解锁背景人设 */
    @POST("content/aiIdentity/unlockBgPersona")
    suspend fun identityUnlockBgPersona(@Body request: UnlockBgPersonaRequest): Response<BaseResponse<IdentitySaveData>>

    /** 看完配置次数（ROLE_RELATION）的激励广告后解锁人物关系 */
    @POST("content/aiIdentity/unlockRoleRelation")
    suspend fun identityUnlockRoleRelation(@Body request: UnlockBgPersonaRequest): Response<BaseResponse<IdentitySaveData>>
}
