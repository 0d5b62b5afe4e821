/*
 * Lays out the images chosen for a post, plus a trailing add cell while fewer than MAX_IMAGES are
 * chosen, and reports add and delete taps to the two lambdas. imageList is the owner's list and is
 * read at each count and bind, so the owner changes it and then notifies this adapter.
 */
package com.prisavik.studio.ui.adapter.role

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.prisavik.studio.common.utils.GlideUtil
import com.prisavik.studio.databinding.ItemPostImageBinding

/**
 * 发布动态的图片格子：已选图片，未满时末尾是添加格
 */
class PostImageAdapter(
    private val context: Context,
    private val imageList: List<PostImage>,
    private val onAddClick: () -> Unit,
    private val onDeleteClick: (Int) -> Unit
) : RecyclerView.Adapter<PostImageAdapter.ViewHolder>() {

    companion object {
        /** 最多 1 张 */
        const val MAX_IMAGES = 1
    }

    class ViewHolder(val binding: ItemPostImageBinding) : RecyclerView.ViewHolder(binding.root)

    fun canAddMore(): Boolean = imageList.size < MAX_IMAGES

    /**
     * With MAX_IMAGES at 1, no image gives 1 cell (the add cell), and one image gives 1 cell with
     * no add cell.
     */
    override fun getItemCount(): Int = imageList.size + if (canAddMore()) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(ItemPostImageBinding.inflate(LayoutInflater.from(context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val b = holder.binding
        if (position >= imageList.size) {
            // Holders are recycled, so the add cell clears any image and upload state left over
            // from an image cell.
            b.img.setImageDrawable(null)
            b.add.visibility = View.VISIBLE
            b.delete.visibility = View.GONE
            b.state.visibility = View.GONE
            holder.itemView.setOnClickListener { onAddClick() }
            return
        }
        val image = imageList[position]
        b.add.visibility = View.GONE
        b.delete.visibility = View.VISIBLE
        GlideUtil.loadImage(context, image.uri.toString(), b.img)
        b.state.visibility = if (image.uploading || image.failed) View.VISIBLE else View.GONE
        b.state.text = if (image.failed) "上传失败" else "上传中"
        // Clears an add-cell listener left on a recycled holder.
        holder.itemView.setOnClickListener(null)
        b.delete.setOnClickListener {
            val index = holder.bindingAdapterPosition
            if (index != RecyclerView.NO_POSITION) onDeleteClick(index)
        }
    }
}
