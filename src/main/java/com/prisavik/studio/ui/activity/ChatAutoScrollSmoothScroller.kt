/*
 * Scrolls the chat list smoothly so the target item ends up at the top, at a speed scaled to
 * screen density.
 */
package com.prisavik.studio.ui.activity

import android.util.DisplayMetrics
import androidx.recyclerview.widget.LinearSmoothScroller

/**
 * 聊天页自动滚动用的平滑滚动器：目标项对齐到顶部，滚动速度按屏幕密度换算。
 */
class ChatAutoScrollSmoothScroller(activity: ChatActivity) :
    LinearSmoothScroller(activity) {

    override fun getVerticalSnapPreference(): Int {
        return SNAP_TO_START
    }

    override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
        // Returns milliseconds per pixel, so one inch always takes 100 ms. For example, at 400 dpi
        // each pixel takes 0.25 ms.
        return 100f / displayMetrics.densityDpi
    }
}
