/*
 * Displays a full-screen vertical list of AI entries from aIListDatas and reports the id the user
 * confirms. onCreate inflates the layout and looks up the list and back views before init runs,
 * because init uses them. init builds a SelectAIAdapter, gives it the list and passes the
 * adapter's sure callback straight to tipListener. Back only dismisses.
 */
package com.prisavik.studio.ui.dialog.rank

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.prisavik.studio.R
import com.prisavik.studio.data.model.remote.chat.AIDetailsData
import com.prisavik.studio.ui.adapter.rank.SelectAIAdapter

class RankSelectAIDialog(
    context: Context,
    var aIListDatas: List<AIDetailsData>
) : Dialog(context, R.style.FullScreenDialog) {

    private var recyclerView: RecyclerView? = null
    private var back: ImageView? = null

    private var selectAIAdapter: SelectAIAdapter? = null
    /**
     * tipListener is read at click time, so it can be set any time before the user confirms. While
     * it is null, a confirm is dropped.
     */
    // Set both as tipListener = and setTipListener(...)
    @set:JvmName("setTipListenerValue")
    var tipListener: TipListener? = null

    fun setTipListener(listener: TipListener?) { tipListener = listener }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_rank_select_ai)
        recyclerView = findViewById(R.id.recyclerView)
        back = findViewById(R.id.back)

        init()
    }


    private fun init() {
        selectAIAdapter = SelectAIAdapter(context)
        val manager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recyclerView?.layoutManager = manager
        recyclerView?.adapter = selectAIAdapter
        selectAIAdapter?.setData(aIListDatas)
        selectAIAdapter?.notifyDataSetChanged()
        selectAIAdapter?.setOnItemClickListener(object : SelectAIAdapter.OnItemClickListener {
            // Plain row taps do nothing. Only the adapter's sure callback leaves the dialog.
            override fun onItemClick(view: View?, position: Int, dataBean: AIDetailsData?) {
            }

            override fun sure(aiId: String) {
                tipListener?.sure(aiId)
            }

        })

        back?.setOnClickListener {
            dismiss()
        }

    }

    interface TipListener {
        fun sure(aiId: String?)
    }
}
