// Stand-in for the ad SDK UI's com.cssky.splash.util.ToastUtils (no registry serves that SDK): the
// short toast that the app's dialogs show through it.
package com.cssky.splash.util

import android.content.Context
import android.widget.Toast

object ToastUtils {
    /** Shows msg in a short Toast; a null context or an empty message shows nothing. */
    @JvmStatic
    fun showMessage(context: Context?, msg: String?) {
        if (context == null || msg.isNullOrEmpty()) return
        Toast.makeText(context.applicationContext ?: context, msg, Toast.LENGTH_SHORT).show()
    }
}
