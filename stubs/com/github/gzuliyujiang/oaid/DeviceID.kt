// Stand-in for the Android-OAID library's com.github.gzuliyujiang.oaid.DeviceID (no registry serves
// it). This device has no OAID provider, as many devices have none, so every request fails.
package com.github.gzuliyujiang.oaid

import android.content.Context
import android.os.Handler
import android.os.Looper

object DeviceID {
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Answers on the main looper through getter.onOAIDGetError: there is no OAID here. */
    @JvmStatic
    fun getOAID(context: Context, getter: IGetter) {
        mainHandler.post {
            getter.onOAIDGetError(UnsupportedOperationException("OAID is not supported on this device"))
        }
    }
}
