package com.prisavik.studio.config

import com.prisavik.studio.data.model.remote.ad.AdData
import com.prisavik.studio.data.model.remote.cpa.ReferralAppConfigData
import com.prisavik.studio.data.model.remote.system.IntimacyConfigData
import com.prisavik.studio.data.model.remote.system.SystemInfoData
import com.prisavik.studio.data.model.remote.system.UnlockConfigData

/**
 * 启动时拉取的全局配置，进程内共享
 */
object AppDataManager {

    var systemInfoData: SystemInfoData? = null

    // Read both as a property and as getAdData() / getIntimacyConfigData().
    @JvmField
    var adData: AdData? = null

    @JvmField
    var intimacyConfigData: IntimacyConfigData? = null

    fun getAdData(): AdData? = adData

    fun getIntimacyConfigData(): IntimacyConfigData? = intimacyConfigData

    /** 转介绍配置（新人礼包角色、新手任务奖励），登录后拉取 */
    var referralAppConfigData: ReferralAppConfigData? = null

    var unlockConfigs: List<UnlockConfigData> = emptyList()

    fun getUnlockConfigByCode(code: String): UnlockConfigData? = unlockConfigs.firstOrNull { it.code == code }

    /**
     * 是否展示前置广告：需配置了要看的广告数；force 为 true 时只看配置是否存在
     */
    fun isShowFrontAd(force: Boolean): Boolean {
        val data = adData ?: return false
        return force || (data.numberOfAds ?: 0) > 0
    }
}
