/*
 * Shows a tip dialog with a close button, a button that goes to customer service, and an ad
 * container. The companion entry point keeps at most one such dialog at a time: it tracks the
 * showing dialog through a weak reference, clears it on dismiss, and skips the call when the
 * activity is finishing or destroyed. Each button dismisses first and then runs its optional
 * callback.
 */
package com.prisavik.studio.ui.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import com.prisavik.studio.R
import com.prisavik.studio.common.utils.CustomerUtils
import com.prisavik.studio.common.utils.FontManager
import java.lang.ref.WeakReference

class DoubleTipDialog(context: Context) : Dialog(context, R.style.FullScreenDialog) {

    /**
     * These views are public but are assigned only in onCreate, so they are null before show().
     */
    var closeBtn: View? = null
    var sureBtn: View? = null
    var nativeAdView: FrameLayout? = null
    var onClose: (() -> Unit)? = null
    var onContactService: (() -> Unit)? = null

    companion object {
        /**
         * A weak reference does not keep a dismissed dialog or its activity alive.
         */
        private var showingDialog: WeakReference<DoubleTipDialog>? = null

        fun showNotHighValue(activity: Activity) {
            if (activity.isFinishing || activity.isDestroyed) return
            // A second call while a dialog is still showing does nothing.
            if (showingDialog?.get()?.isShowing == true) return

            val dialog = DoubleTipDialog(activity)
            // onClose is left unset here, so the close button just dismisses.
            dialog.onContactService = { CustomerUtils.onLineCustomer(activity) }
            // Clearing the reference on dismiss lets the next call show a new dialog.
            dialog.setOnDismissListener { showingDialog = null }

            showingDialog = WeakReference(dialog)
            dialog.show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_double_tip)
        FontManager.applyFontByTag(window?.decorView)

        closeBtn = findViewById(R.id.closeBtn)
        sureBtn = findViewById(R.id.sureBtn)
        nativeAdView = findViewById(R.id.nativeAdView)

        init()
    }

    private fun init() {
        closeBtn?.setOnClickListener {
            dismiss()
            onClose?.invoke()
        }
        sureBtn?.setOnClickListener {
            dismiss()
            onContactService?.invoke()
        }
    }
}
