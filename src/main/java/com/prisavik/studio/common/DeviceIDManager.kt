/*
 * Collects three device identifiers: an OAID, a UMID from the UMConfigure SDK and a box id from
 * SmAntiFraud. Each is cached in SpUtil and handed to one registered listener per kind.
 * startCollectDeviceId starts the OAID and box id fetches, and initUMConfigure starts UMID
 * polling. A caller of a get*Async method is answered at once when a valid value is already held;
 * otherwise it waits for the fetch result or a timeout. Delivery goes through notify methods
 * guarded by per-kind flags, so each wait gets at most one answer, and failed OAID and box id
 * fetches are retried a bounded number of times before giving up.
 */
package com.prisavik.studio.common

import com.github.gzuliyujiang.oaid.DeviceID
import com.github.gzuliyujiang.oaid.IGetter
import com.ishumei.smantifraud.SmAntiFraud
import com.umeng.commonsdk.UMConfigure
import com.prisavik.studio.App
import com.prisavik.studio.R
import com.prisavik.studio.common.utils.DeviceUtil
import com.prisavik.studio.common.utils.LogUtil
import com.prisavik.studio.common.utils.SpUtil
import com.prisavik.studio.common.utils.mainHandler
import java.util.HashSet
import java.util.Timer
import java.util.TimerTask

object DeviceIDManager {
    /**
     * The OAID timeout counts from getOaidAsync, not from the fetch. A failed request is retried
     * twice, 400 ms apart, so at most three requests are made.
     */
    private const val OAID_TIMEOUT_MS = 2000L
    private const val OAID_MAX_RETRY = 2
    private const val OAID_RETRY_DELAY_MS = 400L

    /**
     * The box id timeout counts from getBoxIdAsync. A failed SDK create is repeated twice, 700 ms
     * apart, before falling back.
     */
    private const val BOX_ID_TIMEOUT_MS = 3000L
    private const val BOX_ID_MAX_RETRY = 2
    private const val BOX_ID_RETRY_DELAY_MS = 700L

    interface OaidListener {
        fun onSuccess(oaid: String)
        fun onError(errorMsg: String?)
    }

    interface UmidListener {
        fun onSuccess(umid: String)
        fun onError(errorMsg: String?)
    }

    interface SmRiskListence {
        fun getBoxId(boxId: String)
    }

    var oaid: String? = null

    /**
     * Set only when the SDK returns a valid id; read from the main thread by the timeout and by
     * the retry fallback.
     */
    @Volatile
    var boxId: String? = null

    /**
     * Once a flag is true, later results, errors or timeouts for that kind are dropped until a
     * get*Async call resets it.
     */
    @Volatile
    private var oaidNotified = false

    @Volatile
    private var boxIdNotified = false

    @Volatile
    private var umidNotified = false

    @Volatile
    private var umidTimedOut = false

    @JvmField
    var umid: String? = null
    private var oaidListener: OaidListener? = null
    internal var umidListener: UmidListener? = null

    @Volatile
    private var smRiskListence: SmRiskListence? = null

    /**
     * Reset at the start of each fetch, not per listener, so retries are shared by all waiters.
     */
    private var boxIdRetry = 0

    private var oaidRetry = 0

    private val oaidTimeoutRunnable = Runnable {
        notifyOaidError("oaid timeout")
    }

    /**
     * Delivers the best value known so far: the in-memory boxId, else the cached one.
     */
    private val boxIdTimeoutRunnable = Runnable {
        notifyBoxId(boxId ?: cachedBoxId())
    }

    /**
     * Falls back to an empty string when SpUtil yields null.
     */
    private fun cachedBoxId(): String =
        SpUtil.getString(App.instance, "BOX_ID", "") ?: ""

    fun startCollectDeviceId() {
        fetchOaid()
        fetchBoxId()
    }

    fun getBoxIdAsync(boxIdListener: SmRiskListence?) {
        // Stored before the validity check so a result arriving later through notifyBoxId reaches
        // this listener.
        smRiskListence = boxIdListener
        if (DeviceUtil.isValidIdentity(boxId)) {
            boxIdListener?.getBoxId(boxId ?: "")
            return
        }
        LogUtil.d("awaiting boxId get>>>")
        boxIdNotified = false
        // Removing before posting keeps only one pending timeout when this is called repeatedly.
        mainHandler.removeCallbacks(boxIdTimeoutRunnable)
        mainHandler.postDelayed(boxIdTimeoutRunnable, BOX_ID_TIMEOUT_MS)
    }

    fun getOaidAsync(oaidListener: OaidListener?) {
        this.oaidListener = oaidListener
        if (DeviceUtil.isValidIdentity(oaid)) {
            oaidListener?.onSuccess(oaid ?: "")
            return
        }
        LogUtil.d("awaiting oaid get>>>")
        oaidNotified = false
        mainHandler.removeCallbacks(oaidTimeoutRunnable)
        mainHandler.postDelayed(oaidTimeoutRunnable, OAID_TIMEOUT_MS)
    }

    /**
     * Reached from the SDK success callback, the timeout and the exhausted retry path.
     */
    internal fun notifyBoxId(value: String) {
        if (boxIdNotified) return
        boxIdNotified = true
        mainHandler.removeCallbacks(boxIdTimeoutRunnable)
        // Read once into a local so a concurrent cleanListener cannot clear it between the null
        // check and the call.
        val listener = smRiskListence
        if (listener == null) {
            // With no listener the value is not delivered here, but a valid boxId is kept, so a
            // later getBoxIdAsync answers at once.
            LogUtil.e("smRiskListence 为空，boxId 已赋值，等待 getBoxIdAsync 补发: $value")
        } else {
            listener.getBoxId(value)
        }
    }

    internal fun notifyOaidSuccess() {
        if (oaidNotified) return
        oaidNotified = true
        mainHandler.removeCallbacks(oaidTimeoutRunnable)
        oaidListener?.onSuccess(oaid ?: "")
    }

    private fun notifyOaidError(errorMsg: String?) {
        if (oaidNotified) return
        oaidNotified = true
        mainHandler.removeCallbacks(oaidTimeoutRunnable)
        oaidListener?.onError(errorMsg)
    }

    /**
     * Overwrites the field, so the stored value replaces whatever was held in memory.
     */
    fun getCacheOaid(): String? {
        oaid = SpUtil.getStringOrEmpty(App.instance, "KEY_CACHED_OAID")
        return oaid
    }

    fun getCacheUmid(): String? {
        umid = SpUtil.getStringOrEmpty(App.instance, "KEY_CACHED_UMID")
        return umid
    }

    private fun fetchOaid() {
        LogUtil.e("fetchOaid>>>>>>>")
        getCacheOaid()
        // A valid cached OAID skips the request entirely; waiters get it through getOaidAsync's
        // immediate check.
        if (DeviceUtil.isValidIdentity(oaid)) return
        oaidRetry = 0
        requestOaid()
    }

    private fun requestOaid() {
        DeviceID.getOAID(App.instance, object : IGetter {
            override fun onOAIDGetComplete(id: String?) {
                LogUtil.e("getOaid: $id")
                // Assigned even when invalid, so later validity checks see the invalid value.
                oaid = id
                if (DeviceUtil.isValidIdentity(oaid)) {
                    SpUtil.putString(App.instance, "KEY_CACHED_OAID", oaid!!)
                    notifyOaidSuccess()
                } else {
                    retryOaidOrGiveUp("oaid invalid")
                }
            }

            override fun onOAIDGetError(error: Exception?) {
                LogUtil.e("getOaid error: ${error?.message}")
                retryOaidOrGiveUp(error?.message)
            }
        })
    }

    internal fun retryOaidOrGiveUp(errorMsg: String?) {
        // Example: the first two failures schedule retries with oaidRetry at 1 and then 2, and the
        // third failure reports an error. The posted request rechecks the flag because the timeout
        // may have answered during the delay.
        if (oaidRetry < OAID_MAX_RETRY && !oaidNotified) {
            oaidRetry++
            LogUtil.w("getOaid retry $oaidRetry, reason=$errorMsg")
            mainHandler.postDelayed({
                if (!oaidNotified) requestOaid()
            }, OAID_RETRY_DELAY_MS)
            return
        }
        notifyOaidError(errorMsg)
    }

    fun initUMConfigure() {
        LogUtil.e("initUMConfigure>>>>>>>")
        // Consent is submitted before init, and fetchUmid starts only after init.
        UMConfigure.submitPolicyGrantResult(App.instance, true)
        UMConfigure.init(
            App.instance, App.instance.resources.getString(R.string.um_appkey),
            App.channel, UMConfigure.DEVICE_TYPE_PHONE, null
        )
        fetchUmid()
    }

    fun getUmidAsync(umidListener: UmidListener?) {
        this.umidListener = umidListener
        // Same reset as for the OAID: each request gets one answer, at once, from the poll or
        // from the timeout.
        umidNotified = false
        // Success is delivered through notifyUmid with a null error.
        if (DeviceUtil.isValidIdentity(umid)) {
            notifyUmid(null)
            return
        }
        // Polling has already stopped, so waiting would never end; answer with the timeout error
        // at once.
        if (umidTimedOut) {
            notifyUmid("getUmid timeout")
            return
        }
        // This wait has no timeout of its own; it is answered by the poll or by the timeout task
        // in fetchUmid.
        LogUtil.d("awaiting umid get>>>")
    }

    /** Delivers at most once per wait: success when errorMsg is null, otherwise the error */
    private fun notifyUmid(errorMsg: String?) {
        // The timer threads and the caller thread can race here; checking and setting the flag
        // under one lock lets only one of them deliver.
        synchronized(this) {
            if (umidNotified) return
            umidNotified = true
        }
        if (errorMsg == null) umidListener?.onSuccess(umid ?: "") else umidListener?.onError(errorMsg)
    }

    private fun fetchUmid() {
        getCacheUmid()
        if (DeviceUtil.isValidIdentity(umid)) {
            LogUtil.d("cache umid: $umid >>>")
            return
        }
        // Poll every 200 ms until the UMID is available; a second timer stops polling after 3 s
        // and is cancelled once the UMID arrived (so it is scheduled before the poll starts)
        umidTimedOut = false
        val timer = Timer()
        val timeout = Timer()
        timeout.schedule(object : TimerTask() {
            override fun run() {
                timer.cancel()
                timeout.cancel()
                // Set before notifying so a getUmidAsync arriving afterwards gets the error
                // without waiting.
                umidTimedOut = true
                LogUtil.e("Timer cancel; getUmid timeout")
                notifyUmid("getUmid timeout")
            }
        }, 3000)
        timer.schedule(object : TimerTask() {
            override fun run() {
                // Example: if the SDK first returns a UMID at 600 ms, that poll cancels the 3 s
                // timeout and delivers success.
                if (getUmid()) {
                    timeout.cancel()
                    notifyUmid(null)
                    LogUtil.e("Timer cancel; getUmid success: $umid")
                    this.cancel()
                    timer.cancel()
                }
            }
        }, 0, 200)
    }

    /**
     * Returns true for any non-null string, valid or not, so an invalid value also ends polling
     * and is reported as success. Only valid values are cached.
     */
    internal fun getUmid(): Boolean {
        umid = UMConfigure.getUMIDString(App.instance)
        LogUtil.e("getUmid: $umid")
        umid?.run {
            if (DeviceUtil.isValidIdentity(umid)) {
                SpUtil.putString(App.instance, "KEY_CACHED_UMID", umid!!)
            }
            return true
        }
        return false
    }

    private fun fetchBoxId() {
        // The callback is registered before create so that it is in place when create reports.
        SmAntiFraud.registerServerIdCallback(object : SmAntiFraud.IServerSmidCallback {
            override fun onSuccess(deviceId: String) {
                LogUtil.e("onSuccess boxId:", deviceId)
                // An invalid id is treated as a failure with code -1.
                if (!DeviceUtil.isValidIdentity(deviceId)) {
                    LogUtil.d("boxId invalid")
                    retryCreateSmAntiFraud(-1)
                    return
                }
                boxId = deviceId
                SpUtil.putString(App.instance, "BOX_ID", deviceId)
                notifyBoxId(deviceId)
            }

            override fun onError(errCode: Int) {
                LogUtil.e("设备信息获取失败，onError: $errCode")
                retryCreateSmAntiFraud(errCode)
            }
        })

        boxIdRetry = 0
        createSmAntiFraud()
    }

    private fun createSmAntiFraud() {
        // Options are rebuilt on each attempt, and create runs on a new thread; both a thrown
        // exception and a false result count as failure.
        val smOption = SmAntiFraud.SmOption()
        smOption.setOrganization(App.instance.resources.getString(R.string.sm_appid))
        smOption.setAppId("default")
        smOption.setPublicKey(App.instance.resources.getString(R.string.sm_key))
        smOption.setNotCollect(HashSet())
        Thread {
            val isCreateSucc = try {
                SmAntiFraud.create(App.instance, smOption)
            } catch (e: Exception) {
                LogUtil.e("数美设备信息:初始化异常 " + e.message)
                false
            }
            if (!isCreateSucc) {
                LogUtil.e("数美设备信息:初始化失败")
                retryCreateSmAntiFraud(-1)
            }
        }.start()
    }

    internal fun retryCreateSmAntiFraud(errCode: Int) {
        // Stops once something has been delivered, for example by the timeout. Example: the first
        // two failures post re-creations, and the third delivers boxId or the cached value.
        if (boxIdNotified) return
        if (boxIdRetry < BOX_ID_MAX_RETRY) {
            boxIdRetry++
            LogUtil.w("数美设备信息:重试 $boxIdRetry, errCode=$errCode")
            mainHandler.postDelayed({
                if (!boxIdNotified) createSmAntiFraud()
            }, BOX_ID_RETRY_DELAY_MS)
            return
        }
        notifyBoxId(boxId ?: cachedBoxId())
    }

    /**
     * Pending timeouts still fire afterwards but find no listener.
     */
    fun cleanListener() {
        smRiskListence = null
        oaidListener = null
        umidListener = null
    }
}
