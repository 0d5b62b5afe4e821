/*
 * Plays one video from intent extras and turns playback position into watched seconds, polled
 * every 500 ms by tickRunnable on the main handler and also when playback ends. When
 * watchedSeconds first reaches minWatchSeconds, the seconds since the last report are sent once,
 * and onPause sends whatever has accrued since then. reportedSeconds keeps reports additive, so
 * each one carries only new seconds. The tick loop and player are torn down in onDestroy.
 */
package com.prisavik.studio.ui.activity

import android.content.pm.ActivityInfo
import android.os.Handler
import android.os.Looper
import android.view.View
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.prisavik.studio.common.base.BaseActivity
import com.prisavik.studio.common.utils.ToastUtil
import com.prisavik.studio.databinding.ActivityVideoPlayBinding
import com.prisavik.studio.viewmodel.ClassroomViewModel

/**
 * 课堂视频播放页：ExoPlayer 播放，按播放进度累计观看时长；
 * 达到最小观看时长（min_watch_seconds）即完成观看任务，离开或暂停时上报新增的观看秒数。
 */
class VideoPlayActivity : BaseActivity<ActivityVideoPlayBinding, ClassroomViewModel>() {

    companion object {
        const val TASK_TYPE_CLASSROOM = "CLASSROOM_VIDEO"
        /** 横屏 */
        private const val ORIENTATION_LANDSCAPE = 2
    }

    private var player: ExoPlayer? = null
    private val handler = Handler(Looper.getMainLooper())

    private var minWatchSeconds = 0
    /** 本页累计观看秒数 */
    private var watchedSeconds = 0
    /** 已上报的秒数 */
    private var reportedSeconds = 0

    /** 播放中每半秒按播放进度更新观看秒数（页面不能拖动进度，播到哪里就是看了多久） */
    private val tickRunnable = object : Runnable {
        override fun run() {
            updateWatched()
            handler.postDelayed(this, 500)
        }
    }

    private fun updateWatched() {
        val position = ((player?.currentPosition ?: 0L) / 1000).toInt()
        // Positions at or below the current total are ignored, so the total is the furthest whole
        // second reached.
        if (position <= watchedSeconds) return
        val before = watchedSeconds
        watchedSeconds = position
        updateCountdown()
        // Fires only on the update that crosses the minimum. Example: minWatchSeconds 30, before
        // 29, new total 31 reports 31 seconds; later updates fall outside the range. With
        // minWatchSeconds 0 the range starts at 1 and never matches.
        if (minWatchSeconds in (before + 1)..watchedSeconds) {
            reportWatch()
            ToastUtil.showMessage("已完成观看任务")
        }
    }

    override fun getViewBinding() = ActivityVideoPlayBinding.inflate(layoutInflater)

    override fun getViewModelClass() = ClassroomViewModel::class.java

    override fun initData() {
        super.initData()
        val url = intent.getStringExtra("video_url")
        // A missing URL closes the page before the player or tick loop exist, so onDestroy has
        // nothing to release.
        if (url.isNullOrBlank()) {
            ToastUtil.showMessage("视频地址为空，请稍后再试")
            finish()
            return
        }
        // The extra defaults to 1, so only the value 2 selects landscape.
        requestedOrientation = if (intent.getIntExtra("video_orientation", 1) == ORIENTATION_LANDSCAPE) {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        binding.title.text = intent.getStringExtra("video_title").orEmpty()
        binding.desc.text = intent.getStringExtra("video_desc").orEmpty()
        minWatchSeconds = intent.getIntExtra("min_watch_seconds", 0)
        updateCountdown()

        player = ExoPlayer.Builder(this).build().also {
            it.setVideoSurfaceView(binding.surfaceView)
            it.addListener(object : Player.Listener {
                override fun onPlayerError(error: PlaybackException) {
                    binding.tvError.visibility = View.VISIBLE
                    binding.tvError.text = "视频加载失败，请稍后再试"
                }

                override fun onPlaybackStateChanged(playbackState: Int) {
                    if (playbackState == Player.STATE_READY) binding.tvError.visibility = View.GONE
                    if (playbackState == Player.STATE_ENDED) updateWatched()
                }
            })
            it.setMediaItem(MediaItem.fromUri(url))
            it.prepare()
            it.playWhenReady = true
        }
        // The loop reposts itself until onDestroy removes it and keeps running while paused, when
        // the position does not move.
        handler.postDelayed(tickRunnable, 500)
    }

    override fun initClick() {
        super.initClick()
        binding.back.setOnClickListener { finish() }
        binding.surfaceView.setOnClickListener {
            player?.let { it.playWhenReady = !it.playWhenReady }
        }
    }

    private fun updateCountdown() {
        val left = minWatchSeconds - watchedSeconds
        binding.tvCountdown.visibility = if (left > 0) View.VISIBLE else View.GONE
        // The text is set even when hidden, where left is zero or negative.
        binding.tvCountdown.text = "再看${left}秒完成任务"
    }

    /** 上报上次上报以来新增的观看秒数 */
    private fun reportWatch() {
        val delta = watchedSeconds - reportedSeconds
        // Nothing is sent when no new seconds have accrued, so repeated pauses do not report zero.
        if (delta <= 0) return
        reportedSeconds = watchedSeconds
        viewModel.taskReport(TASK_TYPE_CLASSROOM, delta)
    }

    override fun onPause() {
        super.onPause()
        player?.pause()
        // Playback stops first, then the seconds watched so far are reported, even before the
        // minimum is reached.
        reportWatch()
    }

    override fun onResume() {
        super.onResume()
        player?.play()
    }

    override fun onDestroy() {
        // Callbacks are removed before release so no pending tick runs against a released player.
        handler.removeCallbacks(tickRunnable)
        player?.release()
        player = null
        super.onDestroy()
    }
}
