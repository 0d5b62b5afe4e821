/*
 * Holds two POST calls: a paged AI scene list filtered by sceneType and gender, and a list of AI
 * details filtered by celebrity and an optional gender.
 */
package com.prisavik.studio.data.api

import com.prisavik.studio.common.base.BaseResponse
import com.prisavik.studio.data.model.remote.chat.AIDetailsData
import com.prisavik.studio.data.model.remote.scene.SceneListData
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface SceneApiService {

    @POST("content/aiScene/list")
    suspend fun aiSceneList(@Body request: SceneListRequest): Response<BaseResponse<SceneListData>>

    @POST("content/aiIntimacy/list")
    suspend fun intimacyList(@Body request: IntimacyListRequest): Response<BaseResponse<List<AIDetailsData>>>
}
