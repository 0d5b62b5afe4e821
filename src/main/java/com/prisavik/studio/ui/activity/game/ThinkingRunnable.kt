/*
 * Cycles the dialog's thinking text through dot counts and reposts itself every 420 ms on the
 * activity's handler.
 */
package com.prisavik.studio.ui.activity.game

import kotlin.jvm.internal.Ref

internal class ThinkingRunnable(
    private val dotCount: Ref.IntRef,
    private val activity: GameRpsActivity,
) : Runnable {
    override fun run() {
        // Wraps after 3, so counts run 1, 2, 3, 1.
        dotCount.element = if (dotCount.element < 3) dotCount.element + 1 else 1
        activity.binding.tvDialog.text = activity.thinkingText(dotCount.element)
        activity.countdownHandler.postDelayed(this, 420L)
    }
}
