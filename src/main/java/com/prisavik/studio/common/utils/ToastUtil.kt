package com.prisavik.studio.common.utils

import android.view.Window
import android.widget.Toast
import com.prisavik.studio.App

/**
 * Toast 提示，任意线程调用都在主线程弹出；空消息不提示
 */
object ToastUtil {
    fun showMessage(msg: String?) {
        if (msg.isNullOrBlank()) return
        mainHandler.post { Toast.makeText(App.instance, msg, Toast.LENGTH_SHORT).show() }
    }

    /** 弹窗内提示：window 仅用于兼容调用处，提示同样以 Toast 展示 */
    fun showMessage(msg: String?, window: Window?) = showMessage(msg)
}
