/*
 * A full-screen dialog that lists membership grades and lets the user earn a grade by watching its
 * videos. Clicking a row records the selected index and description, and sets the button label
 * from that grade's watched and required video counts. The button either asks the listener to show
 * an ad or, once the counts match, reports the claim. The caller reports each finished ad through
 * addCount, which mutates the grade objects shared with the adapter.
 */
package com.prisavik.studio.ui.dialog.chat

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.prisavik.studio.R
import com.prisavik.studio.data.model.remote.chat.GradesData
import com.prisavik.studio.ui.adapter.VIPListAdapter

class OpenVipDialog(context: Context, var grades: List<GradesData>?, var url: String) : Dialog(context, R.style.FullScreenDialog) {
    private var recyclerView: RecyclerView? = null
    private var tipListener: TipListener? = null
    private var vipListAdapter: VIPListAdapter? = null
    private var back: ImageView? = null
    private var sure: TextView? = null
    /**
     * Index of the selected grade, -1 until a row is clicked; the sure handler reads a grade only
     * for a chosen index and otherwise leaves the -1 to the listener.
     */
    private var type:Int = -1
    private var description:String? = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_open_vip)
        recyclerView = findViewById(R.id.recyclerView)
        back = findViewById(R.id.back)
        sure = findViewById(R.id.sure)
        init()
    }

    private fun init() {
        vipListAdapter = VIPListAdapter(context)
        val linearLayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recyclerView?.apply {
            adapter = vipListAdapter
            layoutManager = linearLayoutManager
        }
        vipListAdapter?.apply {
            setData(grades)
        }
        vipListAdapter?.notifyDataSetChanged()

        vipListAdapter?.setOnItemClickListener(object : VIPListAdapter.OnItemClickListener {
            override fun onItemClick(view: View, position: Int, data: GradesData?) {
                type = position
                description = data?.memberType
                // A grade is complete when useVideoCount equals videoCount, e.g. 3 of 3; only then
                // does the button show the claim label.
                if(grades?.get(type)?.useVideoCount == grades?.get(type)?.videoCount){
                    sure?.text = "完成下载，领取会员"
                }else{
                    sure?.text = "立即观看"
                }
            }

        })

        sure?.setOnClickListener {
            // On a full count the claim is reported with url and description, then the count
            // resets to 0, so claiming again needs the videos again. Otherwise the listener is
            // asked to show an ad for the selected grade.
            if(type != -1 && grades?.get(type)?.videoCount == grades?.get(type)?.useVideoCount){
                tipListener?.sure(url,description?:"")
                grades?.get(type)?.useVideoCount = 0
                sure?.text = "立即观看"
            }else{
                tipListener?.lookAds(type,description)
            }
        }

        back?.setOnClickListener {
            dismiss()
        }
    }

    /**
     * Replaces only the adapter's list; the grades used by the click handlers and addCount stay
     * the ones given to the constructor.
     */
    fun setData(grades: List<GradesData>) {
        vipListAdapter?.apply {
            setData(grades)
        }
        vipListAdapter?.notifyDataSetChanged()
    }

    fun addCount(type: Int) {
        // Adds one to the grade's watched count, and a null count becomes 0 rather than 1. With
        // videoCount 2 and useVideoCount 1, the call makes it 2 and the button turns to the claim
        // label.
        grades?.get(type)?.useVideoCount = grades?.get(type)?.useVideoCount?.plus(1) ?: 0
        if(grades?.get(type)?.useVideoCount == grades?.get(type)?.videoCount){
            sure?.text = "完成下载，领取会员"
        }else{
            sure?.text = "立即观看"
        }
        vipListAdapter?.notifyDataSetChanged()
    }

    /**
     * Every dismissal, including the back button, reports close to the listener.
     */
    override fun dismiss() {
        super.dismiss()
        tipListener?.close()
    }


    fun setTipListener(listener: TipListener) {
        tipListener = listener
    }

    interface TipListener {
        fun lookAds(type: Int?, description: String?)
        fun sure(url: String, description: String)
        fun close()
    }

}
