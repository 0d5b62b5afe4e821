/*
 * A listener for the love record card dialog whose only callback, showNativeAdView, does nothing.
 */
package com.prisavik.studio.ui.activity.chat

import android.widget.FrameLayout
import com.prisavik.studio.ui.dialog.chat.LoveRecordCardDialog

class LoveRecordCardTipListener : LoveRecordCardDialog.TipListener {
    override fun showNativeAdView(nativeAdView: FrameLayout) {
    }
}
