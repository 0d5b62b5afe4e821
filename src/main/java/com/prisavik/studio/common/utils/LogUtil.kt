/*
 * Forwards to android.util.Log; overloads without a tag use "Studio", and e can also log a
 * Throwable.
 */
package com.prisavik.studio.common.utils

import android.util.Log

/**
 * 日志工具，未给 tag 时使用默认 tag
 */
object LogUtil {
    private const val TAG = "Studio"

    fun d(msg: String) = d(TAG, msg)
    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun w(msg: String) = w(TAG, msg)
    fun w(tag: String, msg: String) {
        Log.w(tag, msg)
    }

    fun e(msg: String) = e(TAG, msg)
    fun e(tag: String, msg: String, tr: Throwable? = null) {
        Log.e(tag, msg, tr)
    }
}
