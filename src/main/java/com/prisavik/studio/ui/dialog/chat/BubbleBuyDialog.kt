/*
 * Builds a full-screen purchase confirmation that puts priceCoin and name into one sentence and
 * colors the price part. Both callbacks are read in onCreate, so they must be assigned before
 * show(). Confirm runs onConfirm before dismissing, and cancel only dismisses.
 */
package com.prisavik.studio.ui.dialog.chat

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.widget.FrameLayout
import android.widget.TextView

import com.prisavik.studio.R
import com.prisavik.studio.common.utils.FontManager

class BubbleBuyDialog(
    context: Context,
    private val name: String,
    private val priceCoin: Long
) : Dialog(context, R.style.FullScreenDialog) {

    private var onConfirm: (() -> Unit)? = null
    private var showNativeAdView: ((FrameLayout) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_bubble_buy)

        val tvBuyText = findViewById<TextView>(R.id.tv_buy_text)
        tvBuyText.text = buildBuyText()
        FontManager.applyFont(tvBuyText, Typeface.BOLD)

        findViewById<TextView>(R.id.tv_cancel).setOnClickListener { dismiss() }
        findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            onConfirm?.invoke()
            dismiss()
        }

        showNativeAdView?.invoke(findViewById(R.id.nativeAdView))
    }

    private fun buildBuyText(): CharSequence {
        val full = "确认花${priceCoin}心动币购买${name}吗"
        val amount = "${priceCoin}心动币"
        // The amount text follows a fixed prefix and comes before name in full, so its first
        // occurrence is always the price slot. For example, priceCoin 30 colors only the price
        // even if name repeats that same text.
        val amountStart = full.indexOf(amount)
        return SpannableStringBuilder(full).apply {
            if (amountStart >= 0) {
                // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the price from
                // taking the color.
                setSpan(
                    ForegroundColorSpan(Color.parseColor("#9A47FF")),
                    amountStart,
                    amountStart + amount.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }
    }

    fun setOnConfirm(listener: () -> Unit) {
        onConfirm = listener
    }

    fun setShowNativeAdView(listener: (FrameLayout) -> Unit) {
        showNativeAdView = listener
    }
}
