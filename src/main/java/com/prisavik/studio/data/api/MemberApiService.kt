/*
 * Retrofit interface for the membership store: package lists by group code, the new-user gift
 * purchase check, payment channels, order creation, the pay result, order paging, and the
 * retention offer check and close. Every call is a suspend POST whose parsed BaseResponse sits
 * inside a Retrofit Response, so callers see both the HTTP status and the body. A purchase goes
 * through createOrder and then queryPayResult with an orderNo. checkRetentionEligibility is keyed
 * by a price id, and closeRetention by a retention instance id.
 */
package com.prisavik.studio.data.api

import com.prisavik.studio.common.base.BaseResponse
import com.prisavik.studio.data.model.remote.PaymentMethodV3Data
import com.prisavik.studio.data.model.remote.member.GiftNewUserPurchaseStatusData
import com.prisavik.studio.data.model.remote.member.MemberPackageData
import com.prisavik.studio.data.model.remote.member.PayEntranceMethodData
import com.prisavik.studio.data.model.remote.member.RetentionEligibilityData
import com.prisavik.studio.data.model.remote.member.V5CreateOrderData
import com.prisavik.studio.data.model.remote.member.V5MemberOrderPageData
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

/** 会员套餐、支付渠道、订单与挽留 */
interface MemberApiService {

    @POST("v5/member/packageList")
    suspend fun memberPackageList(@Body request: MemberPackageListRequest): Response<BaseResponse<List<MemberPackageData>>>

    @POST("v5/member/giftNewUser/purchaseStatus")
    suspend fun giftNewUserPurchaseStatus(@Body request: GiftNewUserPurchaseStatusRequest): Response<BaseResponse<GiftNewUserPurchaseStatusData>>

    /** 支付渠道；充值页与收银台读同一份列表 */
    @POST("v5/pay/entranceList")
    suspend fun paymentMethodList(): Response<BaseResponse<List<PayEntranceMethodData>>>

    /**
     * Uses the same path as paymentMethodList, and only the type the body is parsed into differs.
     * Any change to that endpoint's JSON therefore affects both calls.
     */
    @POST("v5/pay/entranceList")
    suspend fun paymentMethodV3List(): Response<BaseResponse<List<PaymentMethodV3Data>>>

    /**
     * The order's payment state is not part of this call; it is read afterwards through
     * queryPayResult, which answers with a String rather than a Boolean.
     */
    @POST("v5/member/order/create")
    suspend fun createOrder(@Body request: CreateOrderRequest): Response<BaseResponse<V5CreateOrderData>>

    /** "true" 已支付，"false" 未支付 */
    @POST("v5/member/order/payResult")
    suspend fun queryPayResult(@Body request: PayResultQueryRequest): Response<BaseResponse<String>>

    @POST("v5/member/order/page")
    suspend fun memberOrderPage(@Body request: MemberOrderPageRequest): Response<BaseResponse<V5MemberOrderPageData>>

    @POST("v5/member/retention/check")
    suspend fun checkRetentionEligibility(@Body request: RetentionEligibilityRequest): Response<BaseResponse<RetentionEligibilityData>>

    @POST("v5/member/retention/close")
    suspend fun closeRetention(@Body request: RetentionCloseRequest): Response<BaseResponse<Boolean>>
}
