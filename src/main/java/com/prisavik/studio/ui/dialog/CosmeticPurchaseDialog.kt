/*
 * Asks the user to confirm buying a cosmetic item for a given coin cost, with the amount
 * highlighted in a set color. Cancel and a tap on the root view dismiss the dialog. Confirm only
 * calls tipListener.confirm(), so the listener decides whether and when to close. The listener
 * also receives the ad container once, in onCreate.
 */
package com.prisavik.studio.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.prisavik.studio.R
import com.prisavik.studio.common.utils.FontManager

class CosmeticPurchaseDialog(
    private val context: Context,
    private val cosmeticName: String,
    private val coinCost: Long
) : Dialog(context, R.style.FullScreenDialog) {

    /**
     * Set this before show(), because showNativeAdView is called only once, from onCreate.
     */
    // Set both as tipListener = and setTipListener(...)
    @set:JvmName("setTipListenerValue")
    var tipListener: TipListener? = null

    fun setTipListener(listener: TipListener?) { tipListener = listener }

    /**
     * These views are null until onCreate has run.
     */
    private var tvContent: TextView? = null
    private var tvCancel: TextView? = null
    private var tvSure: TextView? = null

    private var nativeAdView: FrameLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_cosmetic_purchase_confirm)

        val root = findViewById<View>(R.id.root_rl)
        val tvTitle = findViewById<TextView>(R.id.tv_title)
        tvContent = findViewById(R.id.tv_content)
        tvCancel = findViewById(R.id.tv_cancel)
        tvSure = findViewById(R.id.tv_sure)

        nativeAdView = findViewById(R.id.nativeAdView)

        // The text is built once, so changing the cost later does not update it.
        tvContent?.text = buildContent()

        FontManager.applyFont(tvTitle, 1)
        FontManager.applyFont(tvContent, 1)
        FontManager.applyFont(tvCancel, 1)
        FontManager.applyFont(tvSure, 1)

        // Cancel only dismisses and does not notify the listener.
        tvCancel?.setOnClickListener { dismiss() }
        // The dialog stays open after confirm unless the listener dismisses it.
        tvSure?.setOnClickListener {
            tipListener?.confirm()
        }

        // A click that reaches the root view closes the dialog without a callback.
        root?.setOnClickListener {
            dismiss()
        }

        tipListener?.showNativeAdView(nativeAdView)
    }

    /**
     * For coinCost 50, coinText is "50心动币" (5 characters). start is 3, the length of the prefix,
     * and end is 3 + 5 = 8, so the span covers the number and the unit. EXCLUSIVE_EXCLUSIVE keeps
     * the span from growing over text inserted at its edges.
     */
    private fun buildContent(): CharSequence {
        val coinText = "${coinCost}心动币"
        val full = "确认花${coinText}购买${cosmeticName}吗"
        val ssb = SpannableString(full)
        val start = "确认花".length
        val end = start + coinText.length
        ssb.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(context, R.color.color_a87bff)),
            start,
            end,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        return ssb
    }

    interface TipListener {
        fun confirm()

        fun showNativeAdView(nativeAdView: FrameLayout?)
    }
}
