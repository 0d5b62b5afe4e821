/*
 * Loads coin packages and gift-purchase qualification from the coin API. Both calls follow the
 * same flow: requestIO, then handleResult, then checkResponse on the response's code, message and
 * body.
 */
package com.prisavik.studio.data.repository

import com.prisavik.studio.common.base.BaseRepository
import com.prisavik.studio.data.api.CoinApiService
import com.prisavik.studio.data.api.config.RetrofitConfig
import com.prisavik.studio.data.model.remote.coin.BuyGiftQualificationData
import com.prisavik.studio.data.model.remote.coin.V5CoinPackageData

class CoinRepository : BaseRepository() {
    /**
     * Built lazily, on the first request.
     */
    private val coinService by lazy { RetrofitConfig.createService(CoinApiService::class.java) }

    suspend fun packages(): List<V5CoinPackageData> {
        val r = handleResult(requestIO { coinService.packages() })
        return checkResponse(r.code(), r.message(), r.body())
    }

    suspend fun buyGiftQualification(): BuyGiftQualificationData {
        val r = handleResult(requestIO { coinService.buyGiftQualification() })
        return checkResponse(r.code(), r.message(), r.body())
    }
}
