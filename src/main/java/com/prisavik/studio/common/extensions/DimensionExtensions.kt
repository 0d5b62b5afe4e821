package com.prisavik.studio.common.extensions

/** dp 转 px，写作 8.dpToPx() */
fun Int.dpToPx(): Int = dpToPx(this)
