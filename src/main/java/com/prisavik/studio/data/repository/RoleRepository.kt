/*
 * Wraps the role endpoints for profile details, the private album and its unlocks, and the
 * per-role exclusive identity. Every method runs its service call through requestIO and
 * handleResult and returns what checkResponse yields from code, message and body. The service is
 * created lazily on first use. identityGet passes its id straight to the service, while the other
 * methods wrap their arguments in request objects.
 */
package com.prisavik.studio.data.repository

import com.prisavik.studio.common.base.BaseRepository
import com.prisavik.studio.data.api.CharacterDetailRequest
import com.prisavik.studio.data.api.IdentitySaveRequest
import com.prisavik.studio.data.api.PrivateAlbumListRequest
import com.prisavik.studio.data.api.PrivateAlbumUnlockRequest
import com.prisavik.studio.data.api.RoleApiService
import com.prisavik.studio.data.api.UnlockBgPersonaRequest
import com.prisavik.studio.data.api.config.RetrofitConfig
import com.prisavik.studio.data.model.remote.chat.IdentitySaveData
import com.prisavik.studio.data.model.remote.role.AlbumListData
import com.prisavik.studio.data.model.remote.role.CharacterDetailData

/**
 * 角色中心 Repository：资料、私密相册、专属身份
 */
class RoleRepository : BaseRepository() {

    /**
     * Built by RetrofitConfig the first time any role method runs, then reused.
     */
    private val apiService by lazy { RetrofitConfig.createService(RoleApiService::class.java) }

    suspend fun characterDetail(aiId: Int): CharacterDetailData {
        val result = handleResult(requestIO { apiService.characterDetail(CharacterDetailRequest(aiId)) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    /**
     * aiId is a String here, although characterDetail and privateAlbumUnlock take it as an Int.
     */
    suspend fun privateAlbumList(aiId: String): List<AlbumListData> {
        val result = handleResult(requestIO { apiService.privateAlbumList(PrivateAlbumListRequest(aiId)) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    /**
     * albumId may be null and is forwarded in PrivateAlbumUnlockRequest as is, with the required
     * operationId.
     */
    suspend fun privateAlbumUnlock(aiId: Int, albumId: Int?, operationId: String): Boolean {
        val result = handleResult(requestIO {
            apiService.privateAlbumUnlock(PrivateAlbumUnlockRequest(aiId, albumId, operationId))
        })
        return checkResponse(result.code(), result.message(), result.body())
    }

    /**
     * The id goes to the service as a bare String, not inside a request object as in the other
     * methods here.
     */
    suspend fun identityGet(aiAdConfigId: String): IdentitySaveData {
        val result = handleResult(requestIO { apiService.identityGet(aiAdConfigId) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    /**
     * All four identity fields are required Strings and are sent together, so a save replaces them
     * as one request.
     */
    suspend fun identitySave(aiAdConfigId: String, exclusiveName: String, bgPersona: String, roleRelation: String): Boolean {
        val result = handleResult(requestIO {
            apiService.identitySave(IdentitySaveRequest(aiAdConfigId, exclusiveName, bgPersona, roleRelation))
        })
        return checkResponse(result.code(), result.message(), result.body())
    }

    suspend fun identityUnlockBgPersona(aiAdConfigId: String, groupId: String): IdentitySaveData {
        val result = handleResult(requestIO {
            apiService.identityUnlockBgPersona(UnlockBgPersonaRequest(aiAdConfigId, groupId))
        })
        return checkResponse(result.code(), result.message(), result.body())
    }

    /**
     * This reuses UnlockBgPersonaRequest, the same body as identityUnlockBgPersona. Only the
     * service method called differs.
     */
    suspend fun identityUnlockRoleRelation(aiAdConfigId: String, groupId: String): IdentitySaveData {
        val result = handleResult(requestIO {
            apiService.identityUnlockRoleRelation(UnlockBgPersonaRequest(aiAdConfigId, groupId))
        })
        return checkResponse(result.code(), result.message(), result.body())
    }
}
