/*
 * Implements an unlock prompt offering two routes: watching a number of videos or paying coins.
 * Each instance creates one adGroupId and passes it to both lookAds and completeLookAds, so the
 * caller can match ad results to this dialog. The caller reports each finished video through
 * lookAdsAdd, and reaching adCount fires completeLookAds and closes the dialog. tipListener must
 * be set before show(), because onCreate's init is the only place showNativeAdView is called.
 */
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
import com.prisavik.studio.common.utils.GlideUtil

class MomentInviteDialog(
    context: Context,
    var mTitle: String,
    var mContent: String,
    var adCount: Int = 1,
    var coinCount: Int = 1,
    var type: Int = 1,
    var avatarUrl: String? = null
) : Dialog(context, R.style.FullScreenDialog) {

    interface TipListener {
        fun showNativeAdView(nativeAdView: FrameLayout?)
        fun lookAds(groupId: String)
        fun payCoin()
        fun completeLookAds(groupId: String)
        fun close()
    }

    /**
     * These views are null until onCreate. Changes made to fields before then are applied by init
     * instead.
     */
    var lookAds: TextView? = null
    var payCoin: TextView? = null
    var title: TextView? = null
    var content: TextView? = null
    var close: ImageView? = null
    var roleHeadImg: ImageView? = null
    var nativeAdView: FrameLayout? = null

    /**
     * These flags are read by init and setUnlockInfo. Changing them later by hand does not update
     * visibility.
     */
    private var showLookAds = true
    private var showPayCoin = true

    fun setShowLookAds(show: Boolean) {
        showLookAds = show
    }

    fun setShowPayCoin(show: Boolean) {
        showPayCoin = show
    }
    private var adNum = 0
    val adGroupId: String = AdIdGenerator.generateIdForAdGroupId()

    private var tipListener: TipListener? = null

    fun setTipListener(listener: TipListener?) {
        tipListener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_moment_invite)
        FontManager.applyFontByTag(window?.decorView)
        lookAds = findViewById(R.id.lookAds)
        payCoin = findViewById(R.id.payCoin)
        title = findViewById(R.id.title)
        content = findViewById(R.id.content)
        close = findViewById(R.id.close)
        roleHeadImg = findViewById(R.id.roleHeadImg)
        nativeAdView = findViewById(R.id.nativeAdView)
        init()
    }

    private fun init() {
        title?.text = mTitle
        content?.text = mContent
        // The avatar is loaded once at creation, so later changes to avatarUrl are not shown.
        roleHeadImg?.let { GlideUtil.loadCircleImage(context, avatarUrl, it) }
        updateLookAdsText()
        lookAds?.apply {
            visibility = if (showLookAds) android.view.View.VISIBLE else android.view.View.GONE
            setOnClickListener { tipListener?.lookAds(adGroupId) }
        }
        payCoin?.apply {
            text = "$coinCount 心动币"
            visibility = if (showPayCoin) android.view.View.VISIBLE else android.view.View.GONE
            setOnClickListener { tipListener?.payCoin() }
        }
        close?.setOnClickListener { dismiss() }
        tipListener?.showNativeAdView(nativeAdView)
    }

    private fun updateLookAdsText() {
        // For example, adNum 1 and adCount 3 give "观看视频 1/3".
        lookAds?.text = "观看视频 $adNum/$adCount"
    }

    /** 设置已观看广告数，required 大于 0 时同时更新所需广告数 */
    fun setAdProgress(completed: Int, required: Int) {
        // Negative counts clamp to 0, and a required value of 0 or less keeps the current adCount.
        // This only updates the text and never fires completion, even when completed reaches
        // adCount.
        adNum = completed.coerceAtLeast(0)
        if (required > 0) adCount = required
        updateLookAdsText()
    }

    fun lookAdsAdd() {
        // With adCount 0 nothing happens. With adCount 2, the second call shows 2/2, fires
        // completeLookAds, then dismisses.
        if (adCount > 0) {
            adNum++
            updateLookAdsText()
            if (adNum >= adCount) {
                // Completion is reported before dismiss, so the listener sees completeLookAds
                // before close.
                tipListener?.completeLookAds(adGroupId)
                dismiss()
            }
        }
    }

    /**
     * Unlike setAdProgress, this leaves adNum unchanged and takes adCount as given, including 0.
     */
    fun setUnlockInfo(adCount: Int, coinCount: Int, showLookAds: Boolean, showPayCoin: Boolean) {
        this.adCount = adCount
        this.coinCount = coinCount
        this.showLookAds = showLookAds
        this.showPayCoin = showPayCoin
        updateLookAdsText()
        lookAds?.visibility = if (showLookAds) android.view.View.VISIBLE else android.view.View.GONE
        payCoin?.apply {
            text = "$coinCount 心动币"
            visibility = if (showPayCoin) android.view.View.VISIBLE else android.view.View.GONE
        }
    }

    /**
     * close also fires after the automatic dismiss that follows completion.
     */
    override fun dismiss() {
        super.dismiss()
        tipListener?.close()
    }
}
