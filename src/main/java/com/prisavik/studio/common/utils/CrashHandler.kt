/*
 * Installs a process-wide uncaught-exception handler that turns each crash into a CrashInfo
 * snapshot of the exception, device and app. It hands that snapshot to an externally set callback
 * and waits up to three seconds for it. It then passes the crash to whichever handler was
 * installed before it, or kills the process if there was none. init must be called to install the
 * handler, and getInstance always returns the same object through double-checked locking.
 */
package com.prisavik.studio.common.utils

import android.content.Context
import android.content.pm.PackageInfo
import android.os.Build
import com.prisavik.studio.App
import com.prisavik.studio.common.DeviceIDManager
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * 全局异常处理器，用于捕获和上报应用崩溃
 */
class CrashHandler private constructor() : Thread.UncaughtExceptionHandler {

    /**
     * This stays null when no handler existed before init, and a crash then ends in the kill path
     * of uncaughtException.
     */
    private var defaultHandler: Thread.UncaughtExceptionHandler? = null
    private var context: Context? = null

    // 崩溃上报回调，由外部设置具体的上报实现
    var crashReportCallback: ((CrashInfo) -> Unit)? = null

    companion object {
        /**
         * Volatile makes the unlocked first read in getInstance see a fully constructed instance.
         */
        @Volatile
        private var instance: CrashHandler? = null

        fun getInstance(): CrashHandler {
            return instance ?: synchronized(this) {
                instance ?: CrashHandler().also { instance = it }
            }
        }
    }

    /**
     * 初始化崩溃处理器
     */
    fun init(context: Context) {
        // Only the application context is kept, so the singleton never references the context
        // object that was passed in.
        this.context = context.applicationContext
        // This must be read before the next line replaces it, so the previous handler can still
        // run after reporting.
        // A second init (a new Application in the same JVM) must not take this handler as its own
        // default, or a crash would loop back into it.
        val current = Thread.getDefaultUncaughtExceptionHandler()
        if (current !== this) this.defaultHandler = current
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    override fun uncaughtException(thread: Thread, ex: Throwable) {
        val crashInfo = collectCrashInfo(ex)
        // Reporting comes first because the delegated handler or the kill below can end the
        // process before anything else runs.
        reportCrash(crashInfo)
        // 调用系统默认的异常处理，没有则直接结束进程
        defaultHandler?.uncaughtException(thread, ex)
            ?: run {
                // killProcess normally ends the process at once, and exitProcess(1) is the
                // fallback if execution continues.
                val pid = android.os.Process.myPid()
                android.os.Process.killProcess(pid)
                exitProcess(1)
            }
    }

    /**
     * 收集崩溃信息
     */
    private fun collectCrashInfo(ex: Throwable): CrashInfo {
        val stackTrace = StringWriter().apply {
            ex.printStackTrace(PrintWriter(this))
        }.toString()

        // The timestamp uses the device's default locale and time zone, with millisecond
        // precision.
        val currentTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(Date())

        // The thread name is read from the thread running this method, not from the thread
        // parameter of uncaughtException.
        return CrashInfo(
            timestamp = currentTime,
            deviceInfo = getDeviceInfo(),
            appInfo = getAppInfo(),
            exceptionName = ex.javaClass.simpleName,
            exceptionMessage = ex.message ?: "",
            stackTrace = stackTrace,
            threadName = Thread.currentThread().name
        )
    }

    /**
     * 获取设备信息
     */
    private fun getDeviceInfo(): Map<String, String> = mapOf(
        "brand" to Build.BRAND,
        "model" to Build.MODEL,
        "device" to Build.DEVICE,
        "sdkVersion" to Build.VERSION.SDK_INT.toString(),
        "releaseVersion" to Build.VERSION.RELEASE,
        "oaid" to DeviceIDManager.oaid.orEmpty()
    )

    /**
     * 获取应用信息
     */
    private fun getAppInfo(): Map<String, String> {
        return try {
            // A null context gives a null packageInfo, so the fields fall back to "unknown". Any
            // exception replaces the whole map with a single "error" entry.
            val packageInfo = context?.packageManager?.getPackageInfo(context?.packageName ?: "", 0)
            mapOf(
                "versionName" to (packageInfo?.versionName ?: "unknown"),
                "versionCode" to getVersionCode(packageInfo),
                "packageName" to (context?.packageName ?: "unknown"),
                "userId" to (App.userInfo.id.takeIf { it.isNotEmpty() } ?: "unknown")
            )
        } catch (e: Exception) {
            mapOf("error" to "Failed to get app info: ${e.message}")
        }
    }

    private fun getVersionCode(packageInfo: PackageInfo?): String {
        // A null packageInfo gives "unknown". Otherwise the value is the full long version code
        // written out in decimal.
        return packageInfo?.longVersionCode?.toString() ?: "unknown"
    }

    /**
     * 上报崩溃信息
     */
    private fun reportCrash(crashInfo: CrashInfo) {
        try {
            // 同步等待上报完成，最多3秒超时
            runBlocking {
                // The callback runs on the IO dispatcher in its own scope, while runBlocking holds
                // the crashing thread until the result arrives or the timeout expires.
                val report = CoroutineScope(Dispatchers.IO).async { crashReportCallback?.invoke(crashInfo) }
                // The 3000 ms limit cancels only the await. The async job belongs to a separate
                // scope and is not cancelled by this timeout.
                withTimeout(3000) {
                    report.await()
                }
            }
        } catch (e: TimeoutCancellationException) {
            // This clause must come before the generic Exception clause, because
            // TimeoutCancellationException is itself an Exception and would otherwise be logged as
            // a generic failure.
            LogUtil.e("CrashHandler", "Crash report timeout after 3 seconds")
        } catch (e: Exception) {
            // Exceptions thrown by the callback come back through await and are logged here, so a
            // failed report never prevents delegation.
            LogUtil.e("CrashHandler", "Failed to report crash: ${e.message}")
        }
    }
}
