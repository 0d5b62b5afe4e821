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
 * 看广告解锁提示弹窗：标题、说明与「观看视频 n/adCount」进度；看满后回调 completeLookAds 并关闭
 */
class TipDialog2(
    context: Context,
    var mTitle: String,
    var mContent: String,
    var adCount: Int = 1
) : Dialog(context, R.style.FullScreenDialog) {

    // Set both as tipListener = and setTipListener(...)
    @set:JvmName("setTipListenerValue")
    var tipListener: TipListener? = null

    fun setTipListener(listener: TipListener?) { tipListener = listener }

    /** 本弹窗的广告组 id，看广告与完成回调都带上它 */
    val adGroupId: String = AdIdGenerator.generateIdForAdGroupId()

    private var lookAds: TextView? = null
    private var adNum = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_tip2)
        FontManager.applyFontByTag(window?.decorView)
        findViewById<TextView>(R.id.title)?.text = mTitle
        findViewById<TextView>(R.id.content)?.text = mContent
        lookAds = findViewById(R.id.lookAds)
        lookAds?.text = "观看视频${adNum}/${adCount}"
        lookAds?.setOnClickListener { tipListener?.lookAds(adGroupId) }
        findViewById<ImageView>(R.id.close)?.setOnClickListener { dismiss() }
        tipListener?.showNativeAdView(findViewById(R.id.nativeAdView))
    }

    /** 看完一次广告：进度加一，看满则完成并关闭 */
    fun lookAdsAdd() {
        adNum++
        lookAds?.text = "观看视频${adNum}/${adCount}"
        if (adNum >= adCount) {
            tipListener?.completeLookAds(adGroupId)
            dismiss()
        }
    }

    override fun dismiss() {
        super.dismiss()
        tipListener?.close()
    }

    interface TipListener {
        fun showNativeAdView(nativeAdView: FrameLayout?)
        fun lookAds(groupId: String)
        fun completeLookAds(groupId: String)
        fun close()
    }
}
