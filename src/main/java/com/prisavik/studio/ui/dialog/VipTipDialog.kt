/*
 * Shows a fixed full-screen notice that the chat quota is used up, with a button leading to VIP
 * and a slot for a native ad. All texts are hard-coded, and the title font is applied by file name
 * through RemoteFontManager.
 */
package com.prisavik.studio.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.prisavik.studio.R
import com.prisavik.studio.common.utils.RemoteFontManager

class VipTipDialog(
    context: Context
) : Dialog(context, R.style.FullScreenDialog) {
    var root_rl: RelativeLayout? = null
    var sure: TextView? = null
    var title: TextView? = null
    var content: TextView? = null
    var nativeAdView: FrameLayout? = null
    private var tipListener: TipListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_tip2)
        root_rl = findViewById(R.id.root_rl)
        sure = findViewById(R.id.sure)
        title = findViewById(R.id.title)
        content = findViewById(R.id.content)
        nativeAdView = findViewById(R.id.nativeAdView)
        init()
    }

    private fun init() {
        title?.text = "温馨提示"
        title?.let {
            RemoteFontManager.applyFont(it, "source_han_serif_cn_heavy.otf")
        }
        content?.text = "您的聊天次数已用尽"
        sure?.text = "前往开通VIP"
        // The VIP button only calls goVIP and leaves the dialog open.
        sure?.setOnClickListener {
            tipListener?.goVIP()
        }
        root_rl?.setOnClickListener {
            //点击空白处
            dismiss()
        }
        // The ad slot is handed to the listener only here, during onCreate, so tipListener must be
        // set before the first show().
        tipListener?.showNativeAdView(nativeAdView)
    }

    fun setTipListener(listener: TipListener) {
        tipListener = listener
    }

    interface TipListener {
        fun close()
        fun goVIP()
        fun showNativeAdView(nativeAdView: FrameLayout?)
    }
}
