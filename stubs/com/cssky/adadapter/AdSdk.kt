// Stand-in for the ad SDK's entry point (com.cssky.adadapter; no registry serves that SDK). There
// is no network here: an ad is a plain solid-colour placeholder marked "Ad", and the listeners are
// called on the main looper in the order a real SDK calls them.
package com.cssky.adadapter

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.cssky.adadapter.listener.BannerAdListener
import com.cssky.adadapter.listener.FeedAdListener
import com.cssky.adadapter.listener.InterstitialAdListener
import com.cssky.adadapter.listener.RewardAdListener
import com.cssky.adadapter.listener.SplashAdListener
import com.cssky.adadapter.model.AdEcpmInfo
import java.util.UUID

/**
 * Timing, all on the main looper, counted from the show call ("at once" is the looper's next turn):
 * - reward / interstitial: at once onAdShow with a full-screen placeholder Dialog; after
 *   SHOW_DURATION_MS (or at a tap, which first reports onAdClick) the ad plays through: onReward
 *   (valid) and onVideoComplete for reward, onVideoComplete for interstitial, then the Dialog
 *   closes and onAdClose follows. Back on the Dialog skips: onSkippedVideo, then onAdClose, no
 *   reward.
 * - splash: at once onLoadSuccess and onShowSuccess with the placeholder filling the container;
 *   after SHOW_DURATION_MS it is removed and onAdClose(CLOSE_TYPE_COUNTDOWN = 0) follows; a tap
 *   reports onAdClick and closes it with CLOSE_TYPE_CLICK = 1.
 * - feed / banner: at once onAdShow with the placeholder added to the container; a tap reports
 *   onAdClick, its "×" removes it and reports onAdClose.
 * A call before init has finished, with a blank placement id or a finishing activity fails: reward
 * through onAdLoadError, splash through onLoadFail; the other listeners have no error callback, so
 * their failures are only logged.
 */
object AdSdk {
    private const val TAG = "AdSdk"

    /** How long a full-screen or splash placeholder stays before it closes itself. */
    private const val SHOW_DURATION_MS = 1000L

    /** Splash close types. */
    private const val CLOSE_TYPE_COUNTDOWN = 0
    private const val CLOSE_TYPE_CLICK = 1

    /** Reward load error codes. */
    private const val ERROR_NOT_INIT = 1001
    private const val ERROR_NO_PLACEMENT = 1002
    private const val ERROR_ACTIVITY_GONE = 1003

    private const val TYPE_SPLASH = "splash"
    private const val TYPE_REWARD = "reward"
    private const val TYPE_INTERSTITIAL = "interstitial"
    private const val TYPE_FEED = "feed"
    private const val TYPE_BANNER = "banner"

    private const val PLACEHOLDER_COLOR = 0xFF8E8E93.toInt()
    private const val PLACEHOLDER_TAG = "com.cssky.adadapter.placeholder"

    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var initialized = false

    /** Placement ids preloaded and not yet shown; touched on the main looper only. */
    private val preloaded = HashSet<String>()

    /**
     * Reports through onInit, on the main looper, once the SDK is ready; isInit is true from then on.
     * Calling it again keeps the SDK ready and calls onInit again.
     */
    fun init(context: Context, appId: String, appKey: String, onInit: () -> Unit) {
        Log.d(TAG, "init appId=$appId, appKey set=${appKey.isNotEmpty()}, package=${context.packageName}")
        mainHandler.post {
            initialized = true
            onInit()
        }
    }

    fun isInit(): Boolean = initialized

    /**
     * Marks the placement as loaded. With no network there is nothing to fetch, so a show works the
     * same with or without it.
     */
    fun preload(placementId: String) {
        mainHandler.post {
            if (!initialized || placementId.isBlank()) {
                Log.w(TAG, "preload ignored: init=$initialized, placementId=$placementId")
                return@post
            }
            preloaded.add(placementId)
            Log.d(TAG, "preload $placementId")
        }
    }

    fun showSplash(activity: Activity, container: ViewGroup, placementId: String, listener: SplashAdListener) {
        val info = newInfo(placementId, TYPE_SPLASH)
        mainHandler.post {
            val error = checkRequest(activity, placementId)
            if (error != null) {
                listener.onLoadFail(error.second)
                return@post
            }
            listener.onLoadSuccess(info)
            var closed = false
            val view = placeholder(activity)
            val close = { closeType: Int ->
                if (!closed) {
                    closed = true
                    mainHandler.removeCallbacksAndMessages(view)
                    container.removeView(view)
                    listener.onAdClose(closeType, info)
                }
            }
            view.setOnClickListener {
                if (!closed) {
                    listener.onAdClick(info)
                    close(CLOSE_TYPE_CLICK)
                }
            }
            container.addView(view, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            ))
            listener.onShowSuccess(info)
            postDelayed(view, SHOW_DURATION_MS) { close(CLOSE_TYPE_COUNTDOWN) }
        }
    }

    fun showReward(activity: Activity, placementId: String, listener: RewardAdListener) {
        val info = newInfo(placementId, TYPE_REWARD)
        val transId = UUID.randomUUID().toString()
        mainHandler.post {
            val error = checkRequest(activity, placementId)
            if (error != null) {
                listener.onAdLoadError(error.first, error.second)
                return@post
            }
            showFullScreen(
                activity,
                onShow = { listener.onAdShow(info, transId) },
                onClick = { listener.onAdClick(info, transId) },
                onPlayedThrough = {
                    val extra = Bundle().apply {
                        putString("placementId", placementId)
                        putString("transId", transId)
                    }
                    listener.onReward(info, transId, true, 0, extra)
                    listener.onVideoComplete(info, transId)
                },
                onSkipped = { listener.onSkippedVideo(info, transId) },
                onClose = { listener.onAdClose(info, transId) }
            )
        }
    }

    fun showInterstitial(activity: Activity, placementId: String, listener: InterstitialAdListener) {
        val info = newInfo(placementId, TYPE_INTERSTITIAL)
        val transId = UUID.randomUUID().toString()
        mainHandler.post {
            val error = checkRequest(activity, placementId)
            if (error != null) {
                Log.w(TAG, "interstitial $placementId not shown: ${error.second}")
                return@post
            }
            showFullScreen(
                activity,
                onShow = { listener.onAdShow(info, transId) },
                onClick = { listener.onAdClick(info, transId) },
                onPlayedThrough = { listener.onVideoComplete(info, transId) },
                onSkipped = { listener.onSkippedVideo(info, transId) },
                onClose = { listener.onAdClose(info, transId) }
            )
        }
    }

    fun showFeed(activity: Activity, container: ViewGroup, placementId: String, listener: FeedAdListener) {
        val info = newInfo(placementId, TYPE_FEED)
        val transId = UUID.randomUUID().toString()
        mainHandler.post {
            showInContainer(
                activity, container, placementId, 120,
                onShow = { listener.onAdShow(info, transId) },
                onClick = { listener.onAdClick(info, transId) },
                onClose = { listener.onAdClose(info, transId) }
            )
        }
    }

    fun showBanner(activity: Activity, container: ViewGroup, placementId: String, listener: BannerAdListener) {
        val info = newInfo(placementId, TYPE_BANNER)
        val transId = UUID.randomUUID().toString()
        mainHandler.post {
            showInContainer(
                activity, container, placementId, 56,
                onShow = { listener.onAdShow(info, transId) },
                onClick = { listener.onAdClick(info, transId) },
                onClose = { listener.onAdClose(info, transId) }
            )
        }
    }

    /** A fresh description of one request; the same instance goes to every callback of that ad. */
    private fun newInfo(placementId: String, adType: String): AdEcpmInfo = AdEcpmInfo().apply {
        this.placementId = placementId
        this.adType = adType
        requestId = UUID.randomUUID().toString()
        showId = UUID.randomUUID().toString()
        networkId = "stub"
        networkName = "stub"
        networkPlacementId = placementId
        networkAdType = adType
        groupId = "0"
        abFlag = "0"
        loadPriority = 0
        playPriority = 0
        ecpm = "0"
        currency = "CNY"
        isHeaderBidding = false
        bidType = "0"
        adSourceIndex = 0
        scene = ""
        channelObject = ""
    }

    /** Null when the request can be served, else an error code and message. */
    private fun checkRequest(activity: Activity, placementId: String): Pair<Int, String>? {
        val error = when {
            !initialized -> ERROR_NOT_INIT to "ad sdk not initialised"
            placementId.isBlank() -> ERROR_NO_PLACEMENT to "placement id is empty"
            activity.isFinishing || activity.isDestroyed -> ERROR_ACTIVITY_GONE to "activity is finishing"
            else -> null
        }
        if (error == null && !preloaded.remove(placementId)) {
            Log.d(TAG, "$placementId shown without preload")
        }
        return error
    }

    private fun showFullScreen(
        activity: Activity,
        onShow: () -> Unit,
        onClick: () -> Unit,
        onPlayedThrough: () -> Unit,
        onSkipped: () -> Unit,
        onClose: () -> Unit
    ) {
        val view = placeholder(activity)
        val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.setContentView(view)
        dialog.setCancelable(true)
        var finished = false
        val finish = { playedThrough: Boolean ->
            if (!finished) {
                finished = true
                mainHandler.removeCallbacksAndMessages(view)
                if (playedThrough) onPlayedThrough() else onSkipped()
                if (dialog.isShowing && !activity.isDestroyed) dialog.dismiss()
                onClose()
            }
        }
        view.setOnClickListener {
            if (!finished) {
                onClick()
                finish(true)
            }
        }
        // Back cancels the dialog: the user left before the end, so there is no reward.
        dialog.setOnCancelListener { finish(false) }
        dialog.show()
        onShow()
        postDelayed(view, SHOW_DURATION_MS) { finish(true) }
    }

    private fun showInContainer(
        activity: Activity,
        container: ViewGroup,
        placementId: String,
        heightDp: Int,
        onShow: () -> Unit,
        onClick: () -> Unit,
        onClose: () -> Unit
    ) {
        val error = checkRequest(activity, placementId)
        if (error != null) {
            Log.w(TAG, "ad $placementId not shown: ${error.second}")
            return
        }
        // A new ad in the same container replaces an earlier placeholder, as a refresh would.
        for (i in container.childCount - 1 downTo 0) {
            if (container.getChildAt(i).tag == PLACEHOLDER_TAG) container.removeViewAt(i)
        }
        val frame = placeholder(activity)
        var closed = false
        frame.setOnClickListener { if (!closed) onClick() }
        val closeButton = TextView(activity).apply {
            text = "×"
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            val pad = dp(activity, 6)
            setPadding(pad, 0, pad, 0)
            setOnClickListener {
                if (!closed) {
                    closed = true
                    container.removeView(frame)
                    onClose()
                }
            }
        }
        frame.addView(closeButton, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END
        ))
        container.addView(frame, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, heightDp)))
        onShow()
    }

    /** The ad itself: a solid-colour frame with "Ad" in the middle. */
    private fun placeholder(context: Context): FrameLayout {
        val frame = FrameLayout(context)
        frame.tag = PLACEHOLDER_TAG
        frame.setBackgroundColor(PLACEHOLDER_COLOR)
        val label = TextView(context).apply {
            text = "Ad"
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
            gravity = Gravity.CENTER
        }
        frame.addView(label, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER
        ))
        return frame
    }

    /** Posts with the view as token, so closing early can drop the pending auto-close. */
    private fun postDelayed(token: View, delayMs: Long, block: () -> Unit) {
        mainHandler.postAtTime({ block() }, token, SystemClock.uptimeMillis() + delayMs)
    }

    private fun dp(context: Context, value: Int): Int =
        (value * context.resources.displayMetrics.density + 0.5f).toInt()
}
