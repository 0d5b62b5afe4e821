/*
 * Loads the effect image, starts an optional sound once it is prepared, and schedules autoClose on
 * the main handler. dismiss, whether from a tap or from that timer, removes the timer and frees
 * the player.
 */
package com.prisavik.studio.ui.dialog

import android.app.Dialog
import android.content.Context
import android.media.MediaPlayer
import android.os.Bundle
import com.prisavik.studio.R
import com.prisavik.studio.common.utils.GlideUtil
import com.prisavik.studio.common.utils.LogUtil
import com.prisavik.studio.common.utils.mainHandler
import com.prisavik.studio.databinding.DialogGiftPlayBinding

/**
 * 礼物 / 惩罚游戏特效：展示特效图，有音效时同时播放，3 秒后自动关闭
 */
class GiftPlayDialog(context: Context, private val effectUrl: String?, private val soundUrl: String? = null) :
    Dialog(context, R.style.FullScreenDialog) {

    private var player: MediaPlayer? = null
    /**
     * isShowing guards against dismissing a dialog that is already gone.
     */
    private val autoClose = Runnable { if (isShowing) dismiss() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = DialogGiftPlayBinding.inflate(layoutInflater)
        setContentView(binding.root)
        GlideUtil.loadImage(context, effectUrl, binding.effect)
        binding.root.setOnClickListener { dismiss() }
        if (!soundUrl.isNullOrEmpty()) {
            try {
                player = MediaPlayer()
                player?.apply {
                    // The listener is set before prepareAsync so playback starts as soon as
                    // preparation ends.
                    setOnPreparedListener { it.start() }
                    setDataSource(soundUrl)
                    prepareAsync()
                }
            } catch (e: Exception) {
                LogUtil.e("GiftPlayDialog", "sound failed: ${e.message}")
            }
        }
        mainHandler.postDelayed(autoClose, 3000L)
    }

    override fun dismiss() {
        mainHandler.removeCallbacks(autoClose)
        player?.release()
        player = null
        super.dismiss()
    }
}
