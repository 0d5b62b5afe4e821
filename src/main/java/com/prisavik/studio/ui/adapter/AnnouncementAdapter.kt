/*
 * 亲密度面板里轮播的公告，一行一条。
 */
package com.prisavik.studio.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

import com.prisavik.studio.R

class AnnouncementAdapter : RecyclerView.Adapter<AnnouncementAdapter.ViewHolder>() {

    private var announcements: List<String> = emptyList()

    fun setData(list: List<String>?) {
        // Null lists and blank entries are dropped, e.g. "a", " " and "b" give two rows.
        announcements = list.orEmpty().filter { it.isNotBlank() }
    }

    override fun getItemCount(): Int = announcements.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_announcement, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Positions index the filtered list, so a row never shows blank text.
        holder.text.text = announcements[position]
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val text: TextView = view.findViewById(R.id.text)
    }
}
