/*
 * Shows a chat picture full screen and saves it to the album on request. When storage permission
 * is missing, the dialog records itself in pending and asks the Activity for permission. The
 * result comes back through onStoragePermissionResult, which saves through that dialog. Saving
 * runs in a main-thread coroutine scope that dismiss cancels.
 */
package com.prisavik.studio.ui.dialog

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.core.app.ActivityCompat
import com.prisavik.studio.R
import com.prisavik.studio.common.utils.AlbumSaver
import com.prisavik.studio.common.utils.GlideUtil
import com.prisavik.studio.common.utils.ToastUtil
import com.prisavik.studio.databinding.DialogChatPictureBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference

/**
 * 聊天配图大图：可保存到相册（Android 10 以下先申请存储权限，结果由宿主 Activity 转发回来）
 */
class ChatPictureDialog(private val activity: Activity, private val imgUrl: String) :
    Dialog(activity, R.style.FullScreenDialog) {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = DialogChatPictureBinding.inflate(layoutInflater)
        setContentView(binding.root)
        GlideUtil.loadImage(context, imgUrl, binding.img)
        binding.close.setOnClickListener { dismiss() }
        binding.save.setOnClickListener {
            if (AlbumSaver.hasStoragePermission(activity)) {
                save()
            } else {
                // A weak reference, so a dialog the user has left can be collected while the
                // request is pending.
                pending = WeakReference(this)
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    REQUEST_CODE_STORAGE
                )
            }
        }
    }

    private fun save() {
        scope.launch {
            ToastUtil.showMessage(if (AlbumSaver.saveImage(activity, imgUrl)) "图片已保存到相册" else "保存失败，请重试")
        }
    }

    override fun dismiss() {
        super.dismiss()
        // Cancelling here stops a save that is still running after the dialog closes.
        scope.cancel()
    }

    companion object {
        /** 与恋爱记录的权限请求码（1001）不同 */
        private const val REQUEST_CODE_STORAGE = 0x3EA
        private var pending: WeakReference<ChatPictureDialog>? = null

        /** 宿主 Activity 的 onRequestPermissionsResult 转发到这里 */
        fun onStoragePermissionResult(requestCode: Int, grantResults: IntArray) {
            if (requestCode != REQUEST_CODE_STORAGE) return
            val dialog = pending?.get()
            // Cleared before acting, so each result consumes the pending dialog once; if the
            // dialog was already collected, a grant does nothing.
            pending = null
            // An empty grantResults, as when the request is interrupted, is treated as a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                dialog?.save()
            } else {
                ToastUtil.showMessage("需要存储权限才能保存图片")
            }
        }
    }
}
