/*
 * The app's notifications besides the services' own (FileService uses id 2, ListenService id 3):
 * parked incoming requests, chat messages per peer and gomoku games. A tap opens MainActivity, or
 * the board once a game has started.
 */
package com.zalvoza.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

object Notice {
    private const val ID_INCOMING = 10
    private const val ID_GAME = 11

    private fun post(ch: String, chName: String, id: Int, title: String, text: String, open: Intent) {
        try {
            val ctx = Link.app
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(NotificationChannel(ch, chName, NotificationManager.IMPORTANCE_HIGH))
            val pi = PendingIntent.getActivity(ctx, id, open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            nm.notify(id, Notification.Builder(ctx, ch).setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title).setContentText(text).setContentIntent(pi).setAutoCancel(true).build())
        } catch (_: Exception) {}
    }

    private fun mainIntent() = Intent(Link.app, MainActivity::class.java)

    /** 停放中的来电请求。 */
    fun incoming(title: String, text: String) = post("zalvoza_incoming", "来电请求", ID_INCOMING, title, text, mainIntent())

    fun clearIncoming() {
        try { (Link.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(ID_INCOMING) } catch (_: Exception) {}
    }

    /** 聊天消息：每个对端一条。 */
    fun chat(peerId: String, title: String, text: String) =
        post("zalvoza_chat", "聊天消息", 1000 + (peerId.hashCode() and 0xFFFF), title, text, mainIntent())

    /** 五子棋：邀请点开应用回应；对局已开始则点开棋盘。 */
    fun game(title: String, text: String, started: Boolean) = post("zalvoza_game", "五子棋", ID_GAME, title, text,
        if (started) Intent(Link.app, GomokuActivity::class.java) else mainIntent())
}
