/*
 * Shows a full-screen invite card with the current user's avatar, nickname, ID, invite code and a
 * QR code. It offers a system text share, copying the link, and two buttons that render the card
 * to a bitmap and save it to the album. onCreate binds the views, then fills the data, then wires
 * the clicks; that order matters because the later steps use the lateinit views. If storage
 * permission is missing, the dialog parks a weak reference to itself in the companion and asks the
 * host activity, whose permission callback must forward to onStoragePermissionResult to resume the
 * save.
 */
package com.prisavik.studio.ui.dialog

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import com.prisavik.studio.App
import com.prisavik.studio.R
import com.prisavik.studio.common.utils.AlbumSaver
import com.prisavik.studio.common.utils.ClipboardUtils
import com.prisavik.studio.common.utils.GlideUtil
import com.prisavik.studio.common.utils.LogUtil
import com.prisavik.studio.common.utils.QrCodeUtil
import com.prisavik.studio.common.utils.ToastUtil
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * qrContent defaults to inviteCode, so the QR code and the shared link carry the code itself
 * unless a separate content is passed.
 */
class InviteDialog(
    context: Context,
    private val inviteCode: String,
    private val qrContent: String = inviteCode
) : Dialog(context, R.style.FullScreenDialog) {

    companion object {
        private const val TAG = "InviteDialog"
        private const val REQUEST_STORAGE_PERMISSION = 3005
        /**
         * Holds the dialog waiting for a permission answer; weak so a dismissed dialog can still
         * be collected. Only one is tracked, so a second request overwrites the first.
         */
        private var pendingPermissionDialog: WeakReference<InviteDialog>? = null

        /**
         * Must be called by the host activity from its permission-result callback, and other
         * request codes are ignored. The reference is cleared before acting, so each result is
         * consumed once. If the dialog was already collected, nothing is saved and the denial
         * toast gets a null window.
         */
        fun onStoragePermissionResult(requestCode: Int, grantResults: IntArray) {
            if (requestCode == REQUEST_STORAGE_PERMISSION) {
                val dialog = pendingPermissionDialog?.get()
                pendingPermissionDialog = null
                // An empty result array, as from an interrupted request, is treated as a denial.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    dialog?.saveShareCardNow()
                } else {
                    ToastUtil.showMessage("需要存储权限才能保存图片", dialog?.window)
                }
            }
        }
    }

    interface TipListener {
        fun complete()
        fun close()
    }

    /**
     * close fires after the close button dismisses the dialog; complete fires only after the card
     * was written to the album.
     */
    private var tipListener: TipListener? = null

    fun setTipListener(listener: TipListener?) {
        tipListener = listener
    }

    private lateinit var shareCard: ConstraintLayout
    private lateinit var avatar: ImageView
    private lateinit var nickName: TextView
    private lateinit var uid: TextView
    private lateinit var inviteCodeTv: TextView
    private lateinit var qrCode: ImageView
    private lateinit var btnClose: ImageView
    private lateinit var btnWeiXin: LinearLayout
    private lateinit var btnMoment: LinearLayout
    private lateinit var btnSave: LinearLayout
    private lateinit var btnCopy: LinearLayout
    /**
     * Its Job is cancelled in dismiss, so a save still running is dropped when the dialog goes
     * away.
     */
    private val dialogScope = CoroutineScope(Dispatchers.Main + Job())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_invite)
        initView()
        initData()
        initClick()
    }

    private fun initView() {
        shareCard = findViewById(R.id.shareCard)
        avatar = findViewById(R.id.avatar)
        nickName = findViewById(R.id.nickName)
        uid = findViewById(R.id.uid)
        inviteCodeTv = findViewById(R.id.inviteCode)
        qrCode = findViewById(R.id.qrCode)
        btnClose = findViewById(R.id.btnClose)
        btnWeiXin = findViewById(R.id.btnWeiXin)
        btnMoment = findViewById(R.id.btnMoment)
        btnSave = findViewById(R.id.btnSave)
        btnCopy = findViewById(R.id.btnCopy)
    }

    private fun initData() {
        // The user info is read once at creation, so later changes are not reflected while the
        // dialog is open.
        val userInfo = App.userInfo
        nickName.text = userInfo.nickname
        uid.text = "UID：${userInfo.id}"
        inviteCodeTv.text = "邀请码：$inviteCode"
        GlideUtil.loadCircleImage(context, userInfo.avatarUrl, avatar)

        // 生成二维码（尺寸随屏幕密度适配）
        val density = context.resources.displayMetrics.density
        // Converts 60dp to pixels, rounded to nearest: at density 3.0, 60*3+0.5 = 180.5, which
        // truncates to 180 px. If QR creation returns null, the ImageView keeps whatever the
        // layout gave it.
        val qrSize = (60 * density + 0.5f).toInt()
        QrCodeUtil.createQrCode(qrContent, qrSize)?.let {
            qrCode.setImageBitmap(it)
        }
    }

    private fun initClick() {
        btnClose.setOnClickListener {
            dismiss()
            // dismiss runs first, so the listener is called with the dialog already gone and its
            // coroutines cancelled.
            tipListener?.close()
        }

        // 发送给微信好友：调用系统分享
        btnWeiXin.setOnClickListener {
            shareLinkBySystem()
        }

        // 朋友圈：保存分享图到相册
        btnMoment.setOnClickListener {
            saveShareCardToAlbum()
        }

        // 复制分享链接
        btnCopy.setOnClickListener {
            copyLink()
        }

        // 保存相册
        btnSave.setOnClickListener {
            saveShareCardToAlbum()
        }

    }

    /**
     * Falls back to the bare invite code when qrContent is blank; if both are blank the result is
     * blank, which both callers reject with a "still loading" toast.
     */
    private fun shareLink(): String {
        return if (qrContent.isBlank()) inviteCode else qrContent
    }

    private fun shareLinkBySystem() {
        val link = shareLink()
        if (link.isBlank()) {
            ToastUtil.showMessage("分享链接加载中，请稍后重试", window)
            return
        }
        val inviteText = "邀请你一起玩，邀请码：$inviteCode\n$link"
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, inviteText)
            putExtra(Intent.EXTRA_SUBJECT, "邀请你一起玩")
        }
        try {
            // The chooser starts from the unwrapped activity, not from the dialog's context; any
            // throwable, including a failed activity lookup, is logged and shown as a share
            // failure.
            hostActivity().startActivity(Intent.createChooser(shareIntent, "分享到"))
        } catch (e: Throwable) {
            LogUtil.e(TAG, "shareLinkBySystem -> ${e.message}")
            ToastUtil.showMessage("分享失败，请稍后重试", window)
        }
    }

    private fun copyLink() {
        val link = shareLink()
        if (link.isBlank()) {
            ToastUtil.showMessage("分享链接加载中，请稍后重试", window)
            return
        }
        ClipboardUtils.clip(context, link)
        ToastUtil.showMessage("链接已复制", window)
    }

    private fun saveShareCardToAlbum() {
        if (!AlbumSaver.hasStoragePermission(context)) {
            // The request is made on the host activity, so its result arrives there and not here;
            // the early return leaves the save to onStoragePermissionResult.
            pendingPermissionDialog = WeakReference(this)
            ActivityCompat.requestPermissions(
                hostActivity(),
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                REQUEST_STORAGE_PERMISSION
            )
            return
        }
        saveShareCardNow()
    }

    /**
     * Renders the card on the main thread, then hands the bitmap to AlbumSaver; only a successful
     * write calls tipListener.complete.
     */
    private fun saveShareCardNow() {
        dialogScope.launch {
            ToastUtil.showMessage("正在保存...", window)
            val bitmap = withContext(Dispatchers.Main) {
                shareCard.toBitmap()
            }
            if (AlbumSaver.saveBitmap(context, bitmap, "AIChat_Invite")) {
                ToastUtil.showMessage("已保存到相册", window)
                tipListener?.complete()
            } else {
                LogUtil.e(TAG, "saveShareCardToAlbum -> 写入相册失败")
                ToastUtil.showMessage("保存失败，请稍后重试", window)
            }
        }
    }

    /**
     * Peels ContextWrapper layers, such as a themed wrapper, until an Activity is found; if none
     * is found, the final cast throws ClassCastException.
     */
    private fun hostActivity(): Activity {
        var c = context
        while (c is ContextWrapper) {
            if (c is Activity) return c
            c = c.baseContext
        }
        return context as Activity
    }

    override fun dismiss() {
        // Cancels pending save work before the window is removed.
        dialogScope.coroutineContext[Job]?.cancel()
        super.dismiss()
    }

    /**
     * Uses the laid-out size when available, otherwise the measured size. Only when a dimension is
     * still zero does it measure unconstrained and lay out at the origin, so the card gets its
     * wrap-content size. ARGB_8888 uses 4 bytes per pixel, so a 900×1200 card takes about 4.3 MB.
     */
    private fun View.toBitmap(): Bitmap {
        // 先获取尺寸，需要确保视图已经测量
        val viewWidth = if (width > 0) width else measuredWidth
        val viewHeight = if (height > 0) height else measuredHeight

        // 如果视图尺寸为0，强制重新测量
        val actualWidth: Int
        val actualHeight: Int
        if (viewWidth > 0 && viewHeight > 0) {
            actualWidth = viewWidth
            actualHeight = viewHeight
        } else {
            // 强制测量
            measure(
                android.view.View.MeasureSpec.makeMeasureSpec(0, android.view.View.MeasureSpec.UNSPECIFIED),
                android.view.View.MeasureSpec.makeMeasureSpec(0, android.view.View.MeasureSpec.UNSPECIFIED)
            )
            // 强制布局
            layout(0, 0, measuredWidth, measuredHeight)
            actualWidth = measuredWidth
            actualHeight = measuredHeight
        }

        // 创建 bitmap 并渲染视图
        val bitmap = Bitmap.createBitmap(actualWidth, actualHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        draw(canvas)
        return bitmap
    }
}
