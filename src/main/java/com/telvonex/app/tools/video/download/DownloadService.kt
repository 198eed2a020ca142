/*
 * Runs a foreground service that mirrors the shared download task list in one ongoing
 * notification. start() launches it, and every onStartCommand re-posts the foreground
 * notification. The first start also begins collecting DownloadCenter.tasks on the main thread.
 * Each emission counts the QUEUED and RUNNING tasks, shows their average progress, and stops the
 * service once none remain. The collecting flag keeps repeated start commands from adding a second
 * collector, and onDestroy cancels the scope that owns it.
 */
package com.telvonex.app.tools.video.download

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.zalvoza.app.ToolsActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * 前台服务：有下载任务时常驻通知显示进度；
 * 全部完成后自动停止。通知点击回到 ToolsActivity。
 */
class DownloadService : Service() {

    /**
     * SupervisorJob keeps a failing child from cancelling the whole scope, and Main means
     * notification updates and stopSelf run on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Set once and never reset, so one service instance collects the flow at most once however
     * many times start() is called.
     */
    private var collecting = false

    override fun onCreate() {
        super.onCreate()
        ensureChannel(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Posted on every start command because startForegroundService expects startForeground
        // soon after; -1 gives an indeterminate bar.
        startForeground(NOTIF_ID, buildNotification(this, "准备下载…", -1),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        if (!collecting) {
            collecting = true
            scope.launch {
                DownloadCenter.tasks.collect { list ->
                    val active = list.filter { it.state == DlState.QUEUED || it.state == DlState.RUNNING }
                    // An empty list, or one where every task has finished, removes the
                    // notification and ends the service.
                    if (active.isEmpty()) {
                        stopForeground(STOP_FOREGROUND_REMOVE)
                        stopSelf()
                    } else {
                        // 平均进度；没有已知进度的任务时为 -1（不确定进度条）
                        val pct = active.filter { it.progress >= 0f }
                            .let { l -> if (l.isEmpty()) -1 else (l.map { it.progress }.average() * 100).toInt() }
                        val text = "正在下载 ${active.size} 个任务" + if (pct >= 0) " · $pct%" else ""
                        val nm = getSystemService(NotificationManager::class.java)!!
                        // Reusing NOTIF_ID replaces the foreground notification instead of adding
                        // another.
                        nm.notify(NOTIF_ID, buildNotification(this@DownloadService, text, pct))
                    }
                }
            }
        }
        // If the process is killed, the system does not recreate the service.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL = "telvonex_download"
        private const val NOTIF_ID = 1001

        fun start(ctx: Context) {
            ContextCompat.startForegroundService(ctx, Intent(ctx, DownloadService::class.java))
        }

        private fun ensureChannel(ctx: Context) {
            val nm = ctx.getSystemService(NotificationManager::class.java)!!
            // Created only when absent.
            if (nm.getNotificationChannel(CHANNEL) == null) {
                nm.createNotificationChannel(
                    NotificationChannel(CHANNEL, "下载进度", NotificationManager.IMPORTANCE_LOW)
                )
            }
        }

        private fun buildNotification(ctx: Context, text: String, pct: Int): Notification {
            // SINGLE_TOP reuses ToolsActivity if it is already on top; FLAG_IMMUTABLE is required
            // for PendingIntents on recent Android versions.
            val pi = android.app.PendingIntent.getActivity(
                ctx, 0,
                Intent(ctx, com.zalvoza.app.ToolsActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
            )
            val b = NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("瞬流")
                .setContentText(text)
                .setContentIntent(pi)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
            // The maximum of 100 matches the percentage computed by the collector; pct -1 switches
            // to an indeterminate bar.
            if (pct >= 0) b.setProgress(100, pct, false) else b.setProgress(0, 0, true)
            return b.build()
        }
    }
}
