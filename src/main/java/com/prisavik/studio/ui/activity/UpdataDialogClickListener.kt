/*
 * Handles the two buttons of the update dialog. onClick checks that the apk path is non-empty and
 * a valid URL, then opens it with an ACTION_VIEW intent. It shows a toast if the path fails the
 * check or the activity cannot start, and it dismisses the dialog only for non-forced updates.
 * onClose reports the closed version to the view model, then finishes MainActivity for a forced
 * update or otherwise dismisses the dialog.
 */
package com.prisavik.studio.ui.activity

import android.content.Intent
import android.net.Uri
import android.webkit.URLUtil

import com.prisavik.studio.common.utils.ToastUtil
import com.prisavik.studio.data.model.remote.SystemUpdataData
import com.prisavik.studio.ui.dialog.UpdataDialog

/**
 * 弹窗点击监听实现类
 */
class UpdataDialogClickListener(
    private val result: SystemUpdataData,
    private val mainActivity: MainActivity,
    private val updataDialog: UpdataDialog
) : UpdataDialog.UpdataClickListener {
    override fun onClick() {
        // 更新按钮点击事件
        result?.let { updata ->
            val apkPath = updata.apkPath?.takeIf { it.isNotEmpty() && URLUtil.isValidUrl(it) }
                ?: run {
                    ToastUtil.showMessage("下载地址无效")
                    // This return leaves onClick entirely, so no intent is built for an invalid
                    // path.
                    return
                }

            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(apkPath))
                mainActivity.startActivity(intent)
                // 非强制更新才自动关闭弹窗
                if (!updata.isForceUpdate) {
                    updataDialog.dismiss()
                }
            } catch (e: Exception) {
                ToastUtil.showMessage("无法打开下载链接")
            }
        }
    }

    override fun onClose() {
        result?.let { updata ->
            // 关闭当前版本更新
            mainActivity.viewModel.closeVersionUpdate(updata.tksyVersionUpdateSubChannelId.toString())
            if (updata.isForceUpdate) {
                // 强制更新时关闭页面
                mainActivity.finish()
            } else {
                updataDialog.dismiss()
            }
        }
    }
}
