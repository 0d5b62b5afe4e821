package com.prisavik.studio.common.utils

import android.graphics.LinearGradient
import android.graphics.Shader
import android.widget.TextView

/**
 * 文字渐变色
 */
object GradientTextUtil {

    /** 粉色横向渐变；宽度未量出时按文字宽度计算 */
    fun applyPinkGradient(textView: TextView) {
        val width = textView.paint.measureText(textView.text.toString()).coerceAtLeast(1f)
        textView.paint.shader = LinearGradient(
            0f, 0f, width, 0f,
            intArrayOf(0xFFFF7EB3.toInt(), 0xFFFF4F8B.toInt()),
            null,
            Shader.TileMode.CLAMP
        )
        textView.invalidate()
    }
}
