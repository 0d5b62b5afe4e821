/*
 * Shows a full-screen dialog that lists the payment entrances passed to the constructor in a
 * vertical RecyclerView and forwards the user's actions to a TipListener. onCreate binds the
 * views, then init fills the list, wires the action button and the close icon, and hands the ad
 * container to the listener. The chosen channel is read later through getSelectedPayChannel, which
 * asks the adapter for its selected item. Every dismissal runs the base dismiss first and then
 * notifies the listener's close.
 */
package com.prisavik.studio.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.prisavik.studio.R
import com.prisavik.studio.common.utils.FontManager
import com.prisavik.studio.data.model.remote.member.PayEntranceMethodData
import com.prisavik.studio.ui.adapter.PayMethodBean
import com.prisavik.studio.ui.adapter.PaymentMethodAdapter

class PaymentMethodDialog(context: Context, private val paymentMethods: List<PayEntranceMethodData>? = null) : Dialog(context, R.style.FullScreenDialog) {

    private var button: TextView? = null
    private var close: ImageView? = null
    private var recyclerView: RecyclerView? = null
    var nativeAdView: FrameLayout? = null
    private var paymentMethodAdapter: PaymentMethodAdapter? = null
    
    /**
     * Set this before the dialog is first shown: showNativeAdView is called only once, from init
     * inside onCreate, so a listener assigned later never receives the ad container.
     */
    var tipListener: TipListener?=null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_payment_method)
        FontManager.applyFontByTag(window?.decorView)
        button = findViewById(R.id.button)
        close = findViewById(R.id.close)
        recyclerView = findViewById(R.id.recyclerView)
        nativeAdView=findViewById(R.id.nativeAdView)
        init()
    }

    private fun init() {
        initPaymentList()

        button?.setOnClickListener {
            tipListener?.button()
        }

        close?.setOnClickListener {
            dismiss()
        }

        tipListener?.showNativeAdView(nativeAdView)
    }

    private fun initPaymentList() {
        paymentMethodAdapter = PaymentMethodAdapter()
        recyclerView?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recyclerView?.adapter = paymentMethodAdapter
        
        // 使用传入的支付方式列表，如果为空则使用空列表
        val paymentList = paymentMethods?.map { toPayMethodBean(it) }?.toMutableList() ?: mutableListOf()
        
        // Each item's initial selection comes from the server's selected flag, so the adapter may
        // start with one, several or no rows selected.
        paymentMethodAdapter?.setData(paymentList)
        
        paymentMethodAdapter?.setOnItemClickListener(object : PaymentMethodAdapter.OnItemClickListener {
            override fun onItemClick(view: View, position: Int, dataBean: PayMethodBean) {
            }
        })
        
    }

    /**
     * 获取选中的支付渠道
     */
    fun getSelectedPayChannel(): String? {
        // Returns null if the dialog has not been created yet (no adapter) or if the adapter
        // reports no selection.
        return paymentMethodAdapter?.getSelected()?.payChannel
    }
    
    private fun toPayMethodBean(payEntrance: PayEntranceMethodData): PayMethodBean {
        // The channel falls back from payPlatform to entranceCode to an empty string, and the name
        // falls back from entranceName to title. The icon depends only on payPlatform, so an entry
        // identified only by entranceCode always gets the default icon.
        val payChannel = payEntrance.payPlatform ?: payEntrance.entranceCode ?: ""
        val payName = payEntrance.entranceName ?: payEntrance.title ?: ""
        val iconRes = when (payEntrance.payPlatform) {
            "alipay" -> R.drawable.ic_alipay
            "wechat" -> R.drawable.ic_wechat
            else -> R.drawable.ic_currency // 默认图标
        }
        val isSelected = payEntrance.selected
        return PayMethodBean(payChannel, payName, iconRes, isSelected)
    }


    /**
     * The listener's close runs after the base dismiss, so it sees the dialog already closed; the
     * close icon reaches it through this method too.
     */
    override fun dismiss() {
        super.dismiss()

        tipListener?.close()
    }

    interface TipListener {
        fun close()
        
        fun button()

        fun showNativeAdView(nativeAdView: FrameLayout?)
    }
}
