package com.prisavik.studio.ui.dialog.chat

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * 列表间距：左右各 space/2，上下各 verticalSpace/2
 */
class SpacesItemDecoration(private val space: Int, private val verticalSpace: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.left = space / 2
        outRect.right = space / 2
        outRect.top = verticalSpace / 2
        outRect.bottom = verticalSpace / 2
    }
}
