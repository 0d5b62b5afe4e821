/*
 * Shows the feedback dialog and passes its events to every registered listener. The listener list
 * is static and shared by all callers. Listeners receive show right after the dialog is shown, and
 * close or sure when the dialog reports them.
 */
package com.prisavik.studio.manage

import android.content.Context

import com.prisavik.studio.ui.dialog.FeedbackDialog

class FeedbackManage {
    interface FeedbackListener {
        fun show()
        fun close()
        fun sure(peopleStr: String?, sceneStr: String?, halloffameStr: String?)
    }

    companion object{
        /**
         * Listeners are held strongly until removeFeedbackListener is called, so callers should
         * unregister to avoid leaks. Adding the same listener twice makes it get each callback
         * twice.
         */
        private val feedbackListeners = mutableListOf<FeedbackListener>()

        fun addFeedbackListener(listener: FeedbackListener){
            feedbackListeners.add(listener)
        }

        fun removeFeedbackListener(listener: FeedbackListener){
            feedbackListeners.remove(listener)
        }

        fun showFeedbackDialog(context: Context) {
            FeedbackDialog(context).apply {
                // Each dialog callback iterates the list as it is when the callback fires, not as
                // it was when the dialog opened.
                setTipListener(object : FeedbackDialog.TipListener {
                    override fun close() {
                        feedbackListeners.forEach { listener ->
                            listener.close()
                        }
                    }

                    override fun sure(
                        peopleStr: String,
                        sceneStr: String,
                        halloffameStr: String
                    ) {
                        feedbackListeners.forEach { listener ->
                            listener.sure(peopleStr, sceneStr, halloffameStr)
                        }
                    }

                })
                show()
                // Listeners are told show only after the dialog's own show call.
                feedbackListeners.forEach { listener ->
                    listener.show()
                }
            }
        }
    }
}
