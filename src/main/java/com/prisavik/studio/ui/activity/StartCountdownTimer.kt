/*
 * Updates the countdown text every second from the wall-clock gap to targetTimeMillis. When it
 * finishes, it shows zero, marks expired stages claimable, re-renders the stages from a copy of
 * currentStages, and requests fresh adventure status.
 */
package com.prisavik.studio.ui.activity

import android.os.CountDownTimer

/**
 * 历练阶段的秒级倒计时
 */
internal class StartCountdownTimer(
    millisInFuture: Long,
    private val activity: AdventureActivity,
    private val targetTimeMillis: Long
) : CountDownTimer(millisInFuture, 1000L) {

    override fun onTick(time: Long) {
        // Ignores the time argument and recomputes the remaining time from
        // System.currentTimeMillis.
        activity.binding.tvCountdown.text = activity.formatCountdown(targetTimeMillis - System.currentTimeMillis())
    }

    override fun onFinish() {
        activity.binding.tvCountdown.text = activity.formatCountdown(0L)
        activity.markExpiredStagesClaimable()
        activity.updateStageCountdown(activity.currentStages.toList())
        activity.viewModel.adventureStatus()
    }
}
