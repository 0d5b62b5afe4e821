/*
 * Shows a full-screen dialog with one image, picked by a Type, and a close button that stays
 * locked for three seconds. onCreate sizes the window, sets the image and starts the countdown,
 * and initData wires the clicks. Both the image click and the close click dismiss first and then
 * tell the listener. show() passes the layout's nativeAdView to the listener once the dialog is
 * up, so setListener must come before show for any callback to fire.
 */
package com.prisavik.studio.ui.dialog.h5

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Point
import android.os.Bundle
import android.os.CountDownTimer
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.prisavik.studio.R
import com.prisavik.studio.common.base.BaseDialog
import com.prisavik.studio.databinding.DialogSimpleImageBinding

class SimpleImageDialog(private val type: Type, context: Context) :
    BaseDialog<DialogSimpleImageBinding>(context, R.style.FullScreenDialog) {
    /**
     * Each case fixes only the drawable for the image view; onCreate reads resId once, so the
     * picture cannot change after creation.
     */
    sealed class Type(@Suppress("PropertyName") val resId: Int) {
        object SignMissSignComplete : Type(R.drawable.dialog_bg_sigin_miss_sign_complete)
        object SignMissSign : Type(R.drawable.dialog_bg_sigin_miss_sign)
        object TodayTaskComplete : Type(R.drawable.dialog_bg_today_task_complete)
        object HasMissSign : Type(R.drawable.dialog_bg_has_sign)
        object TaskGuide : Type(R.drawable.dialog_task_guide)
        object TaskWanLiu : Type(R.drawable.dialog_bg_wl)
        object Error : Type(R.drawable.dialog_bg_error)
    }

    private var listener: IClickListener? = null
    fun setListener(listener: IClickListener) {
        this.listener = listener
    }

    private var countDownTimer: CountDownTimer? = null

    override fun getViewBinding(inflater: LayoutInflater): DialogSimpleImageBinding {
        return DialogSimpleImageBinding.inflate(inflater)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window?.run {
            val point = Point()
            windowManager.defaultDisplay.getSize(point)
            // The dialog spans the full screen width, while its height follows the layout's
            // content and it stays centred.
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.CENTER)
        }
        setCanceledOnTouchOutside(false)
        binding.image.setImageResource(type.resId)
        startCloseCountDown()
    }

    // The close button stays disabled until the countdown has finished
    private fun startCloseCountDown() {
        binding.close.isEnabled = false
        // Cancelling any earlier timer first stops two countdowns from writing to the same views
        // if this runs again.
        countDownTimer?.cancel()
        countDownTimer = object : CountDownTimer(3 * 1000, 1000) {
            @SuppressLint("SetTextI18n")
            override fun onTick(millisUntilFinished: Long) {
                // Integer division drops the fraction, so the +1 rounds up: 2400 ms left gives 2 +
                // 1 = 3, and the label counts 3, 2, 1 instead of 2, 1, 0.
                val num = (millisUntilFinished / 1000).toInt() + 1
                binding.tvCloseTime.text = "${num}s后可关闭"
            }

            override fun onFinish() {
                binding.close.isEnabled = true
                binding.tvCloseTime.visibility = View.INVISIBLE
            }
        }.apply { start() }
    }

    override fun initData() {
        binding.image.setOnClickListener {
            dismiss()
            listener?.onClick()
        }
        binding.close.setOnClickListener {
            dismiss()
            listener?.onClose()
        }
    }

    override fun onStop() {
        super.onStop()
        // Cancelling here stops further ticks from touching the views once the dialog is no longer
        // visible.
        countDownTimer?.cancel()
    }

    override fun show() {
        // Android's show() runs onCreate on first use, so the dialog has been created before
        // nativeAdView is handed on.
        super.show()
        listener?.onShow(binding.nativeAdView)
    }

    interface IClickListener {
        fun onClick()
        fun onClose()
        fun onShow(feedContainer: ViewGroup)
    }

}
