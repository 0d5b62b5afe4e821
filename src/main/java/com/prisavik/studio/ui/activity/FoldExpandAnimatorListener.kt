/*
 * After the expand animation ends, lets the root fill its parent's width and wrap its content's
 * height, then turns the fold button to 180 degrees over 200 ms.
 */
package com.prisavik.studio.ui.activity

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

class FoldExpandAnimatorListener(private val root: FrameLayout, private val foldBtn: View) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        // 展开：宽度铺满，高度自适应内容
        root.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        root.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        // Changing the layoutParams fields in place does not lay the view out again; this call
        // applies the new size.
        root.requestLayout()
        foldBtn.animate().rotation(180f).setDuration(200).start()
    }
}
