/*
 * Tells the user they have too few coins, using either a fixed message or one built from the
 * current and missing amounts. It also hands an ad container to a listener. The dialog never
 * dismisses itself: cancel, back and recharge only forward to tipListener, which must close it.
 * The listener has to be set before show(), because the ad request happens once, in onCreate.
 */
package com.prisavik.studio.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.prisavik.studio.R
import com.prisavik.studio.common.utils.FontManager

class CosmeticCoinShortDialog(
    context: Context,
    private val currentCoin: Long = 0,
    private val shortCoin: Long = 0,
    private val fixedContent: String? = null,
) : Dialog(context, R.style.FullScreenDialog) {

    /**
     * The setter gets a different JVM name so that it does not clash with the explicit
     * setTipListener method, which has the same signature.
     */
    @set:JvmName("setTipListenerValue")
    var tipListener: TipListener? = null

    fun setTipListener(listener: TipListener?) { tipListener = listener }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_cosmetic_coin_short)
        // 按标签为对话框视图应用自定义字体
        FontManager.applyFontByTag(window?.decorView)

        val content = findViewById<TextView>(R.id.content)
        val tvCancel = findViewById<TextView>(R.id.tv_cancel)
        val tvRecharge = findViewById<TextView>(R.id.tv_recharge)
        val ivBack = findViewById<ImageView>(R.id.back)
        val nativeAdView = findViewById<FrameLayout>(R.id.nativeAdView)

        // 根据传入的参数设置动态文字内容
        content.text = fixedContent ?: "当前心动币 $currentCoin，购买还差 $shortCoin"

        // 设置关闭按钮
        tvCancel.setOnClickListener {
            // Cancel and the back icon call the same listener method, so they act the same way.
            tipListener?.cancel()
        }

        ivBack.setOnClickListener {
            tipListener?.cancel()
        }

        tvRecharge.setOnClickListener {
            tipListener?.recharge()
        }

        // 显示原生广告
        tipListener?.showNativeAdView(nativeAdView)
    }

    interface TipListener {
        fun cancel()
        fun recharge()
        fun showNativeAdView(nativeAdView: FrameLayout?)
    }
}
