/*
 * Wraps SquareApiService for the square screens: the role popularity and guess-you-like lists, tag
 * options both flat and as a tree, multi-role scenes, stories and their announcement, and the
 * user's custom scene and custom roles. Every method follows one path. It builds the request
 * object if needed, runs the call in requestIO, passes it to handleResult, and returns what
 * checkResponse makes of the code, message and body. Some calls depend on others:
 * customCreatePermission tells whether customRoleUnlock must run before customRoleCreateV5, and
 * multiSceneCreatePermission tells whether a custom scene exists for multiSceneMyCustom to return.
 */
package com.prisavik.studio.data.repository

import com.prisavik.studio.common.base.BaseRepository
import com.prisavik.studio.data.api.CustomRoleCreateV5Request
import com.prisavik.studio.data.api.CustomRoleUpdateRequest
import com.prisavik.studio.data.api.HaremExpandRequest
import com.prisavik.studio.data.api.PlazaPopularityRequest
import com.prisavik.studio.data.api.PlazaTagOptionsRequest
import com.prisavik.studio.data.api.SquareApiService
import com.prisavik.studio.data.api.StoryListRequest
import com.prisavik.studio.data.api.V5UnlockOperationRequest
import com.prisavik.studio.data.api.config.RetrofitConfig
import com.prisavik.studio.data.model.remote.square.CustomCreatePermissionData
import com.prisavik.studio.data.model.remote.square.CustomRoleCreateData
import com.prisavik.studio.data.model.remote.square.CustomRoleDetailData
import com.prisavik.studio.data.model.remote.square.CustomRoleV5Data
import com.prisavik.studio.data.model.remote.square.MultiSceneCreatePermissionData
import com.prisavik.studio.data.model.remote.square.MultiSceneListData
import com.prisavik.studio.data.model.remote.square.MultiSceneMyCustomData
import com.prisavik.studio.data.model.remote.square.PlazaPopularityData
import com.prisavik.studio.data.model.remote.square.PlazaTagOptionsData
import com.prisavik.studio.data.model.remote.square.PlazaTagOptionsTreeData
import com.prisavik.studio.data.model.remote.square.StoryAnnouncementData
import com.prisavik.studio.data.model.remote.square.StoryListData

/**
 * 广场 Repository：人气、多人场景、剧情列表与标签，公告，自定义场景；自创角色的创建权限、解锁，创建、列表、详情、编辑、删除、清除记忆
 */
class SquareRepository : BaseRepository() {

    /**
     * Created lazily on the first call and shared by every method of this instance.
     */
    private val apiService by lazy { RetrofitConfig.createService(SquareApiService::class.java) }

    suspend fun plazaPopularity(request: PlazaPopularityRequest): List<PlazaPopularityData> {
        val result = handleResult(requestIO { apiService.plazaPopularity(request) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    /**
     * Takes no filters and returns the same PlazaPopularityData card type as plazaPopularity.
     */
    suspend fun plazaGuessYouLike(): List<PlazaPopularityData> {
        val result = handleResult(requestIO { apiService.plazaGuessYouLike() })
        return checkResponse(result.code(), result.message(), result.body())
    }

    /**
     * Sends tab inside a PlazaTagOptionsRequest, while plazaTagOptionsTree below passes the same
     * tab string straight to the service.
     */
    suspend fun plazaTagOptions(tab: String): List<PlazaTagOptionsData> {
        val result = handleResult(requestIO { apiService.plazaTagOptions(PlazaTagOptionsRequest(tab)) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    suspend fun plazaTagOptionsTree(tab: String): PlazaTagOptionsTreeData {
        val result = handleResult(requestIO { apiService.plazaTagOptionsTree(tab) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    /**
     * Reuses PlazaPopularityRequest, so one request type serves both the popularity list and the
     * scene list.
     */
    suspend fun multiSceneList(request: PlazaPopularityRequest): MultiSceneListData {
        val result = handleResult(requestIO { apiService.multiSceneList(request) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    suspend fun multiSceneCreatePermission(): MultiSceneCreatePermissionData {
        val result = handleResult(requestIO { apiService.multiSceneCreatePermission() })
        return checkResponse(result.code(), result.message(), result.body())
    }

    suspend fun multiSceneMyCustom(): MultiSceneMyCustomData {
        val result = handleResult(requestIO { apiService.multiSceneMyCustom() })
        return checkResponse(result.code(), result.message(), result.body())
    }

    /**
     * tagIds may be null and is wrapped in StoryListRequest as given; an empty list is not
     * substituted here.
     */
    suspend fun storyList(tagIds: List<Int>?): List<StoryListData> {
        val result = handleResult(requestIO { apiService.storyList(StoryListRequest(tagIds)) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    suspend fun storyAnnouncement(): StoryAnnouncementData {
        val result = handleResult(requestIO { apiService.storyAnnouncement() })
        return checkResponse(result.code(), result.message(), result.body())
    }

    suspend fun customCreatePermission(): CustomCreatePermissionData {
        val result = handleResult(requestIO { apiService.customCreatePermission() })
        return checkResponse(result.code(), result.message(), result.body())
    }

    /** groupId 为看完激励广告的广告组 id */
    suspend fun customRoleUnlock(groupId: String): Boolean {
        // Only groupId is named, so any other parameters of HaremExpandRequest keep their
        // defaults. The Boolean is whatever checkResponse yields from the body.
        val result = handleResult(requestIO { apiService.customRoleUnlock(HaremExpandRequest(groupId = groupId)) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    /**
     * The returned CustomRoleV5Data holds only the new role's id, which may be null.
     */
    suspend fun customRoleCreateV5(request: CustomRoleCreateV5Request): CustomRoleV5Data {
        val result = handleResult(requestIO { apiService.customRoleCreateV5(request) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    /**
     * Each CustomRoleCreateData carries a String id. That is the same form that customRoleDetail,
     * customRoleDelete and customRoleClearMemory take as roleId.
     */
    suspend fun customRoleList(): List<CustomRoleCreateData> {
        val result = handleResult(requestIO { apiService.customRoleList() })
        return checkResponse(result.code(), result.message(), result.body())
    }

    suspend fun customRoleDetail(roleId: String): CustomRoleDetailData {
        val result = handleResult(requestIO { apiService.customRoleDetail(roleId) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    /** operationId / resourceId 为编辑解锁的凭证 */
    suspend fun customRoleUpdate(request: CustomRoleUpdateRequest): CustomRoleCreateData {
        val result = handleResult(requestIO { apiService.customRoleUpdate(request) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    /**
     * operationId and resourceId go positionally into V5UnlockOperationRequest in that order; they
     * are the same pair an UnlockGrant holds. Swapping the arguments would send each value in the
     * other's place.
     */
    suspend fun customRoleDelete(roleId: String, operationId: String, resourceId: String): String {
        val result = handleResult(requestIO {
            apiService.customRoleDelete(roleId, V5UnlockOperationRequest(operationId, resourceId))
        })
        return checkResponse(result.code(), result.message(), result.body())
    }

    /**
     * Same call shape as customRoleDelete, with its own unlock pair; the String result is returned
     * as checkResponse gives it.
     */
    suspend fun customRoleClearMemory(roleId: String, operationId: String, resourceId: String): String {
        val result = handleResult(requestIO {
            apiService.customRoleClearMemory(roleId, V5UnlockOperationRequest(operationId, resourceId))
        })
        return checkResponse(result.code(), result.message(), result.body())
    }
}
