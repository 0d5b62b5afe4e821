/*
 * Holds the user in a prompt that cannot be cancelled until three ads have been watched, then
 * saves FIRST_LOOK_ADS and closes. The button asks the listener to start an ad and passes the
 * count so far. The caller reports each finished ad through addAds.
 */
package com.prisavik.studio.ui.dialog.home

import android.content.Context
import android.view.LayoutInflater
import com.prisavik.studio.R
import com.prisavik.studio.common.base.BaseDialog
import com.prisavik.studio.common.utils.SpUtil
import com.prisavik.studio.databinding.DialogFirstUnlockBinding

class FirstUnlockDialog(context: Context):
    BaseDialog<DialogFirstUnlockBinding>(context,R.style.UpdataDialog) {
    private var tipListener:TipListener?=null
    private var adsNum=0
    override fun getViewBinding(inflater: LayoutInflater): DialogFirstUnlockBinding {
        return DialogFirstUnlockBinding.inflate(inflater)
    }

    override fun initData() {
        super.initData()
        // Back and outside taps cannot dismiss it, so reaching three in addAds is the dialog's own
        // way out.
        setCancelable(false)
    }

    override fun dismiss() {
        super.dismiss()
        tipListener?.close()
    }

    override fun initClick() {
        super.initClick()
        binding.button.setOnClickListener {
            tipListener?.sure(adsNum)
        }
    }

    // After the third watched ad the unlock is stored and the dialog closes.
    fun addAds(){
        adsNum++
        if (adsNum>=3){
            SpUtil.putBoolean(context, "FIRST_LOOK_ADS",true)
            tipListener?.complete()
            dismiss()
        }
    }
    fun fail(){
    }

    fun setTipListener(listener: TipListener) {
        tipListener = listener
    }

    interface TipListener{
        fun close()
        fun sure(adsNum:Int)
        fun complete()
    }
}
