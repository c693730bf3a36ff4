/*
 * Runs as a foreground service while a call is active, so the process stays in the foreground even
 * when the call screen is not visible. Each start command creates the notification channel and
 * builds an ongoing, low-importance notification whose tap opens CallActivity. It then promotes
 * the service with that notification. The service keeps no state of its own: the title reads the
 * peer's name from CallManager once, at start time, and does not change afterwards.
 */
package at.norratix.messenger.call

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat

/**
 * Keeps the app in the foreground with an ongoing notification while a call runs. CallManager
 * starts it when a call is placed or accepted and stops it in cleanup.
 */
class CallService : Service() {

    companion object {
        private const val CHANNEL_ID = "messenger_calls"
        /**
         * The same ID is passed on every start, so a repeated start replaces the one notification
         * instead of adding a second.
         */
        private const val NOTIFICATION_ID = 4711
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // A repeated start creates the channel again with the same ID, which Android accepts.
        manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Anrufe", NotificationManager.IMPORTANCE_LOW))
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, CallActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_phone_call)
            .setContentTitle(CallManager.info.value?.peerName ?: "Anruf")
            .setContentText("Laufender Anruf")
            .setOngoing(true)
            .setContentIntent(open)
            .build()
        // From Android Q on, the service declares the phone-call foreground type; older versions
        // take no type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
        else startForeground(NOTIFICATION_ID, notification)
        // After the system kills it, the service is not recreated; only a new start brings it
        // back.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // The ongoing notification goes away together with the service.
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }
}
