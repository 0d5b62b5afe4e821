package com.prisavik.studio.data.api

import com.prisavik.studio.common.base.BaseResponse
import com.prisavik.studio.data.model.remote.coin.BuyGiftQualificationData
import com.prisavik.studio.data.model.remote.coin.V5CoinPackageData
import retrofit2.Response
import retrofit2.http.POST

interface CoinApiService {

    /** 心动币充值包列表 */
    @POST("v5/coin/packages")
    suspend fun packages(): Response<BaseResponse<List<V5CoinPackageData>>>

    @POST("v5/coin/buyGiftQualification")
    suspend fun buyGiftQualification(): Response<BaseResponse<BuyGiftQualificationData>>
}
