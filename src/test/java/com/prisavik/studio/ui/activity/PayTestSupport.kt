package com.prisavik.studio.ui.activity

import androidx.recyclerview.widget.RecyclerView
import com.prisavik.studio.AppTestSupport.server
import com.prisavik.studio.AppTestSupport.waitUntil

/** Helpers for the coin, VIP and payment screens' tests */
object PayTestSupport {

    /** Taps the row at [position] once the list has laid it out */
    fun clickRow(list: RecyclerView, position: Int) {
        waitUntil("row $position") {
            list.measure(0, 0)
            list.layout(0, 0, 1080, 1920)
            list.findViewHolderForAdapterPosition(position) != null
        }
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    /** The user's orders on the stand-in server, oldest first */
    fun orders(user: server.User): List<server.Order> =
        synchronized(server.state) { server.state.pay.orders.filter { it.userId == user.id } }

    /** What a payment platform's notice does: marks the order paid. Tests only. */
    fun markPaid(order: server.Order) {
        synchronized(server.state) { order.paid = true }
    }
}
