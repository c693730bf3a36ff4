/*
 * Creates a high-importance message channel with a bundled sound and posts one notification per
 * sender that opens the conversation list. createChannel must run before posting, since
 * notifications name CHANNEL_ID; App does this at startup. The sender id is both the notification
 * id and the PendingIntent request code, so a new message from the same sender replaces that
 * sender's earlier notification instead of stacking.
 */
package at.norratix.messenger

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import at.norratix.messenger.ui.ConversationsActivity

object NotificationHelper {

    const val CHANNEL_ID   = "messenger_messages_v2"
    private const val OLD_CHANNEL_ID = "messenger_messages"
    private const val CHANNEL_NAME = "Nachrichten"

    fun createChannel(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Delete old channel and create new one
        manager.deleteNotificationChannel(OLD_CHANNEL_ID)

        val soundUri = Uri.parse(
            "android.resource://${context.packageName}/${R.raw.note}"
        )
        val audioAttrs = AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .build()

        val channel = NotificationChannel(
            CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Eingehende Messenger-Nachrichten"
            setSound(soundUri, audioAttrs)
        }
        manager.createNotificationChannel(channel)
    }

    fun showMessageNotification(
        context: Context,
        senderId: Int,
        senderName: String
    ) {
        // Intent: open conversations list
        val intent = Intent(context, ConversationsActivity::class.java).apply {
            // NEW_TASK is needed when the context is not an Activity, as with a service's
            // application context; CLEAR_TOP drops activities above an existing conversation list.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val pendingIntent = PendingIntent.getActivity(
            context, senderId, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_send)
            .setContentTitle(senderName)
            .setContentText("Neue verschlüsselte Nachricht")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()

        try {
            NotificationManagerCompat.from(context).notify(senderId, notification)
        } catch (_: SecurityException) {
            // POST_NOTIFICATIONS not granted – silently ignore
        }
    }
}
