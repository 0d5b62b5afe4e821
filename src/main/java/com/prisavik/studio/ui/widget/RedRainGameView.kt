package com.prisavik.studio.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.random.Random

/**
 * 红包雨游戏视图：红包从顶部落下，点中一个连击数加一；倒计时结束后回调连击数。
 * 游戏按帧推进（约 60 帧每秒），可暂停与继续。
 */
class RedRainGameView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    companion object {
        private const val FRAME_MS = 16L
        /** 每秒落下的红包数 */
        private const val SPAWN_PER_SECOND = 4
    }

    private class Envelope(val rect: RectF, val speed: Float)

    private val envelopes = mutableListOf<Envelope>()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#FFE53935") }
    private val handler = Handler(Looper.getMainLooper())
    private val random = Random(System.nanoTime())

    private var durationSeconds = 30
    private var remainingMs = 0L
    private var count = 0
    private var running = false
    private var paused = false
    private var sinceSpawnMs = 0L
    private var lastFrameAt = 0L

    private var onScoreChanged: ((count: Int, added: Int) -> Unit)? = null
    private var onTimeChanged: ((remainingSeconds: Int) -> Unit)? = null
    private var onFinish: ((count: Int) -> Unit)? = null

    fun setDurationSeconds(seconds: Int) {
        durationSeconds = seconds
        if (!running) remainingMs = seconds * 1000L
    }

    fun setOnScoreChanged(listener: (count: Int, added: Int) -> Unit) {
        onScoreChanged = listener
    }

    fun setOnTimeChanged(listener: (remainingSeconds: Int) -> Unit) {
        onTimeChanged = listener
    }

    fun setOnFinish(listener: (count: Int) -> Unit) {
        onFinish = listener
    }

    fun start() {
        reset()
        running = true
        lastFrameAt = SystemClock.uptimeMillis()
        handler.postDelayed(frame, FRAME_MS)
    }

    /** 回到未开始状态 */
    fun reset() {
        handler.removeCallbacks(frame)
        running = false
        paused = false
        count = 0
        sinceSpawnMs = 0
        remainingMs = durationSeconds * 1000L
        envelopes.clear()
        invalidate()
    }

    fun stop() {
        handler.removeCallbacks(frame)
        running = false
    }

    fun pauseGame() {
        if (!running || paused) return
        paused = true
        handler.removeCallbacks(frame)
    }

    fun resumeGame() {
        if (!running || !paused) return
        paused = false
        lastFrameAt = SystemClock.uptimeMillis()
        handler.postDelayed(frame, FRAME_MS)
    }

    private val frame = object : Runnable {
        override fun run() {
            if (!running || paused) return
            val secondsBefore = secondsLeft()
            val now = SystemClock.uptimeMillis()
            val elapsed = now - lastFrameAt
            lastFrameAt = now
            remainingMs -= elapsed
            advance(elapsed)
            invalidate()
            if (secondsLeft() != secondsBefore) onTimeChanged?.invoke(secondsLeft())
            if (remainingMs <= 0) {
                running = false
                envelopes.clear()
                onFinish?.invoke(count)
                return
            }
            handler.postDelayed(this, FRAME_MS)
        }
    }

    private fun secondsLeft(): Int = ((remainingMs.coerceAtLeast(0) + 999) / 1000).toInt()

    private fun advance(ms: Long) {
        val size = envelopeSize()
        sinceSpawnMs += ms
        val spawnEvery = 1000L / SPAWN_PER_SECOND
        while (sinceSpawnMs >= spawnEvery && width > size) {
            sinceSpawnMs -= spawnEvery
            val left = random.nextInt(0, (width - size).toInt()).toFloat()
            envelopes += Envelope(RectF(left, -size * 1.3f, left + size, 0f), height / random.nextInt(1800, 3200).toFloat())
        }
        envelopes.forEach { it.rect.offset(0f, it.speed * ms) }
        envelopes.removeAll { it.rect.top > height }
    }

    private fun envelopeSize(): Float = 48 * resources.displayMetrics.density

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        envelopes.forEach { canvas.drawRoundRect(it.rect, 8f, 8f, paint) }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!running || paused) return false
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            val hit = envelopes.lastOrNull { it.rect.contains(event.x, event.y) }
            if (hit != null) {
                envelopes.remove(hit)
                count++
                onScoreChanged?.invoke(count, 1)
                invalidate()
            }
            return true
        }
        return super.onTouchEvent(event)
    }

    override fun onDetachedFromWindow() {
        handler.removeCallbacks(frame)
        super.onDetachedFromWindow()
    }
}
