/*
 * Paints a TextView's text with a horizontal gradient shader built from two color strings, then
 * redraws it.
 */
package com.prisavik.studio.common.utils

import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Shader
import android.widget.TextView

/**
 * 文字渐变色：从左到右由 startColor 过渡到 endColor（"#RRGGBB"）
 */
object GradientTextUtil {
    fun applyGradient(textView: TextView, startColor: String, endColor: String) {
        // 宽度要等布局后才有，先按文字宽度算
        val width = textView.paint.measureText(textView.text.toString()).coerceAtLeast(1f)
        textView.paint.shader = LinearGradient(
            0f, 0f, width, 0f,
            Color.parseColor(startColor), Color.parseColor(endColor), Shader.TileMode.CLAMP
        )
        textView.invalidate()
    }

    /** 粉色横向渐变 */
    fun applyPinkGradient(textView: TextView) = applyGradient(textView, "#FF7EB3", "#FF4F8B")
}
