package com.prisavik.studio.common.utils

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

/** 时间格式化 */
object TimeUtil {

    private val inputPatterns = listOf("yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd")

    /**
     * 服务端时间（ISO 或 "yyyy-MM-dd HH:mm:ss"）转成 "yyyy-MM-dd HH:mm:ss"；null 为 ""，无法解析时抛 ParseException
     */
    fun formatToFullDateTime(raw: String?): String {
        if (raw.isNullOrBlank()) return ""
        val text = raw.trim()
        for (pattern in inputPatterns) {
            val parser = SimpleDateFormat(pattern, Locale.CHINA).apply { isLenient = false }
            val date = try { parser.parse(text) } catch (e: ParseException) { null } ?: continue
            return SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(date)
        }
        throw ParseException("unknown time: $text", 0)
    }
}
