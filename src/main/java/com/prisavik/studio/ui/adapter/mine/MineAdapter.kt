/*
 * Shows the user's created roles in a horizontal list with a circular avatar and a name, and
 * forwards taps to the listener. The list is readable both as a property and through getDataBean.
 * setData swaps the list without notifying.
 */
package com.prisavik.studio.ui.adapter.mine

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.prisavik.studio.R
import com.prisavik.studio.common.utils.GlideUtil
import com.prisavik.studio.data.model.remote.user.MyRoleListData

/**
 * 我创建的角色（横向列表）：头像与名字，点击回调
 */
class MineAdapter(private val context: Context) : RecyclerView.Adapter<MineAdapter.MyHolder>() {

    // Read both as dataBean and getDataBean()
    @get:JvmName("dataBeanValue")
    var dataBean: List<MyRoleListData> = emptyList()
        private set
    private var onItemClickListener: OnItemClickListener? = null

    /**
     * Returns the same list as the dataBean property. The property's JVM getter is renamed to
     * dataBeanValue so that it does not clash with this method's signature.
     */
    fun getDataBean(): List<MyRoleListData> = dataBean

    fun setData(dataBean: List<MyRoleListData>) {
        this.dataBean = dataBean
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        onItemClickListener = listener
    }

    interface OnItemClickListener {
        fun onItemClick(view: View?, position: Int, dataBean: MyRoleListData?)
    }

    class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatar: ImageView = itemView.findViewById(R.id.avatar)
        val name: TextView = itemView.findViewById(R.id.name)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder =
        MyHolder(LayoutInflater.from(context).inflate(R.layout.item_mine_role, parent, false))

    override fun getItemCount(): Int = dataBean.size

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val item = dataBean[position]
        // Avatars are loaded cropped to a circle.
        GlideUtil.loadCircleImage(context, item.avatar, holder.avatar)
        holder.name.text = item.aiName
        // Passes the position captured at bind time, not one read when the tap happens.
        holder.itemView.setOnClickListener { onItemClickListener?.onItemClick(it, position, item) }
    }
}
