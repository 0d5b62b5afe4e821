/*
 * Builds muted, looping ExoPlayers that read video through one shared on-disk LRU cache of 100 MB
 * in the app cache folder. A video that has played before is therefore read locally. The cache is
 * created on first use and kept for the process. Each player belongs to the caller, who must hand
 * it to releasePlayer.
 */
package com.prisavik.studio.common.utils

import android.content.Context
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.database.StandaloneDatabaseProvider
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import java.io.File

/**
 * 带磁盘缓存的 ExoPlayer：背景视频循环静音播放，同一视频第二次进入时从缓存读取
 */
object ExoPlayerCacheUtil {

    private const val CACHE_SIZE = 100L * 1024 * 1024
    private var cache: SimpleCache? = null

    /**
     * A SimpleCache folder can be held by only one instance at a time, so the first one is kept
     * and reused.
     */
    private fun cache(context: Context): SimpleCache = cache ?: SimpleCache(
        File(context.cacheDir, "video_cache"),
        LeastRecentlyUsedCacheEvictor(CACHE_SIZE),
        StandaloneDatabaseProvider(context)
    ).also { cache = it }

    /** 构建并开始播放；出错时回调 onError */
    fun buildCachedPlayer(context: Context, url: String, onError: (PlaybackException) -> Unit): ExoPlayer {
        // The application context keeps the cache and player from holding on to an Activity.
        val appContext = context.applicationContext
        val factory = CacheDataSource.Factory()
            .setCache(cache(appContext))
            .setUpstreamDataSourceFactory(DefaultDataSource.Factory(appContext))
        val player = ExoPlayer.Builder(appContext).build()
        player.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                onError(error)
            }
        })
        player.setMediaSource(ProgressiveMediaSource.Factory(factory).createMediaSource(MediaItem.fromUri(url)))
        player.repeatMode = Player.REPEAT_MODE_ALL
        player.volume = 0f
        player.playWhenReady = true
        player.prepare()
        return player
    }

    fun releasePlayer(player: ExoPlayer?) {
        player?.release()
    }
}
