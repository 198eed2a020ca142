/*
 * Listens for posted notifications and passes the ticker text and posting package of qualifying
 * ones to LyricTap.sink, when one is set.
 */
package com.zalvoza.app

import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

/**
 * Notification listener that forwards the ticker text of track notifications
 * (e.g. "artist - title") together with the posting package to LyricTap's sink.
 *
 * Device-agnostic: no app whitelists.
 */
class MusicListener : NotificationListenerService() {

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        // runCatching swallows any exception from reading the notification or from the sink, so a
        // failure never leaves this callback.
        runCatching {
            // Returns before reading anything when no sink is registered.
            val sink = LyricTap.sink ?: return
            val n = sbn?.notification ?: return
            // Only notifications carrying at least one of these flag bits
            // are treated as track notifications.
            val trackFlags = 0x3000000
            if ((n.flags and trackFlags) == 0) return
            val ticker = n.tickerText?.toString()?.trim() ?: return
            // Reject empty and over-long tickers.
            if (ticker.isEmpty() || ticker.length > 300) return
            // A null package becomes an empty string, so the sink always gets a non-null first
            // argument.
            val pkg = sbn.packageName ?: ""
            sink.invoke(pkg, ticker)
        }
    }
}
