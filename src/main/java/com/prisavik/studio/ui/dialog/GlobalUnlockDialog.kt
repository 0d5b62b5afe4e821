/*
 * Shows a full-screen dialog that unlocks something either by watching a set number of videos or
 * by paying coins, handing every user action to a TipListener. onCreate inflates the layout and
 * binds the views, then init fills in the texts, applies the visibility flags, wires the clicks
 * and passes the ad container to the listener. So tipListener, showLookAds and showPayCoin must be
 * set before the dialog is first shown. Progress is adNum out of adCount, and reaching the target
 * reports completion and closes the dialog.
 */
package com.prisavik.studio.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.prisavik.studio.R
import com.prisavik.studio.ad.AdIdGenerator
import com.prisavik.studio.common.utils.FontManager
import com.prisavik.studio.common.utils.LogUtil

class GlobalUnlockDialog(
    context: Context,
    var mTitle: String,
    var mContent: String,
    var adCount: Int = 1,
    var coinCount: Int = 1
) : Dialog(context, R.style.FullScreenDialog) {

    // Set both as tipListener = and setTipListener(...)
    @set:JvmName("setTipListenerValue")
    var tipListener: TipListener? = null

    fun setTipListener(listener: TipListener?) { tipListener = listener }

    var lookAds: TextView? = null
    var payCoin: TextView? = null
    var close: ImageView? = null
    var title: TextView? = null
    var content: TextView? = null
    var nativeAdView: FrameLayout? = null
    /**
     * Generated once per dialog and passed to both lookAds and completeLookAds, so the listener
     * can match a finished run to the request that started it.
     */
    val adGroupId: String = AdIdGenerator.generateIdForAdGroupId()
    
    private var adNum = 0
    var showLookAds = true
    var showPayCoin = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_global_unlock)
        FontManager.applyFontByTag(window?.decorView)
        lookAds = findViewById(R.id.lookAds)
        payCoin = findViewById(R.id.payCoin)
        title = findViewById(R.id.title)
        content = findViewById(R.id.content)
        close = findViewById(R.id.close)
        nativeAdView = findViewById(R.id.nativeAdView)
        init()
    }

    private fun init() {
        title?.setText(mTitle)
        content?.setText(mContent)
        
        lookAds?.setText("观看视频${adNum}/${adCount}")
        payCoin?.setText("${coinCount} 心动币")
        
        // The flags are read only here, during onCreate, so changing them after the first show has
        // no effect.
        lookAds?.visibility = if (showLookAds) View.VISIBLE else View.GONE
        payCoin?.visibility = if (showPayCoin) View.VISIBLE else View.GONE

        lookAds?.setOnClickListener { tipListener?.lookAds(adGroupId) }
        payCoin?.setOnClickListener { tipListener?.payCoin() }

        close?.setOnClickListener { dismiss() }

        tipListener?.showNativeAdView(nativeAdView)
    }

    /**
     * 观看视频后增加进度
     */
    fun lookAdsAdd() {
        // With adCount 2, the first call shows 1/2 and the second shows 2/2, calls completeLookAds
        // and then dismisses.
        adNum++
        lookAds?.setText("观看视频${adNum}/${adCount}")
        if (adNum >= adCount) {
            tipListener?.completeLookAds(adGroupId)
            dismiss()
        }
    }

    // Sets the watched count (never below 0); the required count only changes when positive
    fun setAdProgress(completed: Int, required: Int) {
        adNum = completed.coerceAtLeast(0)
        // Unlike lookAdsAdd, this never fires completeLookAds or dismisses, even when adNum
        // already meets adCount.
        if (required > 0) {
            adCount = required
        }
        lookAds?.setText("观看视频${adNum}/${adCount}")
    }

    override fun dismiss() {
        // super.dismiss runs only while the decor view is attached, and an
        // IllegalArgumentException from it is logged and swallowed.
        if (window?.decorView?.isAttachedToWindow == true) {
            try {
                super.dismiss()
            } catch (e: IllegalArgumentException) {
                LogUtil.e("GlobalUnlockDialog", "dismiss ignored: ${e.message}")
            }
        }
        // Runs on every dismiss call, attached or not, so repeated calls notify the listener
        // repeatedly.
        tipListener?.close()
    }

    interface TipListener {
        fun showNativeAdView(nativeAdView: FrameLayout?)
        fun lookAds(groupId: String)
        fun completeLookAds(groupId: String)
        fun payCoin()
        fun close()
    }
}
