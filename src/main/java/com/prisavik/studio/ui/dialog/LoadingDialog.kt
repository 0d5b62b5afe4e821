/*
 * Full-screen loading dialog that spins an image endlessly while visible, with a cancel view that
 * notifies the caller and then dismisses. The animator is built in onCreate, started in onStart,
 * and cancelled in both onStop and dismiss, so it runs only while the dialog is shown.
 */
package com.prisavik.studio.ui.dialog

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import com.prisavik.studio.R

class LoadingDialog(context: Context) : Dialog(context, R.style.FullScreenDialog) {

    private var rotationAnimator: ObjectAnimator? = null

    // 取消
    var cancelClickListener: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_loading)

        // Makes one full turn per second at constant speed, repeating until cancelled.
        rotationAnimator = ObjectAnimator.ofFloat(
            findViewById<ImageView>(R.id.loading_img), "rotation", 0f, 360f
        ).apply {
            duration = 1000
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
        }

        findViewById<View>(R.id.cancel).setOnClickListener {
            // The listener runs before dismiss, while the dialog is still showing.
            cancelClickListener?.invoke()
            dismiss()
        }
    }

    override fun onStart() {
        super.onStart()
        rotationAnimator?.start()
    }

    override fun onStop() {
        super.onStop()
        rotationAnimator?.cancel()
    }

    override fun dismiss() {
        // Stops the spin before the window goes away; cancelling again in onStop does no harm.
        rotationAnimator?.cancel()
        super.dismiss()
    }


}
