/*
 * Shows a full-screen card built from one HaremSleepUnlockData: background, avatar, name and text,
 * plus play and close buttons. onCreate binds the views, then init fills them, wires the clicks to
 * tipListener and sizes the card. The sizing measures views by hand because it runs inside
 * onCreate, before any layout pass has happened. Every dismissal ends with tipListener.close().
 */
package com.prisavik.studio.ui.dialog.harem

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.prisavik.studio.R
import com.prisavik.studio.common.utils.GlideUtil
import com.prisavik.studio.data.model.remote.harem.HaremSleepUnlockData

class SleepDialog(
    context: Context,
    var dataBean: HaremSleepUnlockData
) : Dialog(context, R.style.FullScreenDialog) {
    private companion object {
        const val CONTAINER_HORIZONTAL_MARGIN_DP = 27
        const val CONTENT_HORIZONTAL_MARGIN_DP = 16
        const val MIN_CONTENT_LINES = 5
        const val MAX_TOTAL_HEIGHT_PERCENT = 0.8f
    }

    private var bg_img: ImageView? = null
    private var avatar: ImageView? = null
    private var name: TextView? = null
    private var play: ImageView? = null
    private var content: TextView? = null
    private var close: ImageView? = null
    /**
     * Read only at click and dismiss time, so it may be set after construction; while null, play
     * does nothing and dismissal notifies no one.
     */
    // Set both as tipListener = and setTipListener(...)
    @set:JvmName("setTipListenerValue")
    var tipListener:TipListener?=null

    fun setTipListener(listener: TipListener?) { tipListener = listener }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_sleep)
        bg_img=findViewById(R.id.bg_img)
        avatar=findViewById(R.id.avatar)
        name=findViewById(R.id.name)
        play=findViewById(R.id.play)
        content=findViewById(R.id.content)
        close=findViewById(R.id.close)
        init()
    }

    private fun init() {
        // The non-null assertions require dialog_sleep to contain bg_img and avatar; a missing id
        // fails here.
        GlideUtil.loadImage(context,dataBean.bigImage,bg_img!!)
        GlideUtil.loadImage(context,dataBean.avatar,avatar!!)
        name?.text=dataBean.aiName
        content?.text=dataBean.content
        play?.setOnClickListener {
            tipListener?.playVoice(dataBean.content)
        }
        close?.setOnClickListener {
            dismiss()
        }
        applySizeLimits()
    }

    // Sizes the card so the content shows at least MIN_CONTENT_LINES lines
    // and the whole dialog stays within MAX_TOTAL_HEIGHT_PERCENT of the screen.
    private fun applySizeLimits() {
        val card = findViewById<View>(R.id.card) ?: return
        val llHeader = findViewById<View>(R.id.llHeader) ?: return
        val tvContent = content ?: return
        val dm = context.resources.displayMetrics
        // Widths follow the layout margins; for example, a 1080px-wide screen at density 3 gives
        // 1080 - 162 = 918px for the container and 918 - 96 = 822px for the text.
        val containerWidth = dm.widthPixels - (CONTAINER_HORIZONTAL_MARGIN_DP * 2 * dm.density).toInt()
        val contentWidth = containerWidth - (CONTENT_HORIZONTAL_MARGIN_DP * 2 * dm.density).toInt()
        // An exact width with an unspecified height yields the full height of the wrapped text at
        // that width.
        tvContent.measure(
            View.MeasureSpec.makeMeasureSpec(contentWidth, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        val msg = tvContent.layoutParams as? ViewGroup.MarginLayoutParams
        val msgMargin = (msg?.topMargin ?: 0) + (msg?.bottomMargin ?: 0)
        val contentHeight = tvContent.measuredHeight + msgMargin
        val headerLp = llHeader.layoutParams as? ViewGroup.MarginLayoutParams
        llHeader.measure(
            View.MeasureSpec.makeMeasureSpec(containerWidth, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        val headerHeight = llHeader.measuredHeight + (headerLp?.topMargin ?: 0) + (headerLp?.bottomMargin ?: 0)
        val ivClosedLp = close?.layoutParams as? ViewGroup.MarginLayoutParams
        // coerceAtLeast(0) drops the negative MATCH_PARENT and WRAP_CONTENT constants, so only a
        // fixed height counts.
        val closeButtonOverlap = (ivClosedLp?.height ?: 0).coerceAtLeast(0) + (ivClosedLp?.topMargin ?: 0)
        val minContentHeight = headerHeight + lineHeight(tvContent) * MIN_CONTENT_LINES + msgMargin
        val maxTotalHeight = (dm.heightPixels * MAX_TOTAL_HEIGHT_PERCENT).toInt()
        // Keeps header plus text between the five-line floor and 80% of the screen minus the close
        // button; a 2400px screen, 120px overlap, 600px header and 1500px of text give 2100, cut
        // to 1800. The cap is raised to the floor when it is lower, because coerceIn throws if max
        // is below min.
        val desiredHeight = (headerHeight + contentHeight).coerceIn(
            minContentHeight,
            (maxTotalHeight - closeButtonOverlap).coerceAtLeast(minContentHeight)
        )
        val cardLp = card.layoutParams
        cardLp.height = desiredHeight
        card.layoutParams = cardLp
    }

    /**
     * Gives the height of one line as descent minus the negative ascent, scaled and padded like
     * the TextView's spacing; ascent -40, descent 10, multiplier 1.2 and no extra give 60.
     */
    private fun lineHeight(tv: TextView): Int {
        val m = tv.paint.fontMetricsInt
        return ((m.descent - m.ascent) * tv.lineSpacingMultiplier + tv.lineSpacingExtra).toInt()
    }

    override fun dismiss() {
        super.dismiss()
        tipListener?.close()
    }

    interface TipListener{
        fun close()
        fun playVoice(content:String?)
    }
}
