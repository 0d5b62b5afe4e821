package com.prisavik.studio.common.extensions

/** dp 转 px 的扩展写法（同 dpToPx(dp)） */
fun Int.dpToPx(): Int = dpToPx(this)
