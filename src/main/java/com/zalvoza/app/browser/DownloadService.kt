/*
 * Keeps the process in the foreground with one ongoing notification while DownloadCenter reports
 * active downloads. Callers use sync, which starts the service when the count is positive and
 * stops it otherwise. Each start command recounts, goes foreground, and stops itself if nothing is
 * active any more. The notification shows the active count and opens DownloadsActivity when
 * tapped.
 */
package com.zalvoza.app.browser

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import kotlin.math.max

/** 前台服务：有下载进行时常驻通知 */
class DownloadService : Service() {
    override fun onStartCommand(i: Intent?, flags: Int, startId: Int): Int {
        DownloadCenter.init(this)
        val active = DownloadCenter.activeCount()
        try {
            // startForeground is called even if the count has already dropped to zero, since a
            // service started with startForegroundService must call it; max(active, 1) keeps the
            // text from reading 0 in that case.
            startForeground(NOTIF_ID, buildNotification(this, max(active, 1)),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } catch (_: Exception) { stopSelf(); return START_NOT_STICKY }   // 无法前台化时直接停止
        // If downloads finished between sync and this command, the notification is removed and the
        // service ends right after going foreground.
        if (active <= 0) { stopForeground(STOP_FOREGROUND_REMOVE); stopSelf() }
        // The system will not recreate the service after killing it; sync starts it again when
        // downloads become active.
        return START_NOT_STICKY
    }
    override fun onBind(i: Intent?): IBinder? = null

    companion object {
        private const val NOTIF_ID = 90001
        private const val CHANNEL = "downloads"

        /** 有下载进行时启动前台服务，否则停止服务 */
        fun sync(ctx: Context) {
            val app = ctx.applicationContext
            // Failures to start or stop, such as background-start restrictions, are swallowed, so
            // the notification may simply not appear.
            try {
                val active = DownloadCenter.activeCount()
                if (active > 0)
                    app.startForegroundService(Intent(app, DownloadService::class.java))
                else
                    app.stopService(Intent(app, DownloadService::class.java))
            } catch (_: Exception) {}
        }

        private fun buildNotification(ctx: Context, active: Int): Notification {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The channel is created on first use only, with low importance so that updates make
            // no sound.
            if (nm.getNotificationChannel(CHANNEL) == null) {
                nm.createNotificationChannel(NotificationChannel(CHANNEL, "下载", NotificationManager.IMPORTANCE_LOW))
            }
            val pi = PendingIntent.getActivity(ctx, 0,
                Intent(ctx, DownloadsActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            // The notification is ongoing, so the user cannot swipe it away, and it alerts only on
            // its first post.
            return Notification.Builder(ctx, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("瞬浏视界 正在下载")
                .setContentText("$active 个视频下载中，点击查看进度")
                .setContentIntent(pi)
                .setOngoing(true).setOnlyAlertOnce(true)
                .build()
        }
    }
}
