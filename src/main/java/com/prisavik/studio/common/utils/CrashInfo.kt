/*
 * Holds one crash snapshot and renders it as JSON-style text using string templates. Quotes and
 * newlines are escaped only in the stack trace, and the other values are inserted as they are.
 */
package com.prisavik.studio.common.utils

/**
 * 崩溃信息的数据类
 */
data class CrashInfo(
    val timestamp: String,
    val deviceInfo: Map<String, String>,
    val appInfo: Map<String, String>,
    val exceptionName: String,
    val exceptionMessage: String,
    val stackTrace: String,
    val threadName: String
) {
    /**
     * 转换为JSON格式的字符串，方便上报
     */
    fun toJsonString(): String {
        // trimIndent strips the common leading indentation and the blank first and last lines.
        return """
        {
            "timestamp": "$timestamp",
            "exceptionName": "$exceptionName",
            "exceptionMessage": "$exceptionMessage",
            "threadName": "$threadName",
            "deviceInfo": ${mapToJson(deviceInfo)},
            "appInfo": ${mapToJson(appInfo)},
            "stackTrace": "${stackTrace.replace("\"", "\\\"").replace("\n", "\\n")}"
        }
        """.trimIndent()
    }

    private fun mapToJson(map: Map<String, String>): String {
        // For example, mapOf("a" to "1", "b" to "2") becomes {"a": "1","b": "2"}, and an empty map
        // becomes {}.
        return "{" + map.entries.joinToString(",") {
            "\"${it.key}\": \"${it.value}\""
        } + "}"
    }
}
