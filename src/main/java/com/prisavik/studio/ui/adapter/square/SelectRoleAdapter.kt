/*
 * Shows a list of AIDetailsData entries as avatar images, one item per entry. setData refills the
 * list without notifying the adapter, so the caller must refresh it. Each bind then loads that
 * entry's avatar through GlideUtil into the holder's ImageView.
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
import com.prisavik.studio.data.model.remote.chat.AIDetailsData

class SelectRoleAdapter(val mContext: Context) :
    RecyclerView.Adapter<SelectRoleAdapter.MyHolder>() {

    var dataBean = mutableListOf<AIDetailsData>()

    /**
     * Clears the list and then copies the entries in, so later changes to the passed list do not
     * reach the adapter. An empty list leaves zero items.
     */
    fun setData(dataBean: List<AIDetailsData>) {
        this.dataBean.clear()
        this.dataBean.addAll(dataBean)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_select_role, parent, false)

        return MyHolder(view)
    }


    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val data = dataBean[position]

        GlideUtil.loadImage(mContext, data.avatar, holder.avatar)
    }

    override fun getItemCount(): Int = dataBean.size


    class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var avatar: ImageView = itemView.findViewById(R.id.avatar)
    }


}
