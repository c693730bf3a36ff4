package at.norratix.messenger

import android.app.Service
import android.content.Intent
import android.os.IBinder
import at.norratix.messenger.api.ApiClient
import at.norratix.messenger.call.CallManager
import at.norratix.messenger.call.SignalEnvelope
import at.norratix.messenger.data.SessionStore
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Service that polls for new messages and pending call signals every 5 seconds
 * and shows a local notification when a message arrives from a different user
 * than the currently open conversation.
 */
class PollingService : Service() {

    companion object {
        var instance: PollingService? = null
    }

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // Tracks last seen lastMessageId per sender to detect new messages
    private val lastSeenIds = mutableMapOf<Int, Int>()

    /**
     * -1 means no conversation is open, so every sender may trigger a notification.
     */
    var activePartnerId: Int = -1

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        instance = this
        // Runs until onDestroy cancels the scope; while logged out a pass does nothing but the 5 s
        // delay still applies.
        scope.launch {
            while (isActive) {
                if (SessionStore.isLoggedIn()) {
                    checkForNewMessages()
                    pollPendingSignals()
                }
                delay(5_000)
            }
        }
        // START_STICKY lets the system restart the service after killing it, calling
        // onStartCommand again with a null intent.
        return START_STICKY
    }

    override fun onDestroy() {
        instance = null
        scope.cancel()
        super.onDestroy()
    }

    private suspend fun checkForNewMessages() {
        try {
            val response = ApiClient.api.getConversations()
            if (!response.isSuccessful) return
            val convos = response.body()?.conversations ?: return

            for (conv in convos) {
                val userId = conv.userId
                val latestId = conv.lastMessageId
                val prevId = lastSeenIds[userId]

                // lastSeenIds lives only in memory, so after each service start the first poll
                // sets a baseline and earlier messages are not announced.
                if (prevId == null) {
                    // First time – just record, don't notify
                    lastSeenIds[userId] = latestId
                    continue
                }

                // Only a larger ID counts as new; the user's own messages (isSender) move the
                // baseline without a notification.
                if (latestId > prevId) {
                    // New message(s) from this conversation partner
                    val isFromThem = !conv.isSender
                    // Don't notify if this conversation is currently open
                    if (isFromThem && userId != activePartnerId) {
                        NotificationHelper.showMessageNotification(
                            applicationContext,
                            senderId = userId,
                            senderName = conv.username
                        )
                    }
                }
                // Stored even when the ID did not grow, so a lower ID becomes the new baseline.
                lastSeenIds[userId] = latestId
            }
        } catch (_: Exception) {
            // Ignore network errors silently
        }
    }

    private suspend fun pollPendingSignals() {
        try {
            val resp = ApiClient.api.pollSignals()
            if (!resp.isSuccessful) return
            val signals = resp.body()?.signals ?: return
            for (s in signals) {
                // Gson returns null for an empty string, so such entries are skipped.
                val env = gson.fromJson(s, SignalEnvelope::class.java) ?: continue
                CallManager.dispatchExternal(env)
            }
        } catch (_: Exception) { /* ignore */ }
    }

    private val gson: Gson = Gson()
}
