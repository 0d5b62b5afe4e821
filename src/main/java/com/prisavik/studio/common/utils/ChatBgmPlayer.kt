/*
 * Single looping MediaPlayer for chat background music, prepared asynchronously. playWhenReady
 * records the latest request, so a pause that arrives before preparation finishes stops the
 * prepared listener from starting playback. A new url or an error releases the old player first.
 */
package com.prisavik.studio.common.utils

import android.media.MediaPlayer

/**
 * 聊天页背景音乐：同一地址正在播放时不重复创建，暂停后再次 play 继续播放
 */
object ChatBgmPlayer {

    private var player: MediaPlayer? = null
    private var currentUrl: String? = null
    private var prepared = false
    private var playWhenReady = false

    fun play(url: String) {
        playWhenReady = true
        val current = player
        // Same url: resume if prepared; if it is still preparing, the prepared listener starts it
        // because playWhenReady is now true.
        if (current != null && currentUrl == url) {
            if (prepared && !current.isPlaying) current.start()
            return
        }
        release()
        try {
            val mp = MediaPlayer()
            player = mp
            mp.isLooping = true
            mp.setOnPreparedListener {
                prepared = true
                if (playWhenReady) it.start()
            }
            mp.setOnErrorListener { _, _, _ ->
                release()
                true
            }
            mp.setDataSource(url)
            mp.prepareAsync()
            currentUrl = url
        } catch (e: Exception) {
            LogUtil.e("ChatBgmPlayer", "play failed: ${e.message}")
            release()
        }
    }

    fun pause() {
        playWhenReady = false
        player?.takeIf { prepared && it.isPlaying }?.pause()
    }

    fun release() {
        player?.release()
        player = null
        currentUrl = null
        prepared = false
    }

    /** 是否正在播放 url */
    fun isPlaying(url: String): Boolean = currentUrl == url && player?.isPlaying == true
}
