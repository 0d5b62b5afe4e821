/*
 * Shows one avatar image per character entry, inflated from item_select_role, with no click
 * handling. setData replaces the contents of the adapter's own list and does not notify
 * RecyclerView, so the caller refreshes afterwards.
 */
package com.prisavik.studio.ui.adapter.square

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.prisavik.studio.R
import com.prisavik.studio.common.utils.GlideUtil
import com.prisavik.studio.data.model.remote.square.CharacterList

class SquareSceneRoleAdapter(
    val mContext: Context
) : RecyclerView.Adapter<SquareSceneRoleAdapter.MyHolder>() {

    var dataBean: MutableList<CharacterList> = mutableListOf()

    /**
     * 设置数据
     */
    fun setData(dataBean: List<CharacterList>) {
        // Clears, then copies, so the caller's list is not retained; passing dataBean itself would
        // leave it empty after the clear.
        this.dataBean.clear()
        this.dataBean.addAll(dataBean)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_select_role, parent, false)
        return MyHolder(view)
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val item = dataBean.get(position)

        GlideUtil.loadImage(mContext, item.avatar, holder.avatar)

    }

    override fun getItemCount(): Int {
        return dataBean.size
    }

    class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var avatar: ImageView = itemView.findViewById(R.id.avatar)

    }
}
