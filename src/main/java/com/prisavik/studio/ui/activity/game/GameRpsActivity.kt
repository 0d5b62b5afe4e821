/*
 * Rock-paper-scissors with a character. After the user's throw the character "thinks" (dots
 * cycling in tvDialog through ThinkingRunnable), then throws at random and the round's line is
 * typed out through TypewriterRunnable. Both runnables live on countdownHandler; a new round or
 * leaving the page removes them.
 */
package com.prisavik.studio.ui.activity.game

import android.os.Handler
import android.os.Looper
import android.view.View
import com.prisavik.studio.common.base.BaseActivity
import com.prisavik.studio.common.utils.GlideUtil
import com.prisavik.studio.data.model.BehaviorTrigger
import com.prisavik.studio.databinding.ActivityGameRpsBinding
import com.prisavik.studio.viewmodel.harem.HaremViewModel
import kotlin.jvm.internal.Ref
import kotlin.random.Random

/**
 * 猜拳小游戏
 */
class GameRpsActivity : BaseActivity<ActivityGameRpsBinding, HaremViewModel>() {

    /**
     * Main-looper handler that also carries the delayed settle posted in play, so
     * removeCallbacksAndMessages(null) clears thinking, settle and typing together.
     */
    val countdownHandler = Handler(Looper.getMainLooper())
    /**
     * Holds the current typewriter callback so typeOut can remove it before posting a new one.
     */
    var typewriterRunnable: Runnable? = null
    private var thinkingRunnable: Runnable? = null

    private var aiId = 0
    private var aiName = "Ta"
    private var userWins = 0
    private var aiWins = 0
    /** 出拳方式，测试可换成固定的 */
    internal var random: Random = Random.Default

    override fun getViewBinding() = ActivityGameRpsBinding.inflate(layoutInflater)

    override fun getViewModelClass() = HaremViewModel::class.java

    override fun initData() {
        super.initData()
        aiId = intent.getIntExtra("aiId", 0)
        // A missing or blank name falls back to "Ta".
        aiName = intent.getStringExtra("aiName")?.takeIf { it.isNotBlank() } ?: "Ta"
        binding.tvTitle.text = aiName
        GlideUtil.loadCircleImage(this, intent.getStringExtra("avatar"), binding.ivAvatar)
        updateScore()
        typeOut("$aiName：来猜拳吧，输了可要听我的哦～")
        track("page_view", "userInto", "猜拳页展示")
    }

    override fun initClick() {
        super.initClick()
        binding.ivBack.setOnClickListener { finish() }
        binding.tvRock.setOnClickListener { play(ROCK) }
        binding.tvScissors.setOnClickListener { play(SCISSORS) }
        binding.tvPaper.setOnClickListener { play(PAPER) }
    }

    private fun play(userThrow: Int) {
        // Clears any earlier thinking, typing or pending settle before the new round starts.
        stopRunnables()
        setThrowsEnabled(false)
        track("throw_click", "userClick", "出拳-${NAMES[userThrow]}")
        // Each round starts from a fresh IntRef, whose element begins at 0.
        val thinking = ThinkingRunnable(Ref.IntRef(), this)
        thinkingRunnable = thinking
        countdownHandler.post(thinking)
        // After THINKING_MS (1.2 s) the dots stop, and the character's throw is drawn from 0 to 2.
        countdownHandler.postDelayed({
            thinkingRunnable?.let { countdownHandler.removeCallbacks(it) }
            thinkingRunnable = null
            settle(userThrow, random.nextInt(3))
        }, THINKING_MS)
    }

    /** 石头胜剪刀、剪刀胜布、布胜石头 */
    private fun settle(userThrow: Int, aiThrow: Int) {
        // Adding 3 keeps the value non-negative. User PAPER (2) against SCISSORS (1) gives 1, a
        // loss, and ROCK (0) against SCISSORS (1) gives 2, a win.
        val line = when ((userThrow - aiThrow + 3) % 3) {
            0 -> "我出${NAMES[aiThrow]}，平局！再来一次～"
            // (user - ai) % 3 == 2 means the user's throw beats the character's
            2 -> {
                userWins++
                "我出${NAMES[aiThrow]}……你赢了，算你厉害！"
            }
            else -> {
                aiWins++
                "我出${NAMES[aiThrow]}，我赢啦！"
            }
        }
        updateScore()
        track("round_result", "other", "猜拳结果", "user=${NAMES[userThrow]};ai=${NAMES[aiThrow]}")
        // The buttons come back before the line types out, so a new throw can cut the typing short
        // through stopRunnables.
        setThrowsEnabled(true)
        typeOut("$aiName：$line")
    }

    private fun typeOut(text: String) {
        // Only the previous typewriter is removed here, and other callbacks on the handler are
        // left alone.
        typewriterRunnable?.let { countdownHandler.removeCallbacks(it) }
        val runnable = TypewriterRunnable(Ref.IntRef(), this, text)
        typewriterRunnable = runnable
        countdownHandler.post(runnable)
    }

    /**
     * With the default name, 3 dots give "Ta 正在思考...".
     */
    fun thinkingText(dots: Int): String = "$aiName 正在思考" + ".".repeat(dots)

    fun scrollDialogToBottom() {
        binding.svDialog.fullScroll(View.FOCUS_DOWN)
    }

    private fun updateScore() {
        binding.tvScore.text = "$userWins : $aiWins"
    }

    private fun setThrowsEnabled(enabled: Boolean) {
        binding.tvRock.isEnabled = enabled
        binding.tvScissors.isEnabled = enabled
        binding.tvPaper.isEnabled = enabled
    }

    private fun stopRunnables() {
        // Passing null removes every callback and message on this handler, including the delayed
        // settle.
        countdownHandler.removeCallbacksAndMessages(null)
        typewriterRunnable = null
        thinkingRunnable = null
    }

    private fun track(event: String, behaviorType: String, name: String, extra: String = "") {
        val ext = buildString {
            // For rock against scissors this reads
            // "猜拳结果|event=round_result|target=rps|ai_id=7|user=石头|ai=剪刀", with the semicolons in
            // extra turned into pipes.
            append(name).append("|event=").append(event).append("|target=rps|ai_id=").append(aiId)
            if (extra.isNotBlank()) append("|").append(extra.replace(";", "|"))
        }
        viewModel.behaviorAdd(
            BehaviorTrigger.AI_HAREM_EVENT.value,
            "other",
            behaviorType,
            "猜拳页",
            BehaviorTrigger.AI_HAREM_EVENT.desc,
            BehaviorTrigger.AI_HAREM_EVENT.desc,
            ext,
            "后宫页",
            ""
        )
    }

    override fun onDestroy() {
        // Stops pending callbacks so none of them touches the views after the page is destroyed.
        stopRunnables()
        super.onDestroy()
    }

    private companion object {
        const val ROCK = 0
        const val SCISSORS = 1
        const val PAPER = 2
        val NAMES = arrayOf("石头", "剪刀", "布")
        const val THINKING_MS = 1200L
    }
}
