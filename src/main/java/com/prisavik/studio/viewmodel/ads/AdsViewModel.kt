/*
 * Reports an ad event to the server and, for a show event, also sends the ad's revenue details.
 * The optional callback learns whether both calls went through.
 */
package com.prisavik.studio.viewmodel.ads

import com.cssky.adadapter.model.AdEcpmInfo
import com.prisavik.studio.App
import com.prisavik.studio.ad.AdBehavior
import com.prisavik.studio.common.base.BaseViewModel
import com.prisavik.studio.data.repository.AdRepository

/**
 * 广告行为上报，App 级共享一个实例
 */
class AdsViewModel : BaseViewModel() {

    private val adRepository by lazy { AdRepository() }

    /**
     * 上报一次广告行为；展示时另报收益明细。callback 收到上报是否成功
     */
    fun uploadAdBehavior(
        groupId: String,
        triggerPoint: String,
        behavior: String,
        packageName: String,
        lookAdNum: Int,
        isPreAd: Boolean,
        adEcpmInfo: AdEcpmInfo,
        callback: ((Boolean) -> Unit)? = null
    ) {
        launchRequest({
            adRepository.syncAdRecord(adEcpmInfo, groupId, behavior, packageName, lookAdNum, isPreAd, triggerPoint)
            if (behavior == AdBehavior.AD_SHOW.type) {
                // Runs only after syncAdRecord has returned. It reads the user id from the global
                // App.userInfo at the time of the call.
                adRepository.loadAdInfo(App.userInfo.id, adEcpmInfo.networkId, App.channel, adEcpmInfo)
            }
            callback?.invoke(true)
        }, {
            errorState.value = it
            // A failure in either call lands here. So false can follow a record that was already
            // synced, when only loadAdInfo failed.
            callback?.invoke(false)
        })
    }
}
