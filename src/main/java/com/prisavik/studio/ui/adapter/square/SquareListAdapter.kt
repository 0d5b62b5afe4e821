/*
 * Adapter for a paged list of PlazaPopularityData that uses the item_square_plot layout. Each
 * holder holds an image, details text, a LabelsView and a hot count. setData takes the caller's
 * list itself, and addData appends to it, so later pages grow the same list the caller passed in.
 * Neither method notifies, so the caller must refresh the adapter.
 */
package com.prisavik.studio.ui.adapter.square

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.donkingliang.labels.LabelsView
import com.prisavik.studio.R
import com.prisavik.studio.data.model.remote.square.PlazaPopularityData
import com.prisavik.studio.data.model.remote.user.RoleListData

@SuppressLint("NotifyDataSetChanged")
class SquareListAdapter(val mContext: Context) :
    RecyclerView.Adapter<SquareListAdapter.MyHolder>() {

    var dataBean = mutableListOf<PlazaPopularityData>()

    /**
     * Keeps a reference rather than a copy, so later edits to the caller's list change what the
     * adapter shows.
     */
    fun setData(dataBean: MutableList<PlazaPopularityData>) {
        this.dataBean = dataBean
    }

    /**
     * Appends to the current list. After setData, this changes the list the caller supplied.
     */
    fun addData(dataBean: MutableList<PlazaPopularityData>) {
        this.dataBean.addAll(dataBean)
    }

    private var mOnItemClickListener: OnItemClickListener? = null

    fun setOnItemClickListener(mOnItemClickListener: OnItemClickListener?) {
        this.mOnItemClickListener = mOnItemClickListener
    }

    /**
     * The callback receives a RoleListData, not the PlazaPopularityData items that the list holds.
     */
    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int, dataBean: RoleListData)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_square_plot, parent, false)

        return MyHolder(view)
    }


    override fun onBindViewHolder(holder: MyHolder, position: Int) {
    }

    override fun getItemCount(): Int = dataBean.size

    class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var img: ImageView = itemView.findViewById(R.id.img)
        var details: TextView = itemView.findViewById(R.id.details)
        var labelView: LabelsView = itemView.findViewById(R.id.labelView)
        var hotCount: TextView = itemView.findViewById(R.id.hotCount)
    }

}
