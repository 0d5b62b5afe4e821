package com.prisavik.studio.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.prisavik.studio.R
import com.prisavik.studio.ad.AdIdGenerator

/**
 * 看广告解锁的提示弹窗：需看 adCount 次激励视频。每次看完由页面调用 lookAdsAdd()，
 * 看满后回调 completeLookAds(groupId) 并关闭；同一弹窗内的广告共用一个广告组 id。
 * tipListener 须在 show() 前设置，原生广告容器在 onCreate 时交给它。
 */
class TipDialog2(
    context: Context,
    private val title: String,
    private val content: String,
    private val adCount: Int
) : Dialog(context, R.style.FullScreenDialog) {

    private var tipListener: TipListener? = null
    private var titleView: TextView? = null
    private var contentView: TextView? = null
    private var lookAds: TextView? = null
    private var back: ImageView? = null
    private var nativeAdView: FrameLayout? = null

    /** 已看完的广告数 */
    var watched = 0
        private set
    val groupId: String = AdIdGenerator.generateIdForAdGroupId()

    fun setTipListener(listener: TipListener?) {
        tipListener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_look_ads_tip)
        titleView = findViewById(R.id.title)
        contentView = findViewById(R.id.content)
        lookAds = findViewById(R.id.lookAds)
        back = findViewById(R.id.back)
        nativeAdView = findViewById(R.id.nativeAdView)
        titleView?.text = title
        contentView?.text = content
        showProgress()
        lookAds?.setOnClickListener { tipListener?.lookAds(groupId) }
        // 用户主动关闭才回调 close，看满广告后的关闭不回调
        back?.setOnClickListener {
            dismiss()
            tipListener?.close()
        }
        tipListener?.showNativeAdView(nativeAdView)
    }

    /** 记一次看完的广告；看满 adCount 次时回调 completeLookAds 并关闭 */
    fun lookAdsAdd() {
        watched++
        showProgress()
        if (watched >= adCount.coerceAtLeast(1)) {
            dismiss()
            tipListener?.completeLookAds(groupId)
        }
    }

    private fun showProgress() {
        lookAds?.text = "观看视频$watched/${adCount.coerceAtLeast(1)}"
    }

    interface TipListener {
        fun close()
        fun showNativeAdView(nativeAdView: FrameLayout?)
        fun lookAds(groupId: String)
        fun completeLookAds(groupId: String)
    }
}
