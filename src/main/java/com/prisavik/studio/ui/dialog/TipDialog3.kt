/*
 * Shows a full-screen tip dialog with an optional title, a message, cancel and confirm buttons, a
 * close icon and a slot for a native ad. The constructor values are copied into the views only
 * once, in onCreate, so changing them after the first show has no effect. tipListener must be set
 * before show(), because init() passes it the ad container at that point.
 */
package com.prisavik.studio.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.prisavik.studio.R
import com.prisavik.studio.common.utils.FontManager

/**
 * 带标题支持的提示弹窗（dialog_tip3），标题可选。
 */
class TipDialog3(
    private val context: Context,
    var mContent: String,
    var btnText: String,
    var mTitle: String? = null,
    var cancelText: String = "取消",
) : Dialog(context, R.style.FullScreenDialog) {

    var root_rl: RelativeLayout? = null
    var tvTitle: TextView? = null
    var tvContent: TextView? = null
    var cancel: TextView? = null
    var sure: TextView? = null
    var nativeAdView: FrameLayout? = null
    // Assigned both as a property and through setTipListener; the JVM setter is renamed so the two
    // do not clash.
    @set:JvmName("assignTipListener")
    var tipListener: TipListener? = null

    var btnClose: ImageView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_tip3)
        root_rl = findViewById(R.id.root_rl)
        tvTitle = findViewById(R.id.tv_title)
        tvContent = findViewById(R.id.tv_content)
        cancel = findViewById(R.id.tv_cancel)
        sure = findViewById(R.id.tv_sure)
        btnClose = findViewById(R.id.close)
        nativeAdView = findViewById(R.id.nativeAdView)
        init()
    }

    private fun init() {
        setTitleText(mTitle)
        tvContent?.text = mContent
        cancel?.text = cancelText
        sure?.text = btnText

        FontManager.applyFont(tvContent, 1)
        FontManager.applyFont(cancel, 1)
        FontManager.applyFont(sure, 1)

        cancel?.setOnClickListener {
            //取消按钮
            dismiss()
        }

        // Confirm only notifies the listener and leaves the dialog open, so the listener decides
        // whether to dismiss.
        sure?.setOnClickListener {
            //确定按钮
            tipListener?.confirm()
        }
        // Tapping the full-screen root dismisses the dialog, the same as cancel and the close
        // icon.
        root_rl?.setOnClickListener {
            dismiss()
        }
        btnClose?.setOnClickListener {
            //关闭
            dismiss()
        }

        tipListener?.showNativeAdView(nativeAdView)
    }

    private fun setTitleText(title: String?) {
        // A null, empty or whitespace-only title hides the title view and leaves the content
        // margin as the layout defines it.
        if (title.isNullOrBlank()) {
            tvTitle?.visibility = View.GONE
            return
        }
        tvTitle?.text = title
        tvTitle?.visibility = View.VISIBLE
        FontManager.applyFont(tvTitle, 2)
        // The extra 18dp top margin on the content is applied only when its parent gives it
        // LinearLayout params; otherwise it is skipped without notice.
        val params = tvContent?.layoutParams as? LinearLayout.LayoutParams
        if (params != null) {
            params.topMargin = dp2px(18f)
            tvContent?.layoutParams = params
        }
    }

    private fun dp2px(dp: Float): Int {
        val scale = context.resources.displayMetrics.density
        // Adding 0.5 rounds to the nearest pixel: at density 2.75, 18dp gives 49.5 + 0.5 = 50 px.
        return (dp * scale + 0.5f).toInt()
    }

    fun setTipListener(listener: TipListener?) {
        tipListener = listener
    }

    interface TipListener {
        fun confirm()
        fun showNativeAdView(nativeAdView: FrameLayout?)
    }

}
