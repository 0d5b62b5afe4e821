/*
 * Displays a full-screen list of AI entries and forwards the user's confirm and watch-ad choices
 * to tipListener. The dialog keeps its own entries, made with copy, in aIListDatasCopy, and the
 * adapter is always given that list. updateData refills that list and refreshes the same adapter
 * instead of building a new one. selectId1, selectId2 and type go to the adapter when init runs.
 */
package com.prisavik.studio.ui.dialog.scene

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.prisavik.studio.R
import com.prisavik.studio.data.model.remote.chat.AIDetailsData
import com.prisavik.studio.ui.adapter.scene.AddAIPeopleAdapter

class AddAIPeopleDialog(
    context: Context,
    aIListDatas: List<AIDetailsData>,
    var selectId1: Int,
    var selectId2: Int,
    var type: String?,
) : Dialog(context, R.style.FullScreenDialog) {

    private var recyclerView: RecyclerView? = null
    private var back: ImageView? = null

    private var addAIPeopleAdapter: AddAIPeopleAdapter? = null
    private var tipListener: TipListener? = null
    /**
     * This list object is never replaced. updateData clears it, refills it and passes it to
     * setData again.
     */
    private val aIListDatasCopy = aIListDatas.map { it.copy() }.toMutableList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_add_ai_people)
        recyclerView = findViewById(R.id.recyclerView)
        back = findViewById(R.id.back)

        init()
    }


    private fun init() {
        addAIPeopleAdapter = AddAIPeopleAdapter(context)
        val manager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recyclerView?.layoutManager = manager
        recyclerView?.adapter = addAIPeopleAdapter
        addAIPeopleAdapter?.setData(aIListDatasCopy, type)
        // These ids are passed only here. Changing selectId1 or selectId2 after onCreate does not
        // reach the adapter.
        addAIPeopleAdapter?.setSelectId1(selectId1)
        addAIPeopleAdapter?.setSelectId2(selectId2)
        addAIPeopleAdapter?.notifyDataSetChanged()
        addAIPeopleAdapter?.setOnItemClickListener(object : AddAIPeopleAdapter.OnItemClickListener {
            override fun onItemClick(view: View?, position: Int, dataBean: AIDetailsData?) {
            }

            override fun sure(dataBean: AIDetailsData) {
                tipListener?.sure(dataBean)
            }

            override fun lookAds(dataBean: AIDetailsData) {
                tipListener?.lookAds(dataBean)
            }
        })

        back?.setOnClickListener {
            dismiss()
        }

    }

    /**
     * 更新数据而不重新创建适配器
     */
    fun updateData(newList: List<AIDetailsData>) {
        // If this runs before onCreate, the adapter is still null. Only the copy is refilled, and
        // init shows those entries later.
        aIListDatasCopy.clear()
        aIListDatasCopy.addAll(newList.map { it.copy() })
        addAIPeopleAdapter?.setData(aIListDatasCopy, type)
        addAIPeopleAdapter?.notifyDataSetChanged()
    }

    fun setTipListener(listener: TipListener) {
        tipListener = listener
    }

    interface TipListener {
        fun sure(dataBean: AIDetailsData?)
        fun lookAds(dataBean: AIDetailsData?)
    }


}
