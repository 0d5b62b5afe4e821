// Stand-in for the Shumei anti-fraud SDK's com.ishumei.smantifraud.SmAntiFraud (no registry serves
// it): hands out a device box id, computed here on the device from Settings.Secure.ANDROID_ID.
// Where the device has no ANDROID_ID (Robolectric has none unless a test sets one), a random id
// made once per install and kept in this SDK's SharedPreferences takes its place.
package com.ishumei.smantifraud

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import java.security.MessageDigest
import java.security.SecureRandom

object SmAntiFraud {
    /** No device id could be read or made, so there is nothing to derive a box id from. */
    private const val ERROR_NO_DEVICE_ID = -2

    private const val PREFS = "smantifraud_stub"
    private const val KEY_INSTALL_ID = "install_id"

    private const val BOX_ID_PREFIX = "B"
    private const val BOX_ID_HEX_LENGTH = 39

    interface IServerSmidCallback {
        fun onSuccess(deviceId: String)

        fun onError(errCode: Int)
    }

    /** The settings of one create call. */
    class SmOption {
        var organization: String? = null
            private set
        var appId: String? = null
            private set
        var publicKey: String? = null
            private set
        var notCollect: Set<String>? = null
            private set

        fun setOrganization(organization: String?) {
            this.organization = organization
        }

        fun setAppId(appId: String?) {
            this.appId = appId
        }

        fun setPublicKey(publicKey: String?) {
            this.publicKey = publicKey
        }

        fun setNotCollect(notCollect: Set<String>?) {
            this.notCollect = notCollect
        }
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var serverIdCallback: IServerSmidCallback? = null

    /** The callback that receives the box id of every later create. */
    @JvmStatic
    fun registerServerIdCallback(callback: IServerSmidCallback?) {
        serverIdCallback = callback
    }

    /**
     * Starts computing the box id and answers whether the request was accepted: false when the
     * option has no organization. The answer goes to the registered callback on the main looper:
     * onSuccess with "B" and the first 39 hex digits of SHA-256 over the organization and the
     * device id (the same on every call on one device), or onError when no device id can be had.
     * Safe to call from any thread.
     */
    @JvmStatic
    fun create(context: Context, option: SmOption): Boolean {
        val organization = option.organization
        if (organization.isNullOrBlank()) return false
        val deviceId = deviceId(context)
        mainHandler.post {
            val callback = serverIdCallback ?: return@post
            if (deviceId.isNullOrBlank()) {
                callback.onError(ERROR_NO_DEVICE_ID)
            } else {
                callback.onSuccess(BOX_ID_PREFIX + sha256Hex("$organization:$deviceId").take(BOX_ID_HEX_LENGTH))
            }
        }
        return true
    }

    /** ANDROID_ID, else this install's own random 64-bit id; null if neither can be had. */
    @SuppressLint("HardwareIds")
    @Synchronized
    private fun deviceId(context: Context): String? = try {
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?.takeIf { it.isNotBlank() }
            ?: run {
                val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                prefs.getString(KEY_INSTALL_ID, null) ?: "%016x".format(SecureRandom().nextLong())
                    .also { prefs.edit().putString(KEY_INSTALL_ID, it).apply() }
            }
    } catch (e: Exception) {
        null
    }

    private fun sha256Hex(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
