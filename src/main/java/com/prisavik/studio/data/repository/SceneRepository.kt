/*
 * Fetches AI scene pages and intimacy lists from a remote API. Both methods follow the same path:
 * build a request, log it, pass the API call to requestIO, unwrap it with handleResult, then
 * return what checkResponse yields from its code, message and body. They share one service
 * instance.
 */
package com.prisavik.studio.data.repository

import com.prisavik.studio.common.base.BaseRepository
import com.prisavik.studio.common.base.BaseResponse
import com.prisavik.studio.common.utils.LogUtil
import com.prisavik.studio.data.api.IntimacyListRequest
import com.prisavik.studio.data.api.SceneApiService
import com.prisavik.studio.data.api.SceneListRequest
import com.prisavik.studio.data.api.config.RetrofitConfig
import com.prisavik.studio.data.model.remote.chat.AIDetailsData
import com.prisavik.studio.data.model.remote.scene.SceneListData
import retrofit2.Response

/**
 * 场景仓库层
 * 处理对SceneApiService的调用，校验响应后返回数据
 */
class SceneRepository : BaseRepository() {

    /**
     * Retrofit API服务实例（延迟初始化）
     */
    private val apiService: SceneApiService by lazy {
        // The service is created on first use by either method and reused afterwards.
        RetrofitConfig.createService(SceneApiService::class.java)
    }

    /**
     * AI场景分页列表
     * @return 校验后的SceneListData
     */
    suspend fun aiSceneList(
        current: Int, size: Int, sceneType: String, gender: Int
    ): SceneListData {
        val request = SceneListRequest(current, size, sceneType, gender)
        // Logs the request's string form at warning level under the OkHttp client tag.
        LogUtil.w("okhttp.OkHttpClient", "plainBody:${request}")
        val response = requestIO<Response<BaseResponse<SceneListData>>> { apiService.aiSceneList(request) }
        val baseResponse = handleResult(response)
        return checkResponse(baseResponse.code(), baseResponse.message(), baseResponse.body())
    }

    /**
     * AI亲密列表
     * @return 校验后的List<AIDetailsData>
     */
    suspend fun intimacyList(celebrity: String, gender: Int?): List<AIDetailsData> {
        val request = IntimacyListRequest(celebrity, gender)
        LogUtil.w("okhttp.OkHttpClient", "plainBody:${request}")
        // Gender may be null here, because the intimacy request accepts it as nullable.
        val response = requestIO<Response<BaseResponse<List<AIDetailsData>>>> { apiService.intimacyList(request) }
        val baseResponse = handleResult(response)
        // The caller receives the list only after checkResponse has examined the code and message.
        return checkResponse(baseResponse.code(), baseResponse.message(), baseResponse.body())
    }
}
