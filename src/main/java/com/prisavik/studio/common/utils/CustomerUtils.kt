package com.prisavik.studio.common.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri

/**
 * 在线客服：以邮件方式联系客服
 */
object CustomerUtils {

    private const val CUSTOMER_MAIL = "mailto:service@prisavik.com"

    fun onLineCustomer(activity: Activity) {
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse(CUSTOMER_MAIL))
            .putExtra(Intent.EXTRA_SUBJECT, "在线客服")
        try {
            activity.startActivity(Intent.createChooser(intent, "联系客服"))
        } catch (e: Exception) {
            ToastUtil.showMessage("暂无可用的联系方式")
        }
    }
}
