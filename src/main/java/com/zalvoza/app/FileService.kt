/*
 * Keeps the process in the foreground while files move, showing one ongoing notification with the
 * summed progress of all active transfers. Callers use the companion: start launches the service,
 * and onCreate promotes it to foreground and then takes a partial wake lock and a high-performance
 * Wi-Fi lock. refresh recomputes progress from FileXfer.list through the live instance held in
 * inst, and stop ends the service. onDestroy clears inst and releases both locks, so refresh does
 * nothing before onCreate or after onDestroy.
 */
package com.zalvoza.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.wifi.WifiManager
import android.os.IBinder
import android.os.PowerManager
import androidx.core.content.ContextCompat

/**
 * 前台服务：文件传输期间驻留，防止系统后台限制掐断传输；
 * 通知栏实时显示总进度。
 *
 * 运行期间持有 WakeLock 与 WifiLock，销毁时释放。
 */
class FileService : Service() {
    companion object {
        private const val CH = "zalvoza_files"
        private const val NID = 2
        @Volatile private var inst: FileService? = null

        /**
         * Any exception from starting is swallowed, so callers cannot tell whether the service
         * came up.
         */
        fun start() {
            try {
                ContextCompat.startForegroundService(
                    Link.app, Intent(Link.app, FileService::class.java))
            } catch (_: Exception) {}
        }
        fun stop() {
            try { Link.app.stopService(Intent(Link.app, FileService::class.java)) } catch (_: Exception) {}
        }
        /** 服务在运行时刷新通知 */
        fun refresh() { inst?.updateNotification() }
    }

    private var wake: PowerManager.WakeLock? = null
    private var wifi: WifiManager.WifiLock? = null

    override fun onCreate() {
        super.onCreate()
        inst = this
        goForeground()
        acquireLocks()
    }
    override fun onStartCommand(i: Intent?, flags: Int, startId: Int): Int {
        // Runs on every start call, so each call reposts the placeholder foreground notification.
        goForeground()
        return START_NOT_STICKY // 进程被杀后不自动重启
    }
    override fun onBind(i: Intent?): IBinder? = null
    override fun onDestroy() {
        inst = null
        releaseLocks()
        super.onDestroy()
    }

    /**
     * Creates the low-importance channel on first use, so the first foreground post and later
     * updates need no separate setup. A pct from 0 to 100 draws a determinate bar, and any
     * negative value draws an indeterminate one.
     */
    private fun build(text: String, pct: Int): Notification {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (nm.getNotificationChannel(CH) == null)
            nm.createNotificationChannel(
                NotificationChannel(CH, "文件传输",
                    NotificationManager.IMPORTANCE_LOW))
        val b = Notification.Builder(this, CH)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("瞬流Pro 文件互传")
            .setContentText(text)
            .setOnlyAlertOnce(true)
            .setOngoing(true) // 用户不可滑掉
        if (pct >= 0) b.setProgress(100, pct, false)
        else b.setProgress(0, 0, true) // 进度未知：不定长
        return b.build()
    }

    private fun goForeground() {
        try {
            // The same NID is used in updateNotification, so later notify calls replace this
            // notification rather than adding a second one.
            startForeground(NID, build("正在准备传输…", -1),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } catch (_: Exception) { stopSelf() } // 起不了前台服务就不空转
    }

    fun updateNotification() {
        val active = FileXfer.list.filter { it.active }
        // With nothing active, the last posted text and bar stay as they were.
        if (active.isEmpty()) return // 没有进行中的传输：不刷新
        val total = active.sumOf { it.size }
        val done = active.sumOf { it.done }
        // Multiplying before dividing keeps integer precision. For example, done 512 of total 2048
        // gives 512*100/2048 = 25. A total of 0 yields -1 and an indeterminate bar.
        val pct = if (total > 0) (done * 100 / total).toInt() else -1
        val text = "正在传输 ${active.size} 个文件 · " +
            "${FileXfer.human(done)} / ${FileXfer.human(total)}"
        try {
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
                .notify(NID, build(text, pct))
        } catch (_: Exception) {}
    }

    @Suppress("DEPRECATION")
    private fun acquireLocks() {
        try {
            // Not reference counted, so the single release in releaseLocks frees the lock however
            // often acquire ran. The timeout frees it on its own after 12 hours if onDestroy never
            // runs.
            wake = (getSystemService(POWER_SERVICE) as PowerManager)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zalvoza:files").apply {
                    setReferenceCounted(false)
                    acquire(12 * 60 * 60 * 1000L) // 12h 上限
                }
            val wm = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
            wifi = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "zalvoza-files").apply {
                setReferenceCounted(false); acquire()
            }
        } catch (_: Exception) {}
    }
    @Suppress("DEPRECATION")
    private fun releaseLocks() {
        // Each lock is released only while still held, because the wake lock may already have
        // timed out. The two are tried separately so a failure on one still lets the other go.
        try { wake?.let { if (it.isHeld) it.release() } } catch (_: Exception) {}
        try { wifi?.let { if (it.isHeld) it.release() } } catch (_: Exception) {}
        wake = null; wifi = null
    }
}
