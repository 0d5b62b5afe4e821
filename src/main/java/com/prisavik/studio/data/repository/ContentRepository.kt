/*
 * Turns content and member endpoints into suspend calls that return parsed data. Every method
 * follows the same path. It builds a request object from its arguments when the endpoint takes
 * one, and runs the service call inside requestIO. It passes the response to handleResult, then
 * returns whatever checkResponse yields from the HTTP code, message and body. Two services are
 * used: content calls go to apiService and package, payment, order and retention calls go to
 * memberService. No method reads state left by another, so they can be called in any order.
 */
package com.prisavik.studio.data.repository

import com.prisavik.studio.common.base.BaseRepository
import com.prisavik.studio.data.api.AiVipAddRequest
import com.prisavik.studio.data.api.CelebrityHallRequest
import com.prisavik.studio.data.api.AiAdConfigPageRequest
import com.prisavik.studio.data.api.ContentApiService
import com.prisavik.studio.data.api.CreateOrderRequest
import com.prisavik.studio.data.api.GiftNewUserPurchaseStatusRequest
import com.prisavik.studio.data.api.GuideHobbyTagsRequest
import com.prisavik.studio.data.api.GuideSubmitV5Request
import com.prisavik.studio.data.api.LastMessagePageRequest
import com.prisavik.studio.data.api.MemberApiService
import com.prisavik.studio.data.api.MemberOrderPageRequest
import com.prisavik.studio.data.api.MemberPackageListRequest
import com.prisavik.studio.data.api.PayResultQueryRequest
import com.prisavik.studio.data.api.RankingRequest
import com.prisavik.studio.data.api.RetentionCloseRequest
import com.prisavik.studio.data.api.RetentionEligibilityRequest
import com.prisavik.studio.data.api.config.RetrofitConfig
import com.prisavik.studio.data.model.remote.PaymentMethodV3Data
import com.prisavik.studio.data.model.remote.member.GiftNewUserPurchaseStatusData
import com.prisavik.studio.data.model.remote.member.MemberPackageData
import com.prisavik.studio.data.model.remote.member.PayEntranceMethodData
import com.prisavik.studio.data.model.remote.member.RetentionEligibilityData
import com.prisavik.studio.data.model.remote.member.V5CreateOrderData
import com.prisavik.studio.data.model.remote.member.V5MemberOrderPageData
import com.prisavik.studio.data.model.remote.chat.VIPConfigData
import com.prisavik.studio.data.model.remote.ranking.HallListData
import com.prisavik.studio.data.model.remote.message.MessageListData
import com.prisavik.studio.data.model.remote.ranking.RankingResultData
import com.prisavik.studio.data.model.remote.role.GuideHobbyTagV5Data
import com.prisavik.studio.data.model.remote.system.IntimacyConfigData
import com.prisavik.studio.data.model.remote.user.RecordsPageData

/**
 * 内容 Repository：亲密度配置、问候、引导页、名人堂、看视频领会员、会员套餐、支付与订单、消息列表、亲密度与排行、角色配置
 */
class ContentRepository : BaseRepository() {

    /**
     * RetrofitConfig builds this service the first time a content method touches it. Kotlin's lazy
     * delegate then returns that same instance for the rest of this repository's life.
     */
    private val apiService by lazy { RetrofitConfig.createService(ContentApiService::class.java) }
    /**
     * Second service for the member, package, payment, order and retention endpoints. It is also
     * created on first access and reused afterwards, so a screen that only reads content never
     * builds it.
     */
    private val memberService by lazy { RetrofitConfig.createService(MemberApiService::class.java) }

    suspend fun getAiIntimacy(): IntimacyConfigData {
        val result = handleResult(requestIO { apiService.getAiIntimacy() })
        return checkResponse(result.code(), result.message(), result.body())
    }

    suspend fun greetingTrigger(): Boolean {
        val result = handleResult(requestIO { apiService.greetingTrigger() })
        return checkResponse(result.code(), result.message(), result.body())
    }

    /**
     * The gender Int is not sent bare. It is wrapped in a one-field GuideHobbyTagsRequest, so the
     * body is an object rather than a number.
     */
    suspend fun guideHobbyTagsByGender(gender: Int): List<GuideHobbyTagV5Data> {
        val result = handleResult(requestIO { apiService.guideHobbyTagsByGender(GuideHobbyTagsRequest(gender)) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    suspend fun guideSubmitV5(request: GuideSubmitV5Request): Boolean {
        val result = handleResult(requestIO { apiService.guideSubmitV5(request) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    /**
     * All four arguments go unchanged into one CelebrityHallRequest. Paging and the gender and
     * aiName filters are therefore left to the server, and an empty aiName is sent as it is, with
     * no check here.
     */
    suspend fun celebrityHall(pageNo: Int, pageSize: Int, gender: Int, aiName: String): HallListData {
        val request = CelebrityHallRequest(pageNo, pageSize, gender, aiName)
        val result = handleResult(requestIO { apiService.celebrityHall(request) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    suspend fun aiVipGradeList(): VIPConfigData {
        val result = handleResult(requestIO { apiService.aiVipGradeList() })
        return checkResponse(result.code(), result.message(), result.body())
    }

    /**
     * memberType is wrapped in AiVipAddRequest. The caller gets back only the Boolean that
     * checkResponse yields, with no record of what was granted.
     */
    suspend fun aiVipAdd(memberType: String): Boolean {
        val result = handleResult(requestIO { apiService.aiVipAdd(AiVipAddRequest(memberType)) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    suspend fun memberPackageList(code: String): List<MemberPackageData> {
        val result = handleResult(requestIO { memberService.memberPackageList(MemberPackageListRequest(code)) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    /**
     * The package id travels as a Long inside GiftNewUserPurchaseStatusRequest, and the status
     * object comes back as parsed, with no caching between calls.
     */
    suspend fun giftNewUserPurchaseStatus(packageId: Long): GiftNewUserPurchaseStatusData {
        val result = handleResult(requestIO { memberService.giftNewUserPurchaseStatus(GiftNewUserPurchaseStatusRequest(packageId)) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    /** 充值/购买渠道 */
    suspend fun paymentMethodList(): List<PayEntranceMethodData> {
        val result = handleResult(requestIO { memberService.paymentMethodList() })
        return checkResponse(result.code(), result.message(), result.body())
    }

    /** 收银台的支付方式（同一份渠道，带 selected） */
    suspend fun paymentMethodV3List(): List<PaymentMethodV3Data> {
        val result = handleResult(requestIO { memberService.paymentMethodV3List() })
        return checkResponse(result.code(), result.message(), result.body())
    }

    /**
     * The caller builds the whole CreateOrderRequest and it is forwarded untouched. No field is
     * checked or filled in at this layer.
     */
    suspend fun createOrder(request: CreateOrderRequest): V5CreateOrderData {
        val result = handleResult(requestIO { memberService.createOrder(request) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    /** "false" 为未支付 */
    suspend fun queryPayResult(orderNo: String): String {
        // The answer is a String, not a Boolean, so callers compare text. This makes exactly one
        // request per call, and any repeated polling is the caller's loop.
        val result = handleResult(requestIO { memberService.queryPayResult(PayResultQueryRequest(orderNo)) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    /**
     * This endpoint pages with pageNum, while celebrityHall and messageList name their page field
     * pageNo. Both values are sent exactly as passed.
     */
    suspend fun memberOrderPage(pageNum: Int, pageSize: Int): V5MemberOrderPageData {
        val result = handleResult(requestIO { memberService.memberOrderPage(MemberOrderPageRequest(pageNum, pageSize)) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    /**
     * traceId and idempotencyKey are forwarded as given and nothing here generates or stores them.
     * Keeping the same key for a repeated check is up to the caller.
     */
    suspend fun checkRetentionEligibility(priceId: Long, traceId: String, idempotencyKey: String): RetentionEligibilityData {
        val request = RetentionEligibilityRequest(priceId, traceId, idempotencyKey)
        val result = handleResult(requestIO { memberService.checkRetentionEligibility(request) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    /**
     * The retention instance is named by a Long id wrapped in RetentionCloseRequest. The Boolean
     * comes straight from checkResponse.
     */
    suspend fun closeRetention(retentionInstanceId: Long): Boolean {
        val result = handleResult(requestIO { memberService.closeRetention(RetentionCloseRequest(retentionInstanceId)) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    suspend fun messageList(pageNo: Int, pageSize: Int): MessageListData {
        val result = handleResult(requestIO { apiService.messageList(LastMessagePageRequest(pageNo, pageSize)) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    /**
     * gender is nullable and reaches RankingRequest as null when absent, with no default
     * substituted in this method.
     */
    suspend fun ranking(aiId: String, gender: Int?): RankingResultData {
        val result = handleResult(requestIO { apiService.ranking(RankingRequest(aiId, gender)) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    /**
     * current and size page the results. gender and category may each be null and are passed into
     * AiAdConfigPageRequest without defaults.
     */
    suspend fun contentAiAdConfigPage(current: Int, size: Int, gender: Int?, category: String?): RecordsPageData {
        val request = AiAdConfigPageRequest(current, size, gender, category)
        val result = handleResult(requestIO { apiService.contentAiAdConfigPage(request) })
        return checkResponse(result.code(), result.message(), result.body())
    }
}
