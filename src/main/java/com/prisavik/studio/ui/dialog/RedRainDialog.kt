/*
 * Runs a timed red-envelope rain game in a full-screen dialog that opens on an unlock panel. The
 * start button only reports onStartRequest, and showRedRain switches to the game panel and starts
 * RedRainGameView, which feeds the combo and time labels. When the game ends, the combo count is
 * matched against comboRules: a match opens a GlobalTipDialog offering claim or ad doubling, and
 * no match opens RedRainTipDialog. While a round runs, process foreground and background events
 * resume and pause it. dismiss tears down the observer, the game and the child dialogs before
 * notifying the host.
 */
package com.prisavik.studio.ui.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.prisavik.studio.App
import com.prisavik.studio.R
import com.prisavik.studio.ad.AdShowManager
import com.prisavik.studio.ad.AdTrigger
import com.prisavik.studio.ad.adaction.NativeAdStateDelegate
import com.prisavik.studio.common.utils.FontManager
import com.prisavik.studio.data.model.remote.activity.RedRainComboRuleData
import com.prisavik.studio.ui.widget.RedRainGameView

/**
 * 红包雨小游戏弹窗。
 */
class RedRainDialog(
    context: Context,
    private var durationSeconds: Int = DEFAULT_DURATION,
    private val comboRules: List<RedRainComboRuleData> = emptyList()
) : Dialog(context, R.style.FullScreenDialog) {

    companion object {
        const val DEFAULT_DURATION = 30
        private const val TITLE_FINISH = "红包雨结束"
        private const val BTN_CLAIM = "收下奖励"
        private const val BTN_DOUBLE = "看视频立即翻倍"
    }

    /**
     * Host callbacks; the optional ones have empty default bodies, so implementers override only
     * what they need.
     */
    interface TipListener {
        fun close()
        fun btnClick()
        /** 点击开启红包雨 */
        fun onStartRequest() {}
        /** 游戏结束，返回连击次数与奖励金币 */
        fun onFinish(comboCount: Int, rewardCoin: Int) {}
        /** 正常领取（不翻倍）*/
        fun onClaim(comboCount: Int) {}
        /** 看广告获取双倍 */
        fun onWatchAdForDouble(comboCount: Int) {}
    }

    var tipListener: TipListener? = null
    /**
     * Stops showRedRain from starting twice, and tells show() that the panels need resetting.
     */
    private var hasStarted = false
    /**
     * Set by the first double-button tap so onWatchAdForDouble fires once; setRewardLocked(false)
     * or a new finish dialog clears it.
     */
    private var adDoubleRequested = false

    private lateinit var unlockLl: View
    private lateinit var redRainLl: View
    private lateinit var redRainNum: TextView
    private lateinit var redRainTimeNum: TextView
    private lateinit var gameView: RedRainGameView

    /**
     * Assigned in onGameFinish before onFinish fires, so the getters are current inside that
     * callback; 0 means no rule matched.
     */
    var rewardCoin = 0
        private set
    var comboCount = 0
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_red_rain)
        FontManager.applyFontByTag(window?.decorView)
        // init looks views up, so the content view must be set first.
        init()
    }

    private fun init() {
        unlockLl = findViewById(R.id.unlock_ll)
        redRainLl = findViewById(R.id.red_rain_ll)
        redRainNum = findViewById(R.id.redRainNum)
        redRainTimeNum = findViewById(R.id.redRainTimeNum)
        gameView = findViewById(R.id.redRainGameView)

        redRainNum.text = "x0"
        redRainTimeNum.text = durationSeconds.toString()
        // The game view and the label start from the same duration.
        gameView.setDurationSeconds(durationSeconds)
        gameView.setOnScoreChanged { count, _ ->
            redRainNum.text = "x$count"
        }
        gameView.setOnTimeChanged { rTime ->
            redRainTimeNum.text = rTime.toString()
        }
        gameView.setOnFinish { count ->
            onGameFinish(count)
        }

        unlockLl.visibility = View.VISIBLE
        redRainLl.visibility = View.GONE

        findViewById<ImageView>(R.id.iv_red_rain_back).setOnClickListener {
            dismiss()
        }
        findViewById<TextView>(R.id.openRedRian).setOnClickListener {
            tipListener?.onStartRequest()
        }
    }

    /**
     * Kept so dismiss and closeTipDialog can tear the children down; null means none is open.
     */
    private var finishTipDialog: GlobalTipDialog? = null
    private var noRewardTipDialog: RedRainTipDialog? = null

    /**
     * 锁定或解锁结算弹窗；解锁时允许再次请求翻倍。
     */
    fun setRewardLocked(locked: Boolean) {
        // Only unlocking resets the flag, so the double button can send a new request; locking
        // leaves it as it is.
        if (!locked) adDoubleRequested = false
        finishTipDialog?.setLocked(locked)
    }

    fun showRedRain(serverDurationSec: Int = 0) {
        if (hasStarted) return
        hasStarted = true
        // A positive server value overrides the duration; otherwise the current one stays. For
        // example, showRedRain(45) sets the game and label to 45, while showRedRain() keeps 30.
        if (serverDurationSec > 0) {
            durationSeconds = serverDurationSec
            gameView.setDurationSeconds(serverDurationSec)
            redRainTimeNum.text = serverDurationSec.toString()
        }
        unlockLl.visibility = View.GONE
        redRainLl.visibility = View.VISIBLE
        gameView.start()
        // Registered only once per round because of hasStarted, and removed in dismiss.
        ProcessLifecycleOwner.get().lifecycle.addObserver(appLifecycleObserver)
    }

    override fun show() {
        super.show()
        // Reopening after a played round resets the game and panels to the unlock state so
        // showRedRain can run again; a server duration set earlier is kept.
        if (hasStarted) {
            hasStarted = false
            gameView.reset()
            redRainNum.text = "x0"
            redRainTimeNum.text = durationSeconds.toString()
            unlockLl.visibility = View.VISIBLE
            redRainLl.visibility = View.GONE
        }
    }

    override fun dismiss() {
        // Removed first, so later process start or stop events no longer reach the stopped game
        // view.
        ProcessLifecycleOwner.get().lifecycle.removeObserver(appLifecycleObserver)
        gameView.stop()
        // The field is nulled and the listener cleared before the child is dismissed, so nothing
        // the child reports reaches this dialog again.
        finishTipDialog?.let {
            finishTipDialog = null
            it.setTipListener(null)
            if (it.isShowing) it.dismiss()
        }
        // onClose fires only from its close button, so dismissing it here does not re-enter this
        // method.
        noRewardTipDialog?.let {
            noRewardTipDialog = null
            if (it.isShowing) it.dismiss()
        }
        super.dismiss()
        tipListener?.close()
    }

    private fun onGameFinish(count: Int) {
        comboCount = count
        // A null result means no rule covered the count, which leads to the no-reward branch.
        val reward = matchRewardCoin(count)
        if (reward != null) {
            rewardCoin = reward
            tipListener?.onFinish(count, rewardCoin)
            showFinishTipDialog()
        } else {
            rewardCoin = 0
            tipListener?.onFinish(count, rewardCoin)
            showNoRewardTipDialog()
        }
    }

    private fun matchRewardCoin(count: Int): Int? {
        if (comboRules.isEmpty()) return null
        // The first matching rule wins, so list order matters when ranges overlap. A max of 0 or
        // below means no upper bound: with rules 0..5 and 6..0, a count of 7 matches the second.
        val rule = comboRules.firstOrNull { r ->
            val upper = if (r.max <= 0) Int.MAX_VALUE else r.max
            count in r.min..upper
        }
        return rule?.rewardCoin
    }

    private fun showNoRewardTipDialog() {
        // Skips the dialog if the game dialog has already been dismissed.
        if (!isShowing) return
        if (noRewardTipDialog?.isShowing == true) return
        val dialog = RedRainTipDialog(context)
        // Closing the notice also closes the whole game dialog.
        dialog.onClose = {
            noRewardTipDialog = null
            dismiss()
        }
        noRewardTipDialog = dialog
        dialog.show()
    }

    private fun showFinishTipDialog() {
        if (!isShowing) return
        if (finishTipDialog?.isShowing == true) return
        // 重置双倍请求标志
        adDoubleRequested = false
        val tipDialog = GlobalTipDialog(context, TITLE_FINISH, BTN_CLAIM, BTN_DOUBLE, rewardCoin)
        tipDialog.setTipListener(object : GlobalTipDialog.TipListener {
            // The field is cleared first so dismiss does not try to tear this tip down again.
            override fun close() {
                finishTipDialog = null
                dismiss()
            }
            // Closes only the tip, since its listener is cleared before it is dismissed; the game
            // dialog stays open.
            override fun leftBtnClick() {
                closeTipDialog()
                tipListener?.onClaim(comboCount)
            }
            override fun rightBtnClick(groupId: String) {
                if (!adDoubleRequested) {
                    adDoubleRequested = true
                    // 立即锁死，防止重复点击
                    tipDialog.setLocked(true)
                    tipListener?.onWatchAdForDouble(comboCount)
                }
            }

            override fun showNativeAdView(nativeAdView: FrameLayout?) {
                // Native ads need an Activity context; otherwise no ad is shown.
                val activity = context as? Activity ?: return
                if (nativeAdView == null) return
                AdShowManager.showNativeAd(
                    activity,
                    nativeAdView,
                    object : NativeAdStateDelegate(App.adsViewModel, AdTrigger.AI_TIP_DIALOG_BOTTOM.value) {},
                    App.isVIP()
                )
            }
        })
        finishTipDialog = tipDialog
        tipDialog.show()
    }

    private fun closeTipDialog() {
        finishTipDialog?.let {
            finishTipDialog = null
            it.setTipListener(null)
            if (it.isShowing) it.dismiss()
        }
    }

    /**
     * Ties the running game to the process: going to the background pauses it, and returning
     * resumes it.
     */
    private val appLifecycleObserver = object : DefaultLifecycleObserver {
        override fun onCreate(owner: LifecycleOwner) {}
        override fun onStart(owner: LifecycleOwner) { gameView.resumeGame() }
        override fun onResume(owner: LifecycleOwner) {}
        override fun onPause(owner: LifecycleOwner) {}
        override fun onStop(owner: LifecycleOwner) { gameView.pauseGame() }
        override fun onDestroy(owner: LifecycleOwner) {}
    }
}
