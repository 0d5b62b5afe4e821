/*
 * Fetches new-user activity entries and claims the day-two benefit through a lazily created
 * ActivityApiService. Each call passes through the inherited requestIO and handleResult, then
 * checkResponse turns the code, message and body into the return value.
 */
package com.prisavik.studio.data.repository

import com.prisavik.studio.common.base.BaseRepository
import com.prisavik.studio.data.api.ActivityApiService
import com.prisavik.studio.data.api.Day2BenefitClaimRequest
import com.prisavik.studio.data.api.AdventureClaimRequest
import com.prisavik.studio.data.api.AdventureStartRequest
import com.prisavik.studio.data.api.LuckyWheelSpinRequest
import com.prisavik.studio.data.api.config.RetrofitConfig
import com.prisavik.studio.data.model.remote.activity.AdventureClaimData
import com.prisavik.studio.data.model.remote.activity.AdventureStatusData
import com.prisavik.studio.data.model.remote.activity.Day2BenefitClaimData
import com.prisavik.studio.data.model.remote.activity.LuckyWheelData
import com.prisavik.studio.data.model.remote.activity.LuckyWheelSpinData
import com.prisavik.studio.data.model.remote.activity.NewUserDay2GiftEntryData

/**
 * Activity related repository.
 */
class ActivityRepository : BaseRepository() {

    /**
     * The service is built on first access and then reused for the life of this repository.
     */
    private val apiService: ActivityApiService by lazy {
        RetrofitConfig.createService(ActivityApiService::class.java)
    }

    suspend fun activityEntries(): Map<String, NewUserDay2GiftEntryData> {
        val result = handleResult(requestIO { apiService.activityEntries() })
        return checkResponse(result.code(), result.message(), result.body())
    }

    suspend fun day2BenefitClaim(): Day2BenefitClaimData {
        // The claim request is built from its defaults, so no caller data goes into it.
        val result = handleResult(
            requestIO { apiService.day2BenefitClaim(Day2BenefitClaimRequest()) }
        )
        return checkResponse(result.code(), result.message(), result.body())
    }

    suspend fun luckyWheelInfo(): LuckyWheelData {
        val result = handleResult(requestIO { apiService.luckyWheelInfo() })
        return checkResponse(result.code(), result.message(), result.body())
    }

    suspend fun luckyWheelSpin(groupId: String): LuckyWheelSpinData {
        val result = handleResult(requestIO { apiService.luckyWheelSpin(LuckyWheelSpinRequest(groupId)) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    suspend fun adventureStatus(): AdventureStatusData {
        val result = handleResult(requestIO { apiService.adventureStatus() })
        return checkResponse(result.code(), result.message(), result.body())
    }

    suspend fun adventureStart(roleIds: List<String>, friendIds: List<String>): AdventureStatusData {
        val result = handleResult(requestIO { apiService.adventureStart(AdventureStartRequest(roleIds, friendIds)) })
        return checkResponse(result.code(), result.message(), result.body())
    }

    suspend fun adventureClaim(stageId: Long): AdventureClaimData {
        val result = handleResult(requestIO { apiService.adventureClaim(AdventureClaimRequest(stageId)) })
        return checkResponse(result.code(), result.message(), result.body())
    }
}
