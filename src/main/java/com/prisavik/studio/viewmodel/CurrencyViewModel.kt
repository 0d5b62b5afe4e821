/*
 * Loads coin balance, coin packages, payment channels and gift-pack eligibility, each through
 * BaseViewModel's launchRequest with a request block and an error block. Every successful result
 * is written to its own LiveData for the screen to observe. Errors from the first three requests
 * go to the shared errorState, while eligibility errors are dropped.
 */
package com.prisavik.studio.viewmodel

import androidx.lifecycle.MutableLiveData

import com.prisavik.studio.common.base.BaseViewModel
import com.prisavik.studio.data.model.remote.coin.BuyGiftQualificationData
import com.prisavik.studio.data.model.remote.coin.CoinBalanceData
import com.prisavik.studio.data.model.remote.coin.V5CoinPackageData
import com.prisavik.studio.data.model.remote.member.PayEntranceMethodData
import com.prisavik.studio.data.repository.CoinRepository
import com.prisavik.studio.data.repository.ContentRepository
import com.prisavik.studio.data.repository.UserRepository

class CurrencyViewModel : BaseViewModel() {

    /**
     * Each repository is built only on its first use, so a screen that calls just one request
     * never creates the other two.
     */
    private val userRepository by lazy { UserRepository() }
    private val contentRepository by lazy { ContentRepository() }
    private val coinRepository by lazy { CoinRepository() }

    val coinBalanceResult = MutableLiveData<CoinBalanceData>()
    val coinPackageResult = MutableLiveData<List<V5CoinPackageData>>()
    val paymentMethodListResult = MutableLiveData<List<PayEntranceMethodData>>()
    val buyGiftQualificationResult = MutableLiveData<BuyGiftQualificationData>()

    /**
     * 查询币余额
     */
    fun coinBalance() {
        launchRequest(
            {
                val data = userRepository.coinBalance()
                // Assigning value updates active observers at once and, under LiveData's rules,
                // must happen on the main thread.
                coinBalanceResult.value = data
            },
            { errorMessage -> errorState.value = errorMessage }
        )
    }

    /**
     * 币套餐列表
     */
    fun coinPackages() {
        launchRequest(
            {
                val data = coinRepository.packages()
                coinPackageResult.value = data
            },
            { errorMessage -> errorState.value = errorMessage }
        )
    }

    /**
     * 充值/购买渠道列表
     */
    fun paymentMethodList() {
        launchRequest(
            {
                val data = contentRepository.paymentMethodList()
                paymentMethodListResult.value = data
            },
            { errorMessage -> errorState.value = errorMessage }
        )
    }

    /**
     * 查询是否有可购买的礼包
     */
    fun buyGiftQualification() {
        launchRequest(
            {
                val data = coinRepository.buyGiftQualification()
                buyGiftQualificationResult.value = data
            },
            { }
        )
    }
}
