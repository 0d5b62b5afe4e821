/*
 * Backs the checkout flow: it fetches payment methods, creates an order for a chosen price, asks
 * whether an order is paid, and checks or closes a retention offer. Each call runs one repository
 * request inside launchRequest and stores the answer in its own LiveData for the page to observe.
 * User info is refreshed the same way as on the membership page, which also writes the app-wide
 * user and VIP flag. The retention close goes through launchWork and publishes nothing.
 */
package com.prisavik.studio.viewmodel

import androidx.lifecycle.MutableLiveData
import com.prisavik.studio.App
import com.prisavik.studio.common.base.BaseViewModel
import com.prisavik.studio.data.api.CreateOrderRequest
import com.prisavik.studio.data.model.remote.PaymentMethodV3Data
import com.prisavik.studio.data.model.remote.cpa.ReferralAppConfigData
import com.prisavik.studio.data.model.remote.member.RetentionEligibilityData
import com.prisavik.studio.data.model.remote.member.V5CreateOrderData
import com.prisavik.studio.data.model.remote.user.UserInfoData
import com.prisavik.studio.data.repository.ContentRepository
import com.prisavik.studio.data.repository.CpaRepository
import com.prisavik.studio.data.repository.UserRepository

/**
 * 收银台：支付方式、下单、支付结果查询、挽留优惠
 */
class VipPayViewModel : BaseViewModel() {

    private val contentRepository by lazy { ContentRepository() }
    private val userRepository by lazy { UserRepository() }
    private val cpaRepository by lazy { CpaRepository() }

    /**
     * The type allows a null list, so observers must handle null as well as an empty list.
     */
    val paymentMethodResult = MutableLiveData<List<PaymentMethodV3Data>?>()
    val createOrderResult = MutableLiveData<V5CreateOrderData>()
    /** "false" 为未支付 */
    val queryPaymentResult = MutableLiveData<String>()
    val userInfoResult = MutableLiveData<UserInfoData>()
    val referralConfigResult = MutableLiveData<ReferralAppConfigData>()
    val retentionEligibilityResult = MutableLiveData<RetentionEligibilityData>()

    fun getPaymentMethod() {
        launchRequest({ paymentMethodResult.value = contentRepository.paymentMethodV3List() })
    }

    fun findUserInfo() {
        launchRequest({
            val data = userRepository.findUserInfo()
            App.userInfo = data
            // App globals are written before the LiveData, so observers see them already updated.
            App.isVIP = data.vip
            userInfoResult.value = data
        })
    }

    fun referralConfig() {
        // The second lambda is the failure handler. Because it is empty, this call writes no error
        // of its own and leaves referralConfigResult unchanged on failure.
        launchRequest({ referralConfigResult.value = cpaRepository.referralConfig() }, { })
    }

    fun createOrder(
        entranceCode: String,
        priceId: Long,
        title: String,
        purchaseSource: String,
        jointTargetUserId: Long?,
        retentionInstanceId: Long?
    ) {
        launchRequest({
            // The two nullable ids go into the request unchanged, so a plain purchase passes null
            // for both the joint target and the retention instance.
            val request = CreateOrderRequest(entranceCode, priceId, title, purchaseSource, jointTargetUserId, retentionInstanceId)
            createOrderResult.value = contentRepository.createOrder(request)
        })
    }

    /** 查询订单是否已支付 */
    fun queryPaymentResult(orderNo: String) {
        // setValue notifies observers even when the value is unchanged, so each repeated query for
        // the same order triggers the observer again.
        launchRequest({ queryPaymentResult.value = contentRepository.queryPayResult(orderNo) })
    }

    fun checkRetentionEligibility(priceId: Long, traceId: String, idempotencyKey: String) {
        launchRequest({
            // priceId, traceId and idempotencyKey are forwarded unchanged. This ViewModel neither
            // generates nor stores the key, so the caller chooses it for each check.
            retentionEligibilityResult.value = contentRepository.checkRetentionEligibility(priceId, traceId, idempotencyKey)
        })
    }

    /** 关闭挽留实例，失败不影响页面 */
    fun closeRetention(retentionInstanceId: Long) {
        // launchWork takes a label instead of a LiveData, so nothing is published when the close
        // finishes.
        launchWork("closeRetention") { contentRepository.closeRetention(retentionInstanceId) }
    }
}
