/*
 * Loads one page of the user's coin flow from the user repository and publishes it to
 * coinFlowPageResult, with failures sent to the shared errorState.
 */
package com.prisavik.studio.viewmodel

import androidx.lifecycle.MutableLiveData
import com.prisavik.studio.common.base.BaseViewModel
import com.prisavik.studio.data.model.remote.coin.CoinFlowPageData
import com.prisavik.studio.data.repository.UserRepository

class CurrencyDetailsViewModel : BaseViewModel() {

    private val userRepository by lazy { UserRepository() }

    val coinFlowPageResult = MutableLiveData<CoinFlowPageData>()

    /**
     * Each call replaces the page held in the LiveData rather than appending to it, so callers
     * that page through results must keep earlier pages themselves. Null bizType and scene filters
     * are passed through unchanged.
     */
    fun coinFlowPage(
        pageNum: Int,
        pageSize: Int,
        bizType: String? = null,
        scene: String? = null
    ) {
        launchRequest(
            {
                coinFlowPageResult.value = userRepository.coinFlowPage(
                    pageNum,
                    pageSize,
                    bizType,
                    scene
                )
            },
            { message ->
                errorState.value = message
            }
        )
    }
}
