/*
 * Lets the user pick one role from a list, shows the pick as an avatar, and hands it over when the
 * confirm button is pressed. Tapping a list item only records the choice and updates the avatar;
 * tipListener hears nothing until button is clicked. Back closes the dialog without reporting
 * anything. The adapter is set up even for an empty list, and the empty layout then takes the
 * list's place on screen.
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
import com.prisavik.studio.App
import com.prisavik.studio.R
import com.prisavik.studio.common.utils.FontManager
import com.prisavik.studio.common.utils.GlideUtil
import com.prisavik.studio.data.model.remote.chat.AIDetailsData
import com.prisavik.studio.ui.adapter.harem.AddRoleAdapter

class HaremAddRoleToSceneDialog(context: Context, aIListDatas: List<AIDetailsData>) :
    Dialog(context, R.style.FullScreenDialog) {

    private val aIListDatasCopy: MutableList<AIDetailsData> =
        aIListDatas.map { it.copy() }.toMutableList()

    private var recyclerView: RecyclerView? = null
    private var addRoleAdapter: AddRoleAdapter? = null
    private var emptyLayout: View? = null
    private var button: TextView? = null
    private var back: ImageView? = null
    /**
     * These hold the most recently tapped item and its actor type; both stay null until a tap, and
     * each new tap overwrites the last.
     */
    private var currencyDataBean: AIDetailsData? = null
    private var currencyActorType: String? = null
    // Set both as tipListener = and setTipListener(...)
    @set:JvmName("setTipListenerValue")
    var tipListener: TipListener? = null

    fun setTipListener(listener: TipListener?) { tipListener = listener }
    private var avatarCard: View? = null
    private var selectedAvatar: ImageView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_harem_add_role_to_scene)
        FontManager.applyFontByTag(window?.decorView)
        recyclerView = findViewById(R.id.recyclerView)
        emptyLayout = findViewById(R.id.emptyLayout)
        button = findViewById(R.id.button)
        back = findViewById(R.id.back)
        avatarCard = findViewById(R.id.avatarCard)
        selectedAvatar = findViewById(R.id.selectedAvatar)
        init()
    }

    private fun init() {
        addRoleAdapter = AddRoleAdapter(context)
        val linearLayoutManager =
            LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recyclerView?.layoutManager = linearLayoutManager
        recyclerView?.adapter = addRoleAdapter
        addRoleAdapter?.setData(aIListDatasCopy)
        addRoleAdapter?.notifyDataSetChanged()

        // Visibility is decided after the adapter is attached, so an empty list still has a
        // working adapter behind the hidden RecyclerView.
        val isEmpty = aIListDatasCopy.isEmpty()
        emptyLayout?.visibility = if (isEmpty) View.VISIBLE else View.GONE
        recyclerView?.visibility = if (isEmpty) View.GONE else View.VISIBLE

        addRoleAdapter?.setOnItemClickListener(object : AddRoleAdapter.OnItemClickListener {
            override fun onItemClick(
                view: View?,
                position: Int,
                dataBean: AIDetailsData?,
                actorType: String
            ) {
                currencyActorType = actorType
                currencyDataBean = dataBean
                showSelectedAvatar(dataBean)
            }
        })

        button?.setOnClickListener {
            // If nothing was tapped, the listener receives null for both arguments. It is called
            // before dismiss, so it runs while the dialog is still showing.
            tipListener?.onItemClick(currencyDataBean, currencyActorType)
            dismiss()
        }

        back?.setOnClickListener { dismiss() }
    }

    interface TipListener {
        fun onItemClick(dataBean: AIDetailsData?, actorType: String?)
    }

    // Falls back to the current user's avatar when the role has none
    private fun showSelectedAvatar(dataBean: AIDetailsData?) {
        // A null item, or one whose avatar is null, empty or whitespace, resolves to
        // App.userInfo.avatarUrl; an item with a non-blank avatar uses its own URL.
        val avatar = when (dataBean) {
            null -> App.userInfo.avatarUrl
            else -> dataBean.avatar?.takeIf { it.isNotBlank() } ?: App.userInfo.avatarUrl
        }
        // If even the fallback is blank, nothing is loaded and the image and avatarCard stay as
        // they were, so an earlier pick remains on screen.
        if (avatar.isNullOrBlank()) return
        selectedAvatar?.let { GlideUtil.loadImage(context, avatar, it) }
        avatarCard?.visibility = View.VISIBLE
    }
}
