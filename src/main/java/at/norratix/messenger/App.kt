/*
 * Prepares the session and security stores and the notification channel at process start; if
 * already logged in, it also sets up calls and starts a background request that cleans up old
 * messages. SessionStore is initialized before isLoggedIn reads it.
 */
package at.norratix.messenger

import android.app.Application
import at.norratix.messenger.api.ApiClient
import at.norratix.messenger.call.CallManager
import at.norratix.messenger.data.SecurityStore
import at.norratix.messenger.data.SessionStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class App : Application() {

    /**
     * SupervisorJob keeps one failed child from cancelling the whole scope.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        SessionStore.init(this)
        SecurityStore.init(this)
        NotificationHelper.createChannel(this)

        if (SessionStore.isLoggedIn()) {
            CallManager.init(this)

            // Best-effort cleanup of old messages in background; failures are ignored
            appScope.launch {
                runCatching { ApiClient.api.cleanupOldMessages() }
            }
        }
    }
}
