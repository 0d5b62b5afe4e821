/*
 * Collects a form of address in a full-screen dialog and hands it to TipListener.sure. An empty
 * field shows a toast instead. Confirming does not dismiss, so the listener decides when to close.
 * Every dismiss, including the one from the back text, calls close. tipListener must be set before
 * show() because the ad container is handed over in onCreate.
 */
package com.prisavik.studio.ui.dialog.chat

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView

import com.cssky.splash.util.ToastUtils
import com.prisavik.studio.R

class ChangeAppellationDialog(context: Context) : Dialog(context, R.style.FullScreenDialog) {
    // Set both as tipListener = and setTipListener(...)
    @set:JvmName("setTipListenerValue")
    var tipListener: TipListener? = null

    fun setTipListener(listener: TipListener?) { tipListener = listener }
    private var nickname: EditText? = null
    private var back: TextView? = null
    private var sure: TextView? = null
    var nativeAdView: FrameLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_change_appellation)
        nickname = findViewById(R.id.nickname)
        back = findViewById(R.id.back)
        sure = findViewById(R.id.sure)
        nativeAdView = findViewById(R.id.nativeAdView)
        init()
    }

    private fun init() {
        tipListener?.showNativeAdView(nativeAdView)
        back?.setOnClickListener { dismiss() }
        sure?.setOnClickListener {
            // Only a zero-length entry is rejected here; input made of spaces passes.
            if (TextUtils.isEmpty(nickname?.text.toString())) {
                ToastUtils.showMessage(context, "请输入称呼")
                return@setOnClickListener
            }
            tipListener?.sure(nickname?.text.toString())
        }
    }

    override fun dismiss() {
        super.dismiss()
        tipListener?.close()
    }

    interface TipListener {
        fun sure(nickname: String?)
        fun close()
        fun showNativeAdView(nativeAdView: FrameLayout?)
    }
}
