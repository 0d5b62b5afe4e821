/*
 * Connects NewTaskDialog callbacks to MainActivity. Confirm goes to newTaskButtonEvent along with
 * this dialog, ad completion goes to the view model's adCompletion, and close does nothing.
 */
package com.prisavik.studio.ui.activity

import com.prisavik.studio.ui.dialog.NewTaskDialog

/**
 * 任务弹窗
 */
class NewTaskTipListener(private val mainActivity: MainActivity,
                         private val dialog: NewTaskDialog): NewTaskDialog.TipListener{
    override fun sure(type: Int, taskStatus: String) {
       mainActivity.newTaskButtonEvent(type,taskStatus,dialog)
    }

    override fun close() {

    }

    override fun adComplete(eventId:String) {
        mainActivity.viewModel.adCompletion(eventId)
    }
}
