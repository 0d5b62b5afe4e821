package com.prisavik.studio.common.utils

import android.graphics.Typeface
import android.widget.TextView
import java.io.File

/**
 * 按文件名使用下载到本地的字体（filesDir/fonts/）；字体不在本地时用系统粗体
 */
object RemoteFontManager {

    private val cache = HashMap<String, Typeface>()

    fun applyFont(view: TextView, fontFileName: String) {
        val typeface = cache[fontFileName] ?: run {
            val file = File(view.context.filesDir, "fonts/$fontFileName")
            val loaded = if (file.isFile) runCatching { Typeface.createFromFile(file) }.getOrNull() else null
            loaded?.also { cache[fontFileName] = it }
        }
        view.typeface = typeface ?: Typeface.DEFAULT_BOLD
    }
}
