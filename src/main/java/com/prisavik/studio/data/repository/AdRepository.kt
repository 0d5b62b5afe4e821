/*
 * Reports ad activity to the backend. loadAdInfo flattens an AdEcpmInfo plus user, advertiser and
 * channel ids into an AdInfoRequest. syncAdRecord records one ad behaviour along with a completion
 * flag, and addMemberCount posts a member type. All three use one lazily created AdApiService and
 * the same inherited path, requestIO then handleResult then checkResponse, and return
 * checkResponse's result unchanged.
 */
package com.prisavik.studio.data.repository

import com.cssky.adadapter.model.AdEcpmInfo
import com.prisavik.studio.common.base.BaseRepository
import com.prisavik.studio.config.AppDataManager
import com.prisavik.studio.data.api.AdApiService
import com.prisavik.studio.data.api.AdInfoRequest
import com.prisavik.studio.data.api.AddMemberCountRequest
import com.prisavik.studio.data.api.SyncAdRecordRequest
import com.prisavik.studio.data.api.config.RetrofitConfig

/**
 * 广告相关 Repository
 */
class AdRepository : BaseRepository() {


    private val adApiService: AdApiService by lazy {
        RetrofitConfig.createService(AdApiService::class.java)
    }

    suspend fun loadAdInfo(
        userId: String?,
        advertiserId: String?,
        channelId: String?,
        adsInfo: AdEcpmInfo,
    ): String {
        // Most AdEcpmInfo values are sent as strings, and the request field names do not match the
        // source names. bidFloor takes loadPriority, ecpm takes playPriority, cpmPrice takes ecpm,
        // adPrice takes adSourceIndex and activityId takes userId. adPageId and relationship are
        // always sent empty.
        val adInfoRequest = AdInfoRequest(
            adLocationId = adsInfo.placementId.toString(),
            adSlotId = adsInfo.networkPlacementId,
            mediaOrgId = adsInfo.networkId,
            mediaOrgName = adsInfo.networkName,
            strategyGroupId = adsInfo.groupId.toString(),
            strategyType = adsInfo.abFlag.toString(),
            bidFloor = adsInfo.loadPriority.toString(),
            ecpm = adsInfo.playPriority.toString(),
            cpmPrice = adsInfo.ecpm.toString(),
            cpmCurrency = adsInfo.currency.toString(),
            isBidding = adsInfo.isHeaderBidding.toString(),
            adRequestId = adsInfo.requestId.toString(),
            activityId = userId,
            adService = adsInfo.adType.toString(),
            friendsMediaOrgAdType = adsInfo.networkAdType.toString(),
            homePage = adsInfo.scene.toString(),
            adPageId = "",
            relationship = "",
            ad_internal_price = adsInfo.bidType.toString(),
            adPrice = adsInfo.adSourceIndex.toString(),
            plGroupId = adsInfo.channelObject.toString(),
            advertiserId = advertiserId,
            channelId = channelId,
            showId = adsInfo.showId.toString()
        )
        val result = handleResult(
            requestIO {
                adApiService.loadAdInfo(adInfoRequest)
            }
        )
        return checkResponse(result.code(), result.message(), result.body())
    }

    suspend fun syncAdRecord(
        adsInfo: AdEcpmInfo,
        groupId: String?,
        adBehavior: String?,
        packageName: String?,
        num: Int,
        isPreAd: Boolean,
        triggerPoint: String?
    ): String {
        val finalVideoCount = num
        // isFinish is "1" once num reaches the configured numberOfAds and "0" otherwise: with
        // numberOfAds 3, num 2 gives "0" and num 3 gives "1". When adData is null the threshold is
        // 0, so any non-negative num gives "1".
        val isFinish = if (finalVideoCount >= (AppDataManager.adData?.numberOfAds ?: 0)) "1" else "0"
        // The arguments are positional, so their order must match the SyncAdRecordRequest
        // constructor. isPreAd is sent as "true" or "false".
        val requestBody = SyncAdRecordRequest(
            adsInfo.adType.toString(),
            groupId,
            adsInfo.networkId,
            adsInfo.adUniqueId.toString(),
            adsInfo.requestId,
            adBehavior,
            adsInfo.ecpm.toString(),
            packageName,
            adsInfo.placementId.toString(),
            triggerPoint,
            isPreAd.toString(),
            finalVideoCount.toString(),
            isFinish
        )
        val result = handleResult(
            requestIO {
                adApiService.syncAdRecord(requestBody)
            }
        )
        return checkResponse(result.code(), result.message(), result.body())
    }

    /**
     * The returned Boolean is whatever checkResponse produces from the response body.
     */
    suspend fun addMemberCount(memberType: String?): Boolean {
        val addMemberCountRequest= AddMemberCountRequest(memberType)
        val result = handleResult(
            requestIO {
                adApiService.addMemberCount(addMemberCountRequest)
            }
        )
        return checkResponse(result.code(), result.message(), result.body())
    }

}
