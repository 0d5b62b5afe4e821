package com.prisavik.studio.common.extensions

import android.content.res.Resources

/** dp 转 px（按系统屏幕密度，四舍五入） */
fun dpToPx(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
