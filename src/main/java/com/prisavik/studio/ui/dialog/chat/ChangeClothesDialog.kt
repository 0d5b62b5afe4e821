/*
 * Shows the unlocked entries of dataBean in a three-column grid and forwards a tapped entry to
 * TipListener.select without closing. Two flags shape dismiss: dismissForSelect suppresses close
 * for one dismissal, and closeCallbackFired lets close run at most once per instance. tipListener
 * must be set before show().
 */
package com.prisavik.studio.ui.dialog.chat

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.prisavik.studio.R
import com.prisavik.studio.data.model.remote.role.AlbumListData
import com.prisavik.studio.ui.adapter.chat.ChangeClothesAdapter

class ChangeClothesDialog(context: Context, var dataBean: List<AlbumListData>) : Dialog(context, R.style.FullScreenDialog) {
    private var tipListener: TipListener? = null
    private var recyclerView: RecyclerView? = null
    private var back: ImageView? = null
    private var changeClothesAdapter: ChangeClothesAdapter? = null
    var nativeAdView: FrameLayout? = null
    /**
     * Set by dismissForSelect and cleared by the next dismiss, so it affects one dismissal only.
     */
    private var skipCloseCallback = false
    /**
     * Stays true once close has run, so later dismissals of the same instance never call close
     * again.
     */
    private var closeCallbackFired = false

    // Dismisses without notifying the listener's close callback.
    fun dismissForSelect() {
        skipCloseCallback = true
        dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_change_clothes)
        recyclerView = findViewById(R.id.recyclerView)
        back = findViewById(R.id.back)
        nativeAdView = findViewById(R.id.nativeAdView)
        init()
    }

    private fun init() {
        tipListener?.showNativeAdView(nativeAdView)
        changeClothesAdapter = ChangeClothesAdapter(context)
        val gridLayoutManager = GridLayoutManager(context, 3, GridLayoutManager.VERTICAL, false)
        recyclerView?.adapter = changeClothesAdapter
        recyclerView?.layoutManager = gridLayoutManager
        // Locked entries are dropped, so adapter positions index this filtered copy, not dataBean.
        // For example, with three items where only the second is unlocked, position 0 is that
        // second item.
        changeClothesAdapter?.setData(dataBean.filter { it.unlocked }.toMutableList())
        changeClothesAdapter?.notifyDataSetChanged()
        changeClothesAdapter?.setOnItemClickListener(object : ChangeClothesAdapter.OnItemClickListener {
            override fun onItemClick(view: View?, position: Int, data: AlbumListData) {
                tipListener?.select(data)
            }
        })
        back?.setOnClickListener { dismiss() }
    }

    override fun dismiss() {
        super.dismiss()
        // This path returns before closeCallbackFired is touched, so a dialog closed for a
        // selection can still report close on a later dismiss.
        if (skipCloseCallback) {
            skipCloseCallback = false
            return
        }
        if (!closeCallbackFired) {
            closeCallbackFired = true
            tipListener?.close()
        }
    }

    fun setTipListener(listener: TipListener) {
        tipListener = listener
    }

    interface TipListener {
        fun close()
        fun select(data: AlbumListData)
        fun showNativeAdView(nativeAdView: FrameLayout?)
    }
}
