package com.prisavik.studio.ui.dialog.chat

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * 列表间距（像素）：第一个参数为上下间距，第二个为左右间距
 */
class SpacesItemDecoration(private val top: Int, private val side: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.top = top
        outRect.bottom = top
        outRect.left = side
        outRect.right = side
    }
}
