package com.prisavik.studio.common.extensions

import android.content.res.Resources

/** dp 转 px，按系统屏幕密度取整 */
fun Int.dpToPx(): Int = (this * Resources.getSystem().displayMetrics.density + 0.5f).toInt()

/** dp 转 px，供页面里直接调用 dpToPx(8) */
@JvmName("dpToPxOf")
fun dpToPx(dp: Int): Int = dp.dpToPx()
