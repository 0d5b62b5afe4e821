package com.prisavik.studio.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.prisavik.studio.R
import com.prisavik.studio.ad.AdIdGenerator
import com.prisavik.studio.common.utils.FontManager

/**
 * 通用奖励弹框：标题、奖励心动币、左右两个按钮（右按钮为看广告，带本次广告组 id）与底部原生广告位。
 * 锁定时两个按钮都不可点。
 */
class GlobalTipDialog(
    context: Context,
    private val title: String,
    private val leftText: String,
    private val rightText: String,
    private val coin: Int
) : Dialog(context, R.style.FullScreenDialog) {

    interface TipListener {
        fun close()
        fun leftBtnClick()
        fun rightBtnClick(groupId: String)
        fun showNativeAdView(nativeAdView: FrameLayout?)
    }

    private var tipListener: TipListener? = null
    private var locked = false
    private var leftBtn: TextView? = null
    private var rightBtn: TextView? = null

    fun setTipListener(listener: TipListener?) {
        tipListener = listener
    }

    fun setLocked(locked: Boolean) {
        this.locked = locked
        leftBtn?.isEnabled = !locked
        rightBtn?.isEnabled = !locked
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_global_tip)
        setCanceledOnTouchOutside(false)
        FontManager.applyFontByTag(window?.decorView)
        findViewById<TextView>(R.id.tvTitle).text = title
        findViewById<TextView>(R.id.tvCoin).text = "+${coin}心动币"
        leftBtn = findViewById(R.id.btnLeft)
        rightBtn = findViewById(R.id.btnRight)
        leftBtn?.text = leftText
        rightBtn?.text = rightText
        setLocked(locked)
        leftBtn?.setOnClickListener { if (!locked) tipListener?.leftBtnClick() }
        rightBtn?.setOnClickListener {
            if (!locked) tipListener?.rightBtnClick(AdIdGenerator.generateIdForAdGroupId())
        }
        findViewById<ImageView>(R.id.close).setOnClickListener {
            dismiss()
            tipListener?.close()
        }
        tipListener?.showNativeAdView(findViewById(R.id.nativeAdView))
    }
}
