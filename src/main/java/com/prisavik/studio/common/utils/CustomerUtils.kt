/*
 * Opens baseUrl + "customer/service" in a browser; if no app handles the intent, a toast is shown
 * instead.
 */
package com.prisavik.studio.common.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.prisavik.studio.data.api.config.RetrofitConfig

/**
 * 在线客服：在浏览器中打开客服页
 */
object CustomerUtils {

    fun onLineCustomer(activity: Activity) {
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(RetrofitConfig.baseUrl + "customer/service")))
        } catch (e: Exception) {
            ToastUtil.showMessage("未安装浏览器或不支持该操作")
        }
    }
}
