/*
 * Shows a dialog with a tip text and a native ad slot, and forwards user actions to a TipListener.
 * Tapping look asks the listener to run an ad for this dialog's ad group. It passes the count
 * recorded through addNum plus one. Every dismissal notifies close.
 */
package com.prisavik.studio.ui.dialog.home

import android.content.Context
import android.view.LayoutInflater
import android.widget.FrameLayout

import com.prisavik.studio.R
import com.prisavik.studio.ad.AdIdGenerator
import com.prisavik.studio.common.base.BaseDialog
import com.prisavik.studio.databinding.DialogUnlockBinding

class UnlockDialog(
    context: Context,
    private val tip: String?,
    private val unlock: Boolean = true
) : BaseDialog<DialogUnlockBinding>(context, R.style.UpdataDialog) {
    private val adGroupId = AdIdGenerator.generateIdForAdGroupId()
    private var tipListener: TipListener? = null
    /**
     * Only addNum increments this. After two addNum calls, a tap on look passes 3 to sure.
     */
    private var hasLookAdNum=0

    override fun getViewBinding(inflater: LayoutInflater): DialogUnlockBinding {
        return DialogUnlockBinding.inflate(inflater)
    }

    override fun initClick() {
        super.initClick()
        // The same tip fills both text views. A null tip leaves them empty.
        binding.tip.text = tip
        binding.tip2.text = tip
        binding.bgUnlockDialog.setBackgroundResource(R.drawable.bg_unlock_dialog2)

        binding.close.setOnClickListener {
            dismiss()
        }
        binding.look.setOnClickListener {
            tipListener?.sure(adGroupId, hasLookAdNum+1)
        }
        binding.apply {
            // This reaches the listener only if setTipListener was called before this code runs.
            // Otherwise the ad slot is never filled.
            tipListener?.loadNativeAd(nativeAdView)
        }

    }
    fun addNum(){
        hasLookAdNum++
    }
    override fun dismiss() {
        super.dismiss()
        tipListener?.close()
    }

    interface TipListener {
        fun sure(
            adGroupId: String,
            lookAdNum: Int
        )
        /**
         * These empty defaults let a listener implement only sure.
         */
        fun close(){

        }
        fun loadNativeAd(nativeAdView: FrameLayout){

        }
    }

    fun setTipListener(listener: TipListener) {
        this.tipListener = listener
    }

}
