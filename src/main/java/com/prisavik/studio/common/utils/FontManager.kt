/*
 * Sets typefaces by walking a view tree. TextViews get the typeface, ViewGroups recurse into every
 * child, and other views are skipped. applyFont uses one style for the whole tree, while
 * applyFontByTag picks one per TextView.
 */
package com.prisavik.studio.common.utils

import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/**
 * 项目字体：style 0 常规、1 粗体、2 标题（衬线粗体）。作用于 view 本身或其所有子 TextView
 */
object FontManager {
    private fun typeface(style: Int): Typeface = when (style) {
        1 -> Typeface.DEFAULT_BOLD
        2 -> Typeface.create(Typeface.SERIF, Typeface.BOLD)
        else -> Typeface.DEFAULT
    }

    fun applyFont(view: View?, style: Int = 0) {
        when (view) {
            is TextView -> view.typeface = typeface(style)
            is ViewGroup -> for (i in 0 until view.childCount) applyFont(view.getChildAt(i), style)
        }
    }

    /** 按 view 的 tag（"0"/"1"/"2"）选字体，无 tag 的 TextView 用常规字体 */
    fun applyFontByTag(view: View?) {
        // A tag that is not a numeric string, or any number other than 1 or 2, gives the regular
        // font.
        when (view) {
            is TextView -> view.typeface = typeface((view.tag as? String)?.toIntOrNull() ?: 0)
            is ViewGroup -> for (i in 0 until view.childCount) applyFontByTag(view.getChildAt(i))
        }
    }
}
