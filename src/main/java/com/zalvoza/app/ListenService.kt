/*
 * Keeps the app listening in the background as a foreground service. On creation it calls
 * Link.init and Link.start, holds a full Wi‑Fi lock and shows an ongoing notification at minimum
 * importance. The companion decides whether the service should run, stores the user's choice under
 * "bg_listen", and starts or stops the service; onDestroy releases the lock.
 */
package com.zalvoza.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder

/** 前台服务：后台期间保持监听。
 *  用户在设置里开关（默认：已有配对时开启）。持 WifiLock + 常驻通知。 */
class ListenService : Service() {

    private var wifiLock: android.net.wifi.WifiManager.WifiLock? = null

    override fun onCreate() {
        super.onCreate()
        Link.init(this)
        Link.start()
        try {
            @Suppress("DEPRECATION")
            val wm = applicationContext.getSystemService(WIFI_SERVICE) as android.net.wifi.WifiManager
            @Suppress("DEPRECATION")
            wifiLock = wm.createWifiLock(android.net.wifi.WifiManager.WIFI_MODE_FULL, "zalvoza:listen").apply {
                // The lock is not reference-counted, so the single release in onDestroy frees it
                // however often acquire ran; any failure is swallowed and the service runs without
                // the lock.
                setReferenceCounted(false); acquire()
            }
        } catch (_: Exception) {}
        goForeground()
    }

    override fun onDestroy() {
        try { wifiLock?.release() } catch (_: Exception) {}
        wifiLock = null
        super.onDestroy()
    }

    /**
     * Posts the foreground notification again on every start request, because a service launched
     * through startForegroundService must call startForeground; START_STICKY asks the system to
     * recreate the service after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int { goForeground(); return START_STICKY }
    override fun onBind(intent: Intent?): IBinder? = null

    private fun goForeground() {
        try {
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(NotificationChannel(CH, "后台接收", NotificationManager.IMPORTANCE_MIN))
            val openApp = PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE)
            val n: Notification = Notification.Builder(this, CH)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle("瞬流Pro 正在后台等待连接")
                .setContentText("其他设备可以随时向本机发送文件；可在设置里关闭")
                .setContentIntent(openApp)
                .setOngoing(true)
                .build()
            startForeground(NID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
        } catch (_: Exception) { stopSelf() }   // 起不来前台服务——别崩，自己停
    }

    companion object {
        private const val CH = "zalvoza_listen"
        private const val NID = 3
        /**
         * An explicit saved choice always wins; with no saved value the result is true exactly
         * when Link.pairs() is non-empty, so a fresh install with no pairs returns false.
         */
        fun enabled(): Boolean =
            if (Link.prefs.contains("bg_listen")) Link.prefs.getBoolean("bg_listen", false)
            else Link.pairs().isNotEmpty()          // 默认：已有配对时开启
        fun setEnabled(ctx: Context, on: Boolean) {
            Link.prefs.edit().putBoolean("bg_listen", on).apply()
            if (on) start(ctx) else stop(ctx)
        }
        fun start(ctx: Context) { try { androidx.core.content.ContextCompat.startForegroundService(ctx, Intent(ctx, ListenService::class.java)) } catch (_: Exception) {} }
        fun stop(ctx: Context) { try { ctx.stopService(Intent(ctx, ListenService::class.java)) } catch (_: Exception) {} }
    }
}
