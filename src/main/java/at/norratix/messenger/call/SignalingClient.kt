/*
 * Exchanges call signals with other users. Outgoing signals use the WebSocket when it is usable
 * and fall back to HTTP otherwise. Received frames go to the onSignal callback. connect,
 * disconnect and dropped all synchronize on the instance, so socket holds at most one socket at a
 * time. connected turns true only in onOpen, so send never uses a socket that is still opening.
 */
package at.norratix.messenger.call

import at.norratix.messenger.api.ApiClient
import at.norratix.messenger.api.SignalRequest
import at.norratix.messenger.data.SessionStore
import com.google.gson.Gson
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import java.util.concurrent.TimeUnit

/**
 * The call-signaling socket: a WebSocket to the API server's "signaling" path, opened with the
 * session's Bearer token. Frames are SignalRequest JSON going out and SignalEnvelope JSON coming
 * in. While it is down, send() goes through signal.php, and PollingService fetches incoming
 * signals from signals.php.
 */
class SignalingClient(private val onSignal: (SignalEnvelope) -> Unit) {

    private val gson = Gson()
    /**
     * Pings every 30 seconds, so a connection that has silently died fails and reaches onFailure.
     */
    private val client = OkHttpClient.Builder().pingInterval(30, TimeUnit.SECONDS).build()
    private var socket: WebSocket? = null

    @Volatile
    var connected = false
        private set

    /** Opens the socket unless one is open or opening; without a session it does nothing. */
    @Synchronized
    fun connect() {
        if (socket != null) return
        val token = SessionStore.getToken() ?: return
        val request = Request.Builder()
            .url(ApiClient.baseUrl + "signaling")
            .header("Authorization", "Bearer $token")
            .build()
        socket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                connected = true
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Frames that do not parse are dropped without notice. onSignal runs on OkHttp's
                // listener thread, not the main thread.
                val env = runCatching { gson.fromJson(text, SignalEnvelope::class.java) }.getOrNull() ?: return
                onSignal(env)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = dropped(webSocket)

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = dropped(webSocket)
        })
    }

    @Synchronized
    fun disconnect() {
        // 1000 is the WebSocket code for a normal closure.
        socket?.close(1000, null)
        socket = null
        connected = false
    }

    suspend fun send(to: Int, type: String, callId: String, payload: Any?) {
        val request = SignalRequest(to, type, callId, payload)
        val ws = socket
        // ws is a local copy, so a concurrent disconnect cannot null the socket between the check
        // and the send. send returns false when the socket is closing or its queue is full, and
        // then the HTTP path is taken.
        if (connected && ws != null && ws.send(gson.toJson(request))) return
        ApiClient.api.sendSignal(request)
    }

    @Synchronized
    private fun dropped(webSocket: WebSocket) {
        // A late callback from a socket that disconnect replaced must not clear the newer socket.
        if (socket !== webSocket) return
        socket = null
        connected = false
    }
}
