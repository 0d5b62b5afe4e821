/*
 * Shows a full-screen list of role entries and hands the last tapped entry to a listener when the
 * confirm button is pressed. The constructor copies every entry with copy(), so the adapter works
 * only on those copies. onCreate binds the views and then builds the adapter in init(). Item taps
 * do nothing but record the chosen entry and actor type in two fields, which the confirm handler
 * later reads. Both the confirm button and the back button dismiss the dialog.
 */
package com.prisavik.studio.ui.dialog.square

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

class AddRoleToSceneDialog(
    context: Context,
    aIListDatas: List<AIDetailsData>
) : Dialog(context, R.style.FullScreenDialog) {

    private var back: ImageView? = null
    private var recyclerView: RecyclerView? = null
    private var button: TextView? = null

    private var addRoleAdapter: AddRoleAdapter? = null
    /**
     * Both stay null until an item is tapped, and each new tap overwrites the previous one. If
     * confirm is pressed before any tap, the listener receives two nulls.
     */
    private var currencyDataBean: AIDetailsData? = null
    private var currencyActorType: String? = null

    // 复制一份列表数据，弹窗内只使用副本
    private val aIListDatasCopy: MutableList<AIDetailsData> =
        aIListDatas.map { it.copy() }.toMutableList()

    // Set both as tipListener = and setTipListener(...)
    @set:JvmName("setTipListenerValue")
    var tipListener: TipListener? = null

    fun setTipListener(listener: TipListener?) { tipListener = listener }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_add_role_to_scene)
        recyclerView = findViewById(R.id.recyclerView)
        button = findViewById(R.id.button)
        back = findViewById(R.id.back)
        // init() has to run after the findViewById calls, because it attaches the adapter and
        // click handlers to the views bound here.
        init()
    }

    private fun init() {
        addRoleAdapter = AddRoleAdapter(context)
        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recyclerView?.layoutManager = layoutManager
        recyclerView?.adapter = addRoleAdapter
        // The list is handed to the adapter once, when the dialog is created, so later changes to
        // the caller's list never reach this dialog.
        addRoleAdapter?.setData(aIListDatasCopy)
        addRoleAdapter?.notifyDataSetChanged()
        addRoleAdapter?.setOnItemClickListener(object : AddRoleAdapter.OnItemClickListener {
            override fun onItemClick(view: View?, position: Int, dataBean: AIDetailsData?, actorType: String) {
                currencyActorType = actorType
                currencyDataBean = dataBean
            }
        })

        button?.setOnClickListener {
            // The listener is optional. When none is set, confirm simply closes the dialog.
            if (tipListener != null) {
                tipListener!!.onItemClick(currencyDataBean, currencyActorType)
            }
            dismiss()
        }
        back?.setOnClickListener {
            dismiss()
        }
    }

    interface TipListener {
        fun onItemClick(dataBean: AIDetailsData?, actorType: String?)
    }

}
