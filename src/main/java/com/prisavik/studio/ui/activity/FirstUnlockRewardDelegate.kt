/*
 * Handles a reward ad shown from the first-unlock dialog. onReward records whether a valid reward
 * arrived, and onAdClose uses that to choose the outcome: on success it logs a progress-update
 * behavior and calls addAds on the dialog, otherwise it logs an unlock failure and calls fail.
 */
package com.prisavik.studio.ui.activity

import com.cssky.adadapter.model.AdEcpmInfo
import com.prisavik.studio.ad.adaction.RewardAdStateDelegate
import com.prisavik.studio.data.model.BehaviorTrigger
import com.prisavik.studio.ui.dialog.LoadingDialog
import com.prisavik.studio.ui.dialog.home.FirstUnlockDialog
import com.prisavik.studio.viewmodel.ads.AdsViewModel

import android.os.Bundle

class FirstUnlockRewardDelegate(
    rewardType:Int,
    private val mainActivity: MainActivity,
    private val firstUnlockDialog: FirstUnlockDialog,
    adsViewModel: AdsViewModel,
    adPosition: String,
    adCode: String,
    loadingDialog: LoadingDialog
):RewardAdStateDelegate(adsViewModel, adPosition, adCode, loadingDialog = loadingDialog) {
    /**
     * Set to true only by a valid reward and not reset in this class; onAdClose reads it to pick
     * success or failure.
     */
    var isComplete = false  //广告是否完结

    override fun onReward(
        adEcpmInfo: AdEcpmInfo?,
        transId: String?,
        isRewardValid: Boolean,
        rewardType: Int,
        extraInfo: Bundle?
    ) {
        super.onReward(adEcpmInfo, transId, isRewardValid, rewardType, extraInfo)
        if(isRewardValid){
            isComplete = true
        }
    }

    override fun onAdClose(adEcpmInfo: AdEcpmInfo?, transId: String?) {
        // If the ad closes before any valid reward, isComplete is still false and the failure
        // branch runs.
        super.onAdClose(adEcpmInfo, transId)
        //观看完整视频时
        if(isComplete){
            mainActivity.viewModel.behaviorAdd(BehaviorTrigger.AI_ADS_PROGRESS_UPDATE.value,"other","userInto","前置广告页","前置进度更新","","","首页","")
            firstUnlockDialog.addAds()
        }else{
            mainActivity.viewModel.behaviorAdd(BehaviorTrigger.AI_ADS_FAIL.value,"other","other","前置广告页","解锁失败","","","首页","")
            firstUnlockDialog.fail()
        }
    }
}
