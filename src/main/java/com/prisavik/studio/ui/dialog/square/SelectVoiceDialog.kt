package com.prisavik.studio.ui.dialog.square

import android.app.Dialog
import android.content.Context
import android.media.MediaPlayer
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import com.prisavik.studio.R
import com.prisavik.studio.common.utils.LogUtil
import com.prisavik.studio.common.utils.ToastUtil
import com.prisavik.studio.data.model.remote.square.TtsSpeakerData
import com.prisavik.studio.databinding.DialogSelectVoiceBinding
import com.prisavik.studio.ui.adapter.square.SelectVoiceAdapter

/**
 * 选择音色：点一项即选中并关闭，点试听向外要试听地址，地址回来后（onDemoReady）播放；再点正在播放的一项停止
 */
class SelectVoiceDialog(
    context: Context,
    private val speakers: List<TtsSpeakerData>,
    private val selectedName: String?
) : Dialog(context, R.style.FullScreenDialog) {

    private var onVoiceSelected: ((TtsSpeakerData) -> Unit)? = null
    private var onDemoClick: ((TtsSpeakerData) -> Unit)? = null
    private val adapter = SelectVoiceAdapter(speakers, selectedName)
    private var player: MediaPlayer? = null
    private var loadingCode: String? = null
    private var playingCode: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = DialogSelectVoiceBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.recyclerView.layoutManager = LinearLayoutManager(context)
        binding.recyclerView.adapter = adapter
        binding.close.setOnClickListener { dismiss() }
        adapter.onVoiceClick = { speaker ->
            onVoiceSelected?.invoke(speaker)
            dismiss()
        }
        adapter.onDemoClick = { speaker ->
            if (speaker.code == playingCode) {
                stop()
            } else {
                stop()
                loadingCode = speaker.code
                adapter.updateDemoState(loadingCode, null)
                onDemoClick?.invoke(speaker)
            }
        }
    }

    fun setOnVoiceSelected(listener: (TtsSpeakerData) -> Unit) {
        onVoiceSelected = listener
    }

    fun setOnDemoClick(listener: (TtsSpeakerData) -> Unit) {
        onDemoClick = listener
    }

    /** 试听地址已取到：只播放最后一次点的音色 */
    fun onDemoReady(code: String, url: String) {
        if (code != loadingCode || url.isBlank()) return
        loadingCode = null
        try {
            player = MediaPlayer()
            player?.apply {
                setOnPreparedListener { it.start() }
                setOnCompletionListener { stop() }
                setDataSource(url)
                prepareAsync()
            }
            playingCode = code
        } catch (e: Exception) {
            LogUtil.e("SelectVoiceDialog", "demo failed: ${e.message}")
        }
        adapter.updateDemoState(null, playingCode)
    }

    fun onDemoFailed() {
        loadingCode = null
        adapter.updateDemoState(null, playingCode)
        ToastUtil.showMessage("试听失败，请稍后重试")
    }

    private fun stop() {
        player?.release()
        player = null
        playingCode = null
        adapter.updateDemoState(loadingCode, null)
    }

    override fun dismiss() {
        loadingCode = null
        player?.release()
        player = null
        super.dismiss()
    }
}
