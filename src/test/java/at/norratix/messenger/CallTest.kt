/*
 * Tests voice calls end to end. The app's CallManager talks over its signaling socket to the stub
 * server, and each Peer plays the other device by opening its own socket there. A Peer reads what
 * the app sends and answers with invites, answers and hang-ups. Before each test, freshProcess
 * tears CallManager down, initialises it for a new logged-in user as a new process would, and
 * waits for its socket; after each test all peers are closed and any call is ended. Private
 * CallManager fields are read by reflection to check the peer connection and audio track.
 */
package at.norratix.messenger

import android.Manifest
import android.content.Intent
import android.widget.Button
import android.widget.TextView
import at.norratix.messenger.api.AuthResponse
import at.norratix.messenger.call.CallActivity
import at.norratix.messenger.call.CallManager
import at.norratix.messenger.call.CallManager.State
import at.norratix.messenger.call.CallService
import at.norratix.messenger.call.IncomingCallActivity
import at.norratix.messenger.call.SignalingClient
import at.norratix.messenger.ui.ChatActivity
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.webrtc.AudioTrack
import org.webrtc.PeerConnection
import java.util.Collections

class CallTest : AppTest() {

    /**
     * A minimal audio-only session description, which peers send as either offer or answer.
     */
    private val sdp = "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=sendrecv\r\n"
    /**
     * Every Peer adds itself here, so hangUp can close all their sockets.
     */
    private val peers = mutableListOf<Peer>()
    /**
     * The app-side user, created anew in freshProcess. Peers address every signal to this id.
     */
    private lateinit var me: AuthResponse

    /** The other user's device: its signaling socket on the stub server. */
    private inner class Peer(val user: AuthResponse = newUser("peer")) {
        /**
         * Messages arrive on OkHttp's reader thread while next scans from the test thread, so the
         * list is synchronized and each scan locks it.
         */
        private val received = Collections.synchronizedList(mutableListOf<JsonObject>())
        /**
         * Volatile because onOpen writes it on the socket thread and waitFor reads it on the test
         * thread.
         */
        @Volatile private var open = false
        private val socket: WebSocket = OkHttpClient().newWebSocket(
            Request.Builder().url(server.url + "signaling").header("Authorization", "Bearer ${user.token}").build(),
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) { open = true }
                override fun onMessage(webSocket: WebSocket, text: String) { received.add(JsonParser.parseString(text).asJsonObject) }
            })

        init {
            peers.add(this)
            // Construction blocks until the socket is open, so signals the app sends afterwards
            // reach this peer.
            waitFor("peer socket") { open }
        }

        /**
         * Every signal goes to the app's user, with the payload serialized as a nested JSON
         * object.
         */
        fun send(type: String, callId: String, payload: Map<String, String>) =
            socket.send(Gson().toJson(mapOf("to" to me.userId, "type" to type, "callId" to callId, "payload" to payload)))

        fun next(type: String): JsonObject {
            var found: JsonObject? = null
            waitFor("$type at the peer") {
                // Takes the oldest message of the wanted type and removes it, leaving the rest
                // queued. Two calls for the same type therefore return two different messages.
                synchronized(received) { found = received.firstOrNull { it["type"].asString == type }?.also { received.remove(it) } }
                found != null
            }
            return found!!
        }

        /**
         * Code 1000 is a normal WebSocket closure.
         */
        fun close() = socket.close(1000, null)
    }

    /**
     * Fields of a Kotlin object are static on its class, so get(null) reads them without an
     * instance.
     */
    private fun internal(name: String): Any? = CallManager::class.java.getDeclaredField(name).apply { isAccessible = true }.get(null)

    /**
     * A missing signaling client counts as down.
     */
    private fun socketUp() = (internal("signaling") as SignalingClient?)?.connected == true

    private fun nextActivity(cls: Class<*>): Intent {
        // Only peeks, so the wanted activity must be the next one queued. Once it matches, it is
        // taken off the queue and returned.
        waitFor(cls.simpleName) { shadowOf(app).peekNextStartedActivity()?.component?.className == cls.name }
        return shadowOf(app).nextStartedActivity
    }

    @Before
    fun freshProcess() {
        // CallManager lives as long as the process; each test starts it as a new process would.
        CallManager.shutdownSignaling()
        // Any running call is ended and awaited before the process state is reset.
        CallManager.end()
        waitFor("idle") { CallManager.state.value == State.IDLE }
        // Clears appContext by reflection, so that init below finds it unset, as on a fresh
        // process.
        CallManager::class.java.getDeclaredField("appContext").apply { isAccessible = true }.set(null, null)
        me = newUser()
        login(me)
        CallManager.init(app)
        // Peers send only after the app's socket is connected.
        waitFor("signaling socket") { socketUp() }
    }

    @After
    fun hangUp() {
        peers.forEach { it.close() }
        CallManager.end()
    }

    @Test
    fun callFromTheChatConnectsMutesAndEnds() {
        val anna = Peer()
        // Granted before the menu click, so the audio call can record.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val chatIntent = Intent(app, ChatActivity::class.java).putExtra("user_id", anna.user.userId).putExtra("username", anna.user.username)
        // The menu item with id 3 in the chat with the peer starts the outgoing call. The call
        // screen is then built from the intent the chat queued.
        shadowOf(Robolectric.buildActivity(ChatActivity::class.java, chatIntent).setup().get()).clickMenuItem(3)
        val call = Robolectric.buildActivity(CallActivity::class.java, nextActivity(CallActivity::class.java)).setup().get()
        val status = call.findViewById<TextView>(R.id.tvStatus)
        assertEquals(anna.user.username, call.findViewById<TextView>(R.id.tvPeerName).text.toString())

        // The invite's offer must contain an audio media line. Its callId ties every later signal
        // of this call together.
        val invite = anna.next("call_invite")
        assertTrue(invite["payload"].asJsonObject["sdp"].asString.contains("m=audio"))
        val callId = invite["callId"].asString
        anna.send("call_answer", callId, mapOf("sdp" to sdp, "type" to "answer"))
        // After the answer, the status must read "Verbunden".
        waitFor("connected") { status.text.toString() == "Verbunden" }
        // The app also sends ICE candidates with the same callId and starts CallService for the
        // running call.
        assertEquals(callId, anna.next("ice_candidate")["callId"].asString)
        assertEquals(CallService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        call.findViewById<Button>(R.id.btnMute).performClick()
        call.findViewById<Button>(R.id.btnSpeaker).performClick()
        // Mute and speaker are each toggled once. Because speaker is false afterwards, it was on
        // before the click.
        waitFor("mute and speaker") { call.findViewById<Button>(R.id.btnMute).text.toString() == "Stumm aus" }
        assertTrue(CallManager.muted.value)
        assertEquals(false, CallManager.speaker.value)

        // Taken before ending, so the objects can be checked after the call is over; the stubs
        // report whether they were disposed.
        val pc = internal("pc") as PeerConnection
        val track = internal("localAudio") as AudioTrack
        call.findViewById<Button>(R.id.btnEnd).performClick()
        assertEquals(callId, anna.next("call_end")["callId"].asString)
        waitFor("call screen closed") { call.isFinishing }
        assertTrue(pc.disposed && track.disposed)
    }

    @Test
    fun incomingCallIsAcceptedEndedByTheCallerThenDeclined() {
        val anna = Peer()
        anna.send("call_invite", "c1", mapOf("sdp" to sdp, "type" to "offer"))
        val ringing = Robolectric.buildActivity(IncomingCallActivity::class.java, nextActivity(IncomingCallActivity::class.java)).setup().get()
        // An incoming caller is shown by user id, in the form "User #<id>".
        assertEquals("User #${anna.user.userId}", ringing.findViewById<TextView>(R.id.tvCaller).text.toString())
        ringing.findViewById<Button>(R.id.btnAccept).performClick()
        nextActivity(CallActivity::class.java)
        // Accepting sends an answer carrying the invite's callId.
        assertEquals("c1", anna.next("call_answer")["callId"].asString)
        waitFor("connected") { CallManager.state.value == State.CONNECTED }
        // The caller's hang-up must bring the app back to IDLE before the second invite is sent,
        // so that invite rings.
        anna.send("call_end", "c1", mapOf("reason" to "hangup"))
        waitFor("ended") { CallManager.state.value == State.IDLE }

        anna.send("call_invite", "c2", mapOf("sdp" to sdp, "type" to "offer"))
        val again = Robolectric.buildActivity(IncomingCallActivity::class.java, nextActivity(IncomingCallActivity::class.java)).setup().get()
        again.findViewById<Button>(R.id.btnDecline).performClick()
        val end = anna.next("call_end")
        assertEquals("c2", end["callId"].asString)
        // Declining sends call_end for that call with the reason "declined".
        assertEquals("declined", end["payload"].asJsonObject["reason"].asString)
    }

    @Test
    fun busyInviteIsDeclinedForeignCallIdsIgnoredAndSelfCallRefused() {
        val anna = Peer()
        val bert = Peer()
        CallManager.startCall(anna.user.userId, anna.user.username)
        val callId = anna.next("call_invite")["callId"].asString

        // While an outgoing call is pending, a second caller's invite is refused at once with
        // call_end.
        bert.send("call_invite", "b1", mapOf("sdp" to sdp, "type" to "offer"))
        assertEquals("b1", bert.next("call_end")["callId"].asString)
        // Signals naming a callId other than the current call's must not end or answer it.
        anna.send("call_end", "other-call", mapOf("reason" to "hangup"))
        anna.send("call_answer", "other-call", mapOf("sdp" to sdp, "type" to "answer"))
        bert.send("call_invite", "b2", mapOf("sdp" to sdp, "type" to "offer"))
        // The second invite is waited on, which gives the foreign-id signals time to arrive before
        // the state checks.
        bert.next("call_end")
        assertEquals(State.OUTGOING, CallManager.state.value)
        assertEquals(callId, CallManager.info.value!!.callId)

        CallManager.end()
        waitFor("idle") { CallManager.state.value == State.IDLE }
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val self = Intent(app, ChatActivity::class.java).putExtra("user_id", me.userId).putExtra("username", me.username)
        shadowOf(Robolectric.buildActivity(ChatActivity::class.java, self).setup().get()).clickMenuItem(3)
        // Calling oneself is refused with a toast, and no call starts.
        assertEquals("Selbstanrufe nicht möglich", toast())
        assertEquals(State.IDLE, CallManager.state.value)
    }

    @Test
    fun callsThatChangeWhileTheIceServersAreFetched() {
        val anna = Peer()
        anna.send("call_invite", "c1", mapOf("sdp" to sdp, "type" to "offer"))
        // Two invites back to back: the first rings, and the second finds the app busy and is
        // ended at once.
        anna.send("call_invite", "c2", mapOf("sdp" to sdp, "type" to "offer"))
        assertEquals("c2", anna.next("call_end")["callId"].asString)
        // The ringing screen carries the first call's id.
        assertEquals("c1", nextActivity(IncomingCallActivity::class.java).getStringExtra("call_id"))
        CallManager.declineIncoming()
        waitFor("idle") { CallManager.state.value == State.IDLE }

        // Hung up before the ICE servers are there: no invite goes out and no call service starts.
        CallManager.startCall(anna.user.userId, anna.user.username)
        CallManager.end()
        // Gives any ICE server fetch still running time to finish, so that a late continuation
        // would already have created a connection or service.
        Thread.sleep(500)
        assertNull(internal("pc"))
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun whileTheSocketIsDownSignalsGoThroughPollingAndSignalPhp() {
        val anna = Peer()
        CallManager.shutdownSignaling()
        Thread.sleep(1000) // the server takes the closed socket off its list
        anna.send("call_invite", "p1", mapOf("sdp" to sdp, "type" to "offer"))

        // Started by hand as the system would start it. With the app's socket shut, the invite can
        // reach CallManager only through this polling.
        val service = Robolectric.buildService(PollingService::class.java).create().startCommand(0, 1).get()
        try {
            nextActivity(IncomingCallActivity::class.java)
            assertEquals("p1", CallManager.info.value!!.callId)
            CallManager.declineIncoming()
            // The decline must reach the peer, with the same callId, while the app's socket is
            // down.
            assertEquals("p1", anna.next("call_end")["callId"].asString)
        } finally {
            // Destroyed in finally, so its polling does not outlive the test.
            service.onDestroy()
        }
    }
}
