/*
 * Runs a one-minute countdown that, when it finishes, asks AdShowManager to show an interstitial
 * on the current activity. The request is tagged with the AI_TIME_INTERS trigger and the VIP flag,
 * and its delegate gets startTimer = true. start replaces any running timer so only one countdown
 * is live, and cancel stops and drops it.
 */
package com.prisavik.studio.ad

import android.os.CountDownTimer

import com.prisavik.studio.App
import com.prisavik.studio.common.utils.LogUtil
import com.prisavik.studio.viewmodel.ads.AdsViewModel
import com.prisavik.studio.ad.adaction.IntersAdStateDelegate

object IntersTimer {
    /**
     * Resolved from App on first use rather than when the object initializes.
     */
    private val adsViewModel: AdsViewModel by lazy {
        App.adsViewModel
    }
    private var countDownTimer: CountDownTimer? = null
    private var adShowReadied = false
    const val TAG = "IntersTimer"
    fun start() {
        // Cancelling first keeps a repeated start from leaving two timers running.
        countDownTimer?.cancel()
        // Shows an interstitial once a minute has passed
        countDownTimer = object : CountDownTimer(60 * 1000L, 1000L) {
            override fun onFinish() {
                LogUtil.d(TAG, "onFinish")
                // App.currentActivity and App.isVIP are read when the timer finishes, not when
                // start was called.
                AdShowManager.showIntersAd(
                    App.currentActivity,
                    object : IntersAdStateDelegate(
                        adsViewModel,
                        triggerPoint = AdTrigger.AI_TIME_INTERS.value,
                        startTimer = true
                    ) {},
                    App.isVIP
                )
            }

            override fun onTick(millisUntilFinished: Long) {
                LogUtil.d(TAG, "onTick: $millisUntilFinished")
            }
        }
        countDownTimer?.start()
        LogUtil.e("timer start>>>")
    }


    fun cancel() {
        LogUtil.e("timer cancel>>>")
        adShowReadied = false
        countDownTimer?.cancel()
        // Clearing the reference makes a later cancel do nothing to the stopped timer.
        countDownTimer = null
    }


}
