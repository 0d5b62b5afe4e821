package com.prisavik.studio.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.prisavik.studio.common.utils.GlideUtil
import com.prisavik.studio.data.model.remote.system.BannerConfigData

/**
 * 轮播图：横向整页滑动，点击回调当前图
 */
class BannerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private val list = mutableListOf<BannerConfigData>()
    private var onBannerClick: ((BannerConfigData) -> Unit)? = null

    private val recyclerView = RecyclerView(context).apply {
        layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        adapter = BannerAdapter()
    }

    init {
        addView(recyclerView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        PagerSnapHelper().attachToRecyclerView(recyclerView)
    }

    fun setData(data: List<BannerConfigData>) {
        list.clear()
        list.addAll(data)
        recyclerView.adapter?.notifyDataSetChanged()
    }

    fun setOnBannerClickListener(listener: (BannerConfigData) -> Unit) {
        onBannerClick = listener
    }

    private inner class BannerAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val image = ImageView(parent.context).apply {
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                scaleType = ImageView.ScaleType.CENTER_CROP
            }
            return object : RecyclerView.ViewHolder(image) {}
        }

        override fun getItemCount() = list.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val banner = list[position]
            GlideUtil.loadImage(holder.itemView.context, banner.imageUrl, holder.itemView as ImageView)
            holder.itemView.setOnClickListener { onBannerClick?.invoke(banner) }
        }
    }
}
