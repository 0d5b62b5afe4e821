/*
 * Runs a foreground service whose only job is to show an ongoing minimum-priority notification so
 * the process keeps running in the background. On Android 12 and later, start first checks that
 * the app appears to be in the foreground before asking the system to start the service.
 * onStartCommand then promotes it with startForeground, using the special-use type on Android 14
 * and later, and asks to be restarted if killed. Failures are logged rather than thrown.
 */
package com.prisavik.studio.service

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.prisavik.studio.R
import com.prisavik.studio.common.utils.LogUtil

/**
 * 前台服务：以常驻通知保持应用后台运行。
 */
class KeepAliveService : Service() {

    companion object {
        private const val CHANNEL_ID = "keep_alive_channel"
        private const val CHANNEL_NAME = "后台服务"
        private const val NOTIFICATION_ID = 1001

        fun start(context: Context) {
            // Android 12 起仅在应用处于前台时启动，后台启动前台服务会被系统拦截
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                // Counts the app as in the foreground if it owns any app task, or if its own
                // process reports IMPORTANCE_FOREGROUND; a null ActivityManager makes both checks
                // false.
                val isInForeground = am?.appTasks?.isNotEmpty() == true || 
                                   am?.runningAppProcesses?.any { 
                                       it.processName == context.packageName && 
                                       it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND 
                                   } == true
                if (!isInForeground) {
                    LogUtil.d("KeepAliveService", "应用不在前台，跳过启动前台服务")
                    return
                }
            }
            
            // startForegroundService can still throw, for example when the system refuses a
            // background start, so the exception is logged and swallowed.
            try {
                context.startForegroundService(Intent(context, KeepAliveService::class.java))
            } catch (e: Exception) {
                // 只记录日志，避免崩溃
                LogUtil.e("KeepAliveService", "启动前台服务失败: ${e.message}")
            }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, KeepAliveService::class.java))
        }
    }

    override fun onCreate() {
        super.onCreate()
        // 注意：服务启动时不在这里调用 startForeground
    }

    /**
     * Promotes the service on every start command; repeat calls reuse NOTIFICATION_ID, so they
     * update the same notification rather than posting another.
     */
    override fun onStartCommand(intent: android.content.Intent?, flags: Int, startId: Int): Int {
        // Android 14 起需指定前台服务类型
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            try {
                startForeground(
                    NOTIFICATION_ID,
                    createNotification(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                )
            } catch (e: Exception) {
                // 应用在后台时可能抛出异常
                LogUtil.e("KeepAliveService", "启动前台服务失败: ${e.message}")
            }
        } else {
            try {
                startForeground(NOTIFICATION_ID, createNotification())
            } catch (e: Exception) {
                LogUtil.e("KeepAliveService", "启动前台服务失败: ${e.message}")
            }
        }
        // START_STICKY asks the system to recreate the service after killing it, calling this
        // again with a null intent.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun createNotification(): Notification {
        // Creating a channel whose ID already exists adds no duplicate, so building the
        // notification on every start is harmless.
        createNotificationChannel()
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("应用运行中")
            .setContentText("点击返回应用")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setOngoing(true)
            .build()
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_MIN
        ).apply {
            description = "保持应用后台运行"
            setShowBadge(false)
        }
        getSystemService(NotificationManager::class.java)
            .createNotificationChannel(channel)
    }
}
