/*
 * Lists candidate roles in a vertical RecyclerView and forwards a tapped role to tipListener, or
 * shows an empty message when there are none. The role list is fixed at construction. onCreate
 * binds the views, and init then chooses between the list and the empty state.
 */
package com.prisavik.studio.ui.dialog.harem

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.prisavik.studio.R
import com.prisavik.studio.data.model.remote.chat.AIDetailsData
import com.prisavik.studio.ui.adapter.harem.AddRoleAdapter

class AddRoleToHaremDialog(context: Context, aIListDatas: List<AIDetailsData>) : Dialog(context, R.style.FullScreenDialog) {
    /**
     * Each item goes through copy() into a new mutable list, and only this list reaches the
     * adapter, never the caller's list object.
     */
    private val aIListDatasCopy: MutableList<AIDetailsData> = aIListDatas.map { it -> it.copy() }.toMutableList()
    private var recyclerView: RecyclerView? = null
    private var addRoleAdapter: AddRoleAdapter? = null
    var tipListener: TipListener? = null
    private var back: ImageView? = null
    private var emptyView: TextView? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_add_role_to_harem)
        recyclerView = findViewById(R.id.recyclerView)
        back = findViewById(R.id.back)
        emptyView = findViewById(R.id.tvEmpty)
        init()
    }

    private fun init() {
        val isEmpty = aIListDatasCopy.isEmpty()
        recyclerView?.visibility = if (isEmpty) View.GONE else View.VISIBLE
        emptyView?.visibility = if (isEmpty) View.VISIBLE else View.GONE
        back?.setOnClickListener { dismiss() }
        // With no roles the adapter is never created and addRoleAdapter stays null; the back
        // button was wired above, so the dialog can still be closed.
        if (isEmpty) return
        addRoleAdapter = AddRoleAdapter(context)
        val linearLayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recyclerView?.layoutManager = linearLayoutManager
        recyclerView?.adapter = addRoleAdapter
        addRoleAdapter?.setData(aIListDatasCopy)
        addRoleAdapter?.notifyDataSetChanged()
        addRoleAdapter?.setOnItemClickListener(object : AddRoleAdapter.OnItemClickListener {
            override fun onItemClick(view: View?, position: Int, dataBean: AIDetailsData?, actorType: String) {
                // The adapter's actorType is dropped here, since TipListener gets only the view,
                // position and item, and the dialog stays open after a tap.
                tipListener?.onItemClick(view, position, dataBean)
            }
        })
    }

    interface TipListener {
        fun onItemClick(view: View?, position: Int, dataBean: AIDetailsData?)
    }

}
