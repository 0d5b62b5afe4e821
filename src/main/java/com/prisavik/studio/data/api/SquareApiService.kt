/*
 * Declares the Retrofit endpoints for the square screens: plaza rankings and tag options,
 * multi-scene listing, creation and unlocks, story listing, entry and role selection, custom-role
 * create, update and delete, and TTS voice samples. Each method is a suspend call, so it must run
 * inside a coroutine. Retrofit turns each call into an HTTP request against the base URL it was
 * built with. Results arrive as Response<BaseResponse<T>>: a non-2xx status does not throw but
 * leaves body() null, so callers check isSuccessful before reading the BaseResponse envelope and
 * its payload. Network failures still throw.
 */
package com.prisavik.studio.data.api

import com.prisavik.studio.common.base.BaseResponse
import com.prisavik.studio.data.model.remote.square.CustomCreatePermissionData
import com.prisavik.studio.data.model.remote.square.CustomRoleCreateData
import com.prisavik.studio.data.model.remote.square.CustomRoleDetailData
import com.prisavik.studio.data.model.remote.square.CustomRoleV5Data
import com.prisavik.studio.data.model.remote.square.MultiSceneCreateData
import com.prisavik.studio.data.model.remote.square.MultiSceneCreatePermissionData
import com.prisavik.studio.data.model.remote.square.MultiSceneListData
import com.prisavik.studio.data.model.remote.square.MultiSceneMyCustomData
import com.prisavik.studio.data.model.remote.square.PlazaPopularityData
import com.prisavik.studio.data.model.remote.square.PlazaTagOptionsData
import com.prisavik.studio.data.model.remote.square.PlazaTagOptionsTreeData
import com.prisavik.studio.data.model.remote.square.StoryAnnouncementData
import com.prisavik.studio.data.model.remote.square.StoryChatRoomData
import com.prisavik.studio.data.model.remote.square.StoryDetailData
import com.prisavik.studio.data.model.remote.square.StoryEnterData
import com.prisavik.studio.data.model.remote.square.StoryListData
import com.prisavik.studio.data.model.remote.square.TtsSpeakerData
import com.prisavik.studio.data.model.remote.square.TtsSpeakerDemoData
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

interface SquareApiService {

    // ── 广场 ──────────────────────────────────────────

    @POST("content/plaza/popularity")
    @Streaming
    suspend fun plazaPopularity(@Body request: PlazaPopularityRequest): Response<BaseResponse<List<PlazaPopularityData>>>

    /**
     * Takes no arguments, so this POST carries no request body.
     */
    @POST("content/plaza/guessYouLike")
    @Streaming
    suspend fun plazaGuessYouLike(): Response<BaseResponse<List<PlazaPopularityData>>>

    /**
     * Returns a flat list of tag options, whereas the GET below returns a single tree object
     * chosen by tab.
     */
    @POST("content/plaza/tagOptions")
    @Streaming
    suspend fun plazaTagOptions(@Body request: PlazaTagOptionsRequest): Response<BaseResponse<List<PlazaTagOptionsData>>>

    /**
     * Unstreamed GET; tab is sent as the tab query parameter, which Retrofit URL-encodes.
     */
    @GET("content/plaza/tagOptionsTree")
    suspend fun plazaTagOptionsTree(@Query("tab") tab: String): Response<BaseResponse<PlazaTagOptionsTreeData>>

    // ── 多场景 ─────────────────────────────────────────

    @POST("content/multiScene/list")
    @Streaming
    suspend fun multiSceneList(@Body request: PlazaPopularityRequest): Response<BaseResponse<MultiSceneListData>>

    /**
     * Returns the same MultiSceneCreateData as v5MultiSceneCreate; the two calls differ only in
     * path and request type.
     */
    @POST("content/multiScene/create")
    @Streaming
    suspend fun multiSceneCreate(@Body request: MultiSceneCreateRequest): Response<BaseResponse<MultiSceneCreateData>>

    /**
     * This path starts directly with v5/, unlike v5StorySelectRoles, whose path starts with
     * v5/content/.
     */
    @POST("v5/multiScene/create")
    @Streaming
    suspend fun v5MultiSceneCreate(@Body request: V5MultiSceneCreateRequest): Response<BaseResponse<MultiSceneCreateData>>

    /**
     * Takes no arguments, and its result type is separate from the custom-role permission check's.
     */
    @POST("content/multiScene/createPermission")
    @Streaming
    suspend fun multiSceneCreatePermission(): Response<BaseResponse<MultiSceneCreatePermissionData>>

    /**
     * Returns one MultiSceneMyCustomData object rather than a list.
     */
    @POST("content/multiScene/myCustom")
    @Streaming
    suspend fun multiSceneMyCustom(): Response<BaseResponse<MultiSceneMyCustomData>>

    /**
     * Sends the same HaremExpandRequest body as customRoleUnlock, and the Boolean payload is its
     * only result.
     */
    @POST("content/multiScene/unlockCreate")
    @Streaming
    suspend fun multiSceneUnlockCreate(@Body request: HaremExpandRequest): Response<BaseResponse<Boolean>>

    /**
     * Posts to releaseEnterUnlock. The unlockEnter path is reached through multiSceneUnlockEnter,
     * which takes an UnlockBgPersonaRequest.
     */
    @POST("content/multiScene/releaseEnterUnlock")
    @Streaming
    suspend fun multiSceneReleaseEnterUnlock(@Body request: MultiSceneUnlockEnterRequest): Response<BaseResponse<Boolean>>

    @POST("content/multiScene/unlockEnter")
    @Streaming
    suspend fun multiSceneUnlockEnter(@Body request: UnlockBgPersonaRequest): Response<BaseResponse<Boolean>>

    // ── 剧情 ──────────────────────────────────────────

    @POST("content/story/list")
    @Streaming
    suspend fun storyList(@Body request: StoryListRequest): Response<BaseResponse<List<StoryListData>>>

    /**
     * storyDetail and storyEnter take the same StoryEnterRequest, so one storyId reaches both
     * endpoints; only the path and the result type differ.
     */
    @POST("content/story/detail")
    @Streaming
    suspend fun storyDetail(@Body request: StoryEnterRequest): Response<BaseResponse<StoryDetailData>>

    @POST("content/story/enter")
    @Streaming
    suspend fun storyEnter(@Body request: StoryEnterRequest): Response<BaseResponse<StoryEnterData>>

    /**
     * No request body, so the announcement is not keyed by any story.
     */
    @POST("content/story/announcement")
    @Streaming
    suspend fun storyAnnouncement(): Response<BaseResponse<StoryAnnouncementData>>

    /**
     * The v5 variant below takes a different request class and posts under v5/content/. Both
     * return only a Boolean.
     */
    @POST("content/story/selectRoles")
    @Streaming
    suspend fun storySelectRoles(@Body request: StorySelectRolesRequest): Response<BaseResponse<Boolean>>

    @POST("v5/content/story/selectRoles")
    @Streaming
    suspend fun v5StorySelectRoles(@Body request: V5StorySelectRolesRequest): Response<BaseResponse<Boolean>>

    /**
     * The request carries only a roomId, and the room comes back as StoryChatRoomData.
     */
    @POST("content/storyChat/room")
    @Streaming
    suspend fun storyChatRoom(@Body request: StoryChatRoomRequest): Response<BaseResponse<StoryChatRoomData>>

    // ── 自定义角色 ────────────────────────────────────

    @POST("content/customRole/create")
    @Streaming
    suspend fun customRoleCreate(@Body request: CustomRoleCreateRequest): Response<BaseResponse<CustomRoleCreateData>>

    /**
     * Lists roles as CustomRoleCreateData, the same shape customRoleCreate returns for a single
     * role.
     */
    @POST("content/customRole/list")
    @Streaming
    suspend fun customRoleList(): Response<BaseResponse<List<CustomRoleCreateData>>>

    @POST("content/customRole/createPermission")
    @Streaming
    suspend fun customCreatePermission(): Response<BaseResponse<CustomCreatePermissionData>>

    @POST("content/customRole/unlock")
    @Streaming
    suspend fun customRoleUnlock(@Body request: HaremExpandRequest): Response<BaseResponse<Boolean>>

    // ── TTS 音色 ──────────────────────────────────────────

    @POST("content/aiAdConfig/ttsSpeakers")
    suspend fun ttsSpeakers(@Body request: TtsSpeakerListRequest): Response<BaseResponse<List<TtsSpeakerData>>>

    @POST("content/aiAdConfig/ttsSpeaker/playDemo")
    suspend fun ttsSpeakerPlayDemo(@Body request: TtsSpeakerPlayDemoRequest): Response<BaseResponse<TtsSpeakerDemoData>>

    // ── 自定义角色 (v5 版本) ──────────────────────────────────
    @POST("content/customRole/createV5")
    @Streaming
    suspend fun customRoleCreateV5(
        @Body request: CustomRoleCreateV5Request
    ): Response<BaseResponse<CustomRoleV5Data>>

    /**
     * A GET with no parameters whose payload is a plain Boolean.
     */
    @GET("content/customRole/isFirstCreateV5")
    suspend fun customRoleIsFirstCreateV5(): Response<BaseResponse<Boolean>>

    @GET("content/customRole/detailV5/{roleId}")
    suspend fun customRoleDetail(
        @Path("roleId") roleId: String
    ): Response<BaseResponse<CustomRoleDetailData>>

    /**
     * The update returns CustomRoleCreateData while createV5 returns CustomRoleV5Data, so callers
     * map the two results separately.
     */
    @POST("content/customRole/updateV5")
    @Streaming
    suspend fun customRoleUpdate(
        @Body request: CustomRoleUpdateRequest
    ): Response<BaseResponse<CustomRoleCreateData>>

    /**
     * Identifies the role in the path yet still sends a V5UnlockOperationRequest body. The payload
     * is a String, not a Boolean.
     */
    @POST("content/customRole/deleteV5/{roleId}")
    @Streaming
    suspend fun customRoleDelete(
        @Path("roleId") roleId: String,
        @Body request: V5UnlockOperationRequest
    ): Response<BaseResponse<String>>

    /**
     * Same shape as customRoleDelete: roleId in the path, a V5UnlockOperationRequest body and a
     * String payload.
     */
    @POST("content/customRole/clearMemoryV5/{roleId}")
    @Streaming
    suspend fun customRoleClearMemory(
        @Path("roleId") roleId: String,
        @Body request: V5UnlockOperationRequest
    ): Response<BaseResponse<String>>

}
