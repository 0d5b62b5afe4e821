// Stand-in for the LabelsView library's com.donkingliang.labels.LabelsView (no registry serves it):
// a flow layout of tag labels, one TextView per label, wrapping to new lines; usable from XML.
package com.donkingliang.labels

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/**
 * Labels wrap left to right, line by line. Tapping a label toggles its selection (several may be
 * selected) and then calls the OnLabelClickListener; selectLabels lists the selected positions in
 * ascending order.
 */
class LabelsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ViewGroup(context, attrs, defStyleAttr) {

    fun interface OnLabelClickListener {
        fun onLabelClick(label: TextView, data: Any?, position: Int)
    }

    private val labelData = ArrayList<String?>()
    private val selected = sortedSetOf<Int>()
    private var onLabelClickListener: OnLabelClickListener? = null

    /**
     * Both gaps are fixed at 8dp, and newLabel and applyState also fix the text size, padding and
     * colours. This stub reads no custom XML attributes, unlike the LabelsView library, where word
     * and line margins, label text size and colours can be set through its attributes.
     */
    private val horizontalGap = dp(8)
    private val verticalGap = dp(8)

    /** The selected positions, ascending. */
    val selectLabels: List<Int>
        get() = selected.toList()

    /**
     * Replaces the labels with one TextView per entry (a null entry shows as empty) and clears
     * the selection. A null list leaves no labels.
     */
    fun setLabels(labels: List<String?>?) {
        removeAllViews()
        labelData.clear()
        selected.clear()
        labels?.forEachIndexed { position, text ->
            labelData.add(text)
            addView(newLabel(position, text.orEmpty()))
        }
    }

    /** Selects exactly these positions (others are cleared); out-of-range ones are ignored. */
    fun setSelects(positions: List<Int>?) {
        selected.clear()
        positions?.filter { it in 0 until childCount }?.let { selected.addAll(it) }
        for (i in 0 until childCount) applyState(getChildAt(i) as TextView, i in selected)
    }

    fun setOnLabelClickListener(listener: OnLabelClickListener?) {
        onLabelClickListener = listener
    }

    private fun newLabel(position: Int, text: String): TextView =
        TextView(context).apply {
            this.text = text
            gravity = Gravity.CENTER
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            setPadding(dp(10), dp(4), dp(10), dp(4))
            applyState(this, false)
            setOnClickListener { onLabelTapped(this, position) }
        }

    private fun onLabelTapped(label: TextView, position: Int) {
        val nowSelected = if (position in selected) {
            selected.remove(position)
            false
        } else {
            selected.add(position)
            true
        }
        applyState(label, nowSelected)
        onLabelClickListener?.onLabelClick(label, labelData.getOrNull(position), position)
    }

    private fun applyState(label: TextView, isSelected: Boolean) {
        label.isSelected = isSelected
        val accent = 0xFF8A5CF6.toInt()
        label.setTextColor(if (isSelected) Color.WHITE else 0xFF666666.toInt())
        label.background = GradientDrawable().apply {
            cornerRadius = dp(12).toFloat()
            setColor(if (isSelected) accent else 0xFFF2F2F2.toInt())
            setStroke(dp(1), if (isSelected) accent else 0xFFE0E0E0.toInt())
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val maxWidth = if (widthMode == MeasureSpec.UNSPECIFIED) Int.MAX_VALUE
        else MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        var lineWidth = 0
        var lineHeight = 0
        var usedWidth = 0
        var usedHeight = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) continue
            measureChild(child, widthMeasureSpec, heightMeasureSpec)
            val w = child.measuredWidth
            val h = child.measuredHeight
            if (lineWidth > 0 && lineWidth + horizontalGap + w > maxWidth) {
                usedWidth = maxOf(usedWidth, lineWidth)
                usedHeight += lineHeight + verticalGap
                lineWidth = w
                lineHeight = h
            } else {
                lineWidth += if (lineWidth > 0) horizontalGap + w else w
                lineHeight = maxOf(lineHeight, h)
            }
        }
        usedWidth = maxOf(usedWidth, lineWidth)
        usedHeight += lineHeight
        setMeasuredDimension(
            resolveSize(usedWidth + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(usedHeight + paddingTop + paddingBottom, heightMeasureSpec)
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val maxRight = r - l - paddingRight
        var x = paddingLeft
        var y = paddingTop
        var lineHeight = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) continue
            val w = child.measuredWidth
            val h = child.measuredHeight
            if (x > paddingLeft && x + w > maxRight) {
                x = paddingLeft
                y += lineHeight + verticalGap
                lineHeight = 0
            }
            child.layout(x, y, x + w, y + h)
            x += w + horizontalGap
            lineHeight = maxOf(lineHeight, h)
        }
    }

    private fun dp(value: Int): Int =
        (value * resources.displayMetrics.density + 0.5f).toInt()
}
