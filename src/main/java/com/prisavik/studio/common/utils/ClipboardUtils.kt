/*
 * Copies text to the system clipboard and reads it back by scanning every clip item for the first
 * usable text. When no text is found, the read logs the reason along with window focus and
 * background-read permission state.
 */
package com.prisavik.studio.common.utils

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager

object ClipboardUtils {

    private const val TAG = "ClipboardUtils"

    fun clip(context: Context, txt: String?) {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The label is always the fixed string "label", and a null txt is passed through
        // unchanged.
        val cd = ClipData.newPlainText("label", txt)
        cm.setPrimaryClip(cd)
    }

    private const val PERMISSION_READ_CLIPBOARD_IN_BACKGROUND = "android.permission.READ_CLIPBOARD_IN_BACKGROUND"

    /**
     * 获取剪切板内容
     */
    fun getClipText(context: Context): String? {
        val manage = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        // If the clipboard service is missing or holds no clip, the failure is logged and null is
        // returned.
        val primary = manage?.getPrimaryClip() ?: run {
            logFailure(context, "primaryClip is null")
            return null
        }

        // 遍历所有 item，返回第一个非空白的 text 或 coerceToText 结果。
        // 富文本/Intent 类型的 item 取 text 会返回 null，不能只看 item 0。
        for (i in 0 until primary.itemCount) {
            val item = primary.getItemAt(i) ?: continue
            item.getText()?.toString()?.let {
                if (it.isNotBlank()) return it
            }
            // Any exception from coerceToText becomes null, so the loop goes on to the next item
            // instead of failing the whole read.
            val coerced = runCatching { item.coerceToText(context)?.toString() }.getOrNull()
            if (!coerced.isNullOrBlank()) return coerced
        }
        logFailure(context, "no text, itemCount=${primary.itemCount}")
        return null
    }

    private fun logFailure(context: Context, reason: String) {
        // Only an Activity can report window focus, so any other context is logged as false.
        val isFocused = context.let { (it as? Activity)?.hasWindowFocus() } ?: false
        // This permission result is used only in the log message and never changes what
        // getClipText returns.
        val hasBgReadPerm = context.checkSelfPermission(PERMISSION_READ_CLIPBOARD_IN_BACKGROUND) == PackageManager.PERMISSION_GRANTED
        LogUtil.e(TAG, "getClipText failed: $reason, hasWindowFocus=$isFocused, readClipboardInBackground=$hasBgReadPerm")
    }

}
