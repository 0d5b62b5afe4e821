/*
 * Starts an external app's payment through that package's launch intent, carrying the payload as a
 * "payload" extra and a "<package>://pay" uri as its data. It returns false when the payload is
 * null or empty, the package is not installed, it has no launch intent, or starting the activity
 * throws. payDouyin starts for a result under REQUEST_DOUYIN_PAY, so the calling screen must
 * forward onActivityResult to handleDouyinPayResult. handleDouyinPayResult then writes the code
 * into DouyinPayResultHolder.
 */
package com.prisavik.studio.wxapi

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import com.prisavik.studio.common.utils.LogUtil

/**
 * 拉起微信 / 抖音客户端支付。客户端未安装或拉不起来时返回 false，由收银台提示换支付方式；
 * 结果经 WechatPayResultHolder / DouyinPayResultHolder 回到收银台。
 */
object NativePayLauncher {

    private const val TAG = "NativePayLauncher"
    private const val WECHAT_PACKAGE = "com.tencent.mm"
    private const val DOUYIN_PACKAGE = "com.ss.android.ugc.aweme"
    const val REQUEST_DOUYIN_PAY = 2001
    private const val ERR_CANCEL = -2

    fun payWechat(activity: Activity, payload: String?): Boolean =
        launch(activity, WECHAT_PACKAGE, payload, null)

    fun payDouyin(activity: Activity, payload: String?): Boolean =
        launch(activity, DOUYIN_PACKAGE, payload, REQUEST_DOUYIN_PAY)

    /** 收银台 onActivityResult 转来的抖音结果；没有 errCode 按取消 */
    fun handleDouyinPayResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_DOUYIN_PAY) return
        // Any resultCode other than RESULT_OK counts as cancel, so RESULT_CANCELED gives -2. A
        // RESULT_OK intent without errCode also gives -2.
        val errCode = if (resultCode == Activity.RESULT_OK) data?.getIntExtra("errCode", ERR_CANCEL) ?: ERR_CANCEL else ERR_CANCEL
        DouyinPayResultHolder.result.value = errCode
    }

    private fun launch(activity: Activity, packageName: String, payload: String?, requestCode: Int?): Boolean {
        if (payload.isNullOrEmpty() || !isInstalled(activity, packageName)) {
            LogUtil.e(TAG, "$packageName not installed or empty payload")
            return false
        }
        val intent = activity.packageManager.getLaunchIntentForPackage(packageName) ?: return false
        intent.putExtra("payload", payload)
        intent.data = Uri.parse("$packageName://pay")
        return try {
            if (requestCode != null) activity.startActivityForResult(intent, requestCode) else activity.startActivity(intent)
            true
        } catch (e: Exception) {
            LogUtil.e(TAG, "launch $packageName failed: ${e.message}")
            false
        }
    }

    private fun isInstalled(activity: Activity, packageName: String): Boolean = try {
        activity.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
