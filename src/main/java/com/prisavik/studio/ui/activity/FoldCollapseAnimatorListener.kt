/*
 * When a collapse animation ends, turns the fold button back to rotation 0 over 200 ms.
 */
package com.prisavik.studio.ui.activity

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

class FoldCollapseAnimatorListener(private val foldBtn: View) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        // 箭头旋转动画
        foldBtn.animate().rotation(0f).setDuration(200).start()
    }
}
