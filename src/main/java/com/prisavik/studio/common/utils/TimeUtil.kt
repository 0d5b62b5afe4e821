package com.prisavik.studio.common.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 时间格式化
 */
object TimeUtil {

    /** 毫秒时间戳或 ISO 时间（yyyy-MM-dd'T'HH:mm:ss）转为 yyyy-MM-dd HH:mm:ss；认不出时抛出异常 */
    fun formatToFullDateTime(raw: String): String {
        val out = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
        raw.trim().toLongOrNull()?.let { return out.format(Date(it)) }
        val date = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.CHINA).parse(raw.trim())
            ?: throw IllegalArgumentException(raw)
        return out.format(date)
    }
}
