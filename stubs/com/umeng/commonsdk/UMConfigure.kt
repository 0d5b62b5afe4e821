// Stand-in for the Umeng common SDK's com.umeng.commonsdk.UMConfigure (no registry serves it): the
// privacy grant, init and the UMID, which is computed here on the device from ANDROID_ID. Where the
// device has no ANDROID_ID (Robolectric has none unless a test sets one), a random id made once per
// install and kept in this SDK's SharedPreferences takes its place.
package com.umeng.commonsdk

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import java.security.MessageDigest
import java.security.SecureRandom

object UMConfigure {
    const val DEVICE_TYPE_PHONE = 1

    private const val PREFS = "umeng_common_stub"
    private const val KEY_INSTALL_ID = "install_id"

    @Volatile
    private var policyGranted = false

    @Volatile
    private var umid: String? = null

    /** Init does nothing until the user's privacy consent has been submitted as granted. */
    @JvmStatic
    fun submitPolicyGrantResult(context: Context, granted: Boolean) {
        policyGranted = granted
        if (!granted) umid = null
    }

    /**
     * With the policy granted, computes the UMID: 32 hex digits of SHA-256 over appkey and the
     * device id. Without the grant, or without any device id, there is no UMID.
     */
    @JvmStatic
    fun init(context: Context, appkey: String?, channel: String?, deviceType: Int, pushSecret: String?) {
        if (!policyGranted) return
        val deviceId = deviceId(context)
        if (deviceId.isNullOrBlank()) return
        umid = sha256Hex("${appkey.orEmpty()}:$deviceId").take(32)
    }

    /** Null until init ran with the policy granted; safe to call from any thread. */
    @JvmStatic
    fun getUMIDString(context: Context): String? = umid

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
