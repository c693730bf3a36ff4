/*
 * Runs one audio-only WebRTC call at a time and exposes its state, peer info, mute and speaker
 * flags as StateFlows. init must run first: it builds the peer connection factory and opens a
 * SignalingClient. Envelopes from that client, or from dispatchExternal while the socket is down,
 * pass through onSignal to the invite, answer, ICE and end handlers. The caller runs startCall,
 * which fetches ICE servers, builds the connection, attaches audio and sends an offer. The callee
 * gets handleInvite, which applies the offer and shows the incoming UI, then acceptIncoming
 * answers. Every ending path runs cleanup, which frees WebRTC and audio resources and moves the
 * state to ENDED and then IDLE.
 */
package at.norratix.messenger.call

import android.content.Context
import android.media.AudioManager
import android.util.Log

import at.norratix.messenger.api.ApiClient

import com.google.gson.Gson

import java.util.UUID

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import org.webrtc.AudioTrack
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * Singleton that holds the WebRTC peer connection lifecycle for the active 1:1 call.
 *
 *  - Audio-only
 *  - 1:1 only
 *  - Single call at a time; declines `call_invite` while not IDLE.
 */
object CallManager {

    /**
     * States move from IDLE to OUTGOING (startCall) or INCOMING (handleInvite), then to CONNECTED
     * via handleAnswer or acceptIncoming; cleanup sets ENDED and returns to IDLE 200 ms later.
     */
    enum class State { IDLE, OUTGOING, INCOMING, CONNECTED, ENDED }

    /**
     * callId is compared with each incoming envelope so messages for another call are dropped;
     * isCaller is true only for calls begun with startCall.
     */
    data class CallInfo(
        val callId: String,
        val peerId: Int,
        val peerName: String,
        val isCaller: Boolean
    )

    private const val TAG = "CallManager"

    private val _state = MutableStateFlow(State.IDLE)
    val state: StateFlow<State> = _state
    private val _info = MutableStateFlow<CallInfo?>(null)
    val info: StateFlow<CallInfo?> = _info
    private val _muted = MutableStateFlow(false)
    val muted: StateFlow<Boolean> = _muted
    /**
     * Speaker starts on and cleanup resets the flag to on; setSpeaker changes it only once init
     * has supplied a context.
     */
    private val _speaker = MutableStateFlow(true)
    val speaker: StateFlow<Boolean> = _speaker

    /**
     * SupervisorJob keeps one failed coroutine, such as a signaling send, from cancelling the
     * other launched jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val gson = Gson()

    private var appContext: Context? = null
    private var pcFactory: PeerConnectionFactory? = null
    private var eglBase: EglBase? = null
    private var pc: PeerConnection? = null
    private var localAudio: AudioTrack? = null
    private var audioSource: org.webrtc.AudioSource? = null

    private var signaling: SignalingClient? = null
    /**
     * Remote candidates that arrive before the remote description is applied wait here; the list
     * itself is the lock shared by handleIce and flushIce.
     */
    private var pendingRemoteIce = mutableListOf<IceCandidate>()
    /**
     * Set only by the setRemoteDescription observer callback, so it turns true once the offer or
     * answer is applied; cleanup resets it.
     */
    private var remoteSdpSet = false

    fun init(context: Context) {
        // Repeat calls return early, so the factory and signaling client are built once per
        // process.
        if (appContext != null) return
        appContext = context.applicationContext
        val opts = PeerConnectionFactory.InitializationOptions.builder(context.applicationContext)
            .setEnableInternalTracer(false)
            .createInitializationOptions()
        PeerConnectionFactory.initialize(opts)
        eglBase = EglBase.create()
        pcFactory = PeerConnectionFactory.builder()
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(eglBase!!.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglBase!!.eglBaseContext))
            .createPeerConnectionFactory()

        // The client is created only here, so ensureConnected and shutdownSignaling do nothing
        // before init.
        signaling = SignalingClient { onSignal(it) }
        signaling?.connect()
    }

    /** Public hook to (re)open the signaling socket. */
    fun ensureConnected() {
        signaling?.connect()
    }

    /** Tear down the signaling socket. The peerconnection factory stays alive. */
    fun shutdownSignaling() {
        signaling?.disconnect()
    }

    /**
     * Forward an externally received call_* / ice_candidate envelope into the manager.
     * Ignored while the signaling socket is connected.
     */
    fun dispatchExternal(env: SignalEnvelope) {
        // Envelopes from another channel would duplicate what an open socket already delivers, so
        // they are handled only while it is not connected.
        if (signaling?.connected == true) return
        onSignal(env)
    }

    // ---- Outgoing ----

    fun startCall(peerId: Int, peerName: String) {
        // A call while another is active, or during the short ENDED phase before IDLE, is refused
        // with only a log line.
        if (_state.value != State.IDLE) {
            Log.w(TAG, "startCall: not idle (${_state.value})")
            return
        }
        val callId = UUID.randomUUID().toString()
        _info.value = CallInfo(callId, peerId, peerName, isCaller = true)
        _state.value = State.OUTGOING

        scope.launch {
            try {
                val ice = fetchIceServers()
                // A call ended or replaced while the ICE servers were fetched goes no further.
                if (_info.value?.callId != callId) return@launch
                createPeerConnection(ice)
                attachLocalAudio()
                // The offer is sent without waiting for setLocalDescription; the observer passed
                // to it ignores the outcome.
                val offer = createOffer()
                pc?.setLocalDescription(SimpleSdpObserver(), offer)
                signaling?.send(peerId, "call_invite", callId, mapOf(
                    "sdp" to offer.description,
                    "type" to offer.type.canonicalForm()
                ))
                startCallService()
            } catch (e: Exception) {
                Log.e(TAG, "startCall failed", e)
                // Any failure here, including a rejected offer, ends the call with reason
                // "failed", which also sends call_end while the info is still set.
                end("failed")
            }
        }
    }

    // ---- Incoming ----

    fun acceptIncoming() {
        // Works only on a call left INCOMING by handleInvite, whose coroutine must already have
        // built the peer connection and applied the offer for createAnswer to succeed.
        val current = _info.value ?: return
        if (_state.value != State.INCOMING) return
        scope.launch {
            try {
                // Reopens signaling in case the socket closed while the incoming screen was shown,
                // so the answer can be sent.
                ensureConnected()
                attachLocalAudio()
                val answer = createAnswer()
                pc?.setLocalDescription(SimpleSdpObserver(), answer)
                signaling?.send(current.peerId, "call_answer", current.callId, mapOf(
                    "sdp" to answer.description,
                    "type" to answer.type.canonicalForm()
                ))
                // The callee becomes CONNECTED once the answer is sent, not when ICE connects.
                _state.value = State.CONNECTED
                startCallService()
            } catch (e: Exception) {
                Log.e(TAG, "acceptIncoming failed", e)
                end("failed")
            }
        }
    }

    fun declineIncoming() {
        val current = _info.value ?: return
        // current is captured before cleanup clears _info, so the launched send still addresses
        // the right peer and call; cleanup does not wait for the send.
        scope.launch {
            signaling?.send(current.peerId, "call_end", current.callId, mapOf("reason" to "declined"))
        }
        cleanup("declined")
    }

    // ---- Mid-call controls ----

    fun setMuted(muted: Boolean) {
        _muted.value = muted
        // Disabling the track stops outgoing audio without renegotiation; with no track yet, only
        // the flag changes.
        localAudio?.setEnabled(!muted)
    }

    fun setSpeaker(on: Boolean) {
        val ctx = appContext ?: return
        _speaker.value = on
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        am.mode = AudioManager.MODE_IN_COMMUNICATION
        am.isSpeakerphoneOn = on
    }

    /**
     * With no call info, for example after the peer already ended the call, only local cleanup
     * runs and nothing is sent.
     */
    fun end(reason: String = "answered") {
        val current = _info.value
        if (current == null) {
            cleanup(reason)
            return
        }
        scope.launch {
            signaling?.send(current.peerId, "call_end", current.callId, mapOf("reason" to reason))
        }
        cleanup(reason)
    }

    // ---- Internals ----

    private fun onSignal(env: SignalEnvelope) {
        // Envelopes lacking a type or call id are dropped, and types other than the four listed
        // are ignored.
        val type = env.type ?: return
        val callId = env.callId ?: return
        when (type) {
            "call_invite" -> handleInvite(env, callId)
            "call_answer" -> handleAnswer(env, callId)
            "ice_candidate" -> handleIce(env, callId)
            "call_end" -> handleEnd(env, callId)
        }
    }

    private fun handleInvite(env: SignalEnvelope, callId: String) {
        // Busy covers OUTGOING, INCOMING, CONNECTED and the 200 ms ENDED phase; the existing
        // call's info and state stay untouched.
        if (_state.value != State.IDLE) {
            // Already in a call — reject quietly
            scope.launch {
                signaling?.send(env.from, "call_end", callId, mapOf("reason" to "declined"))
            }
            return
        }
        // An invite without a JSON object payload or an sdp string is dropped with no reply and no
        // state change.
        val payload = env.payload as? com.google.gson.JsonObject ?: return
        val sdp = payload.get("sdp")?.asString ?: return
        // The invite carries no name, so a label is built from the sender id, e.g. from 42 to
        // "User #42". Info and state are set before the coroutine starts, so a second invite or a
        // startCall during the ICE fetch already sees a non-IDLE state.
        _info.value = CallInfo(callId, env.from, "User #${env.from}", isCaller = false)
        _state.value = State.INCOMING
        scope.launch {
            try {
                val ice = fetchIceServers()
                if (_info.value?.callId != callId) return@launch
                createPeerConnection(ice)
                val desc = SessionDescription(SessionDescription.Type.OFFER, sdp)
                // Once the offer is applied, the callback sets remoteSdpSet and flushes the
                // candidates queued so far.
                pc?.setRemoteDescription(SimpleSdpObserver { remoteSdpSet = true; flushIce() }, desc)
                showIncomingCallUi()
            } catch (e: Exception) {
                Log.e(TAG, "handleInvite failed", e)
                end("failed")
            }
        }
    }

    private fun handleAnswer(env: SignalEnvelope, callId: String) {
        val current = _info.value ?: return
        // An answer for another call id, or one arriving after cleanup cleared the info, is
        // ignored.
        if (current.callId != callId) return
        val payload = env.payload as? com.google.gson.JsonObject ?: return
        val sdp = payload.get("sdp")?.asString ?: return
        val desc = SessionDescription(SessionDescription.Type.ANSWER, sdp)
        pc?.setRemoteDescription(SimpleSdpObserver { remoteSdpSet = true; flushIce() }, desc)
        // The caller becomes CONNECTED as soon as the answer is handed to setRemoteDescription,
        // without waiting for the callback.
        _state.value = State.CONNECTED
    }

    private fun handleIce(env: SignalEnvelope, callId: String) {
        val current = _info.value ?: return
        if (current.callId != callId) return
        val payload = env.payload as? com.google.gson.JsonObject ?: return
        val mid = payload.get("sdpMid")?.asString ?: return
        // A missing line index falls back to 0, while a missing mid or candidate string drops the
        // candidate.
        val mline = payload.get("sdpMLineIndex")?.asInt ?: 0
        val candidate = payload.get("candidate")?.asString ?: return
        val ic = IceCandidate(mid, mline, candidate)
        // Checking the flag and queuing under the same lock keeps a candidate from being queued
        // after flushIce has drained the list.
        synchronized(pendingRemoteIce) { if (remoteSdpSet) pc?.addIceCandidate(ic) else pendingRemoteIce.add(ic) }
    }

    private fun handleEnd(env: SignalEnvelope, callId: String) {
        val current = _info.value ?: return
        if (current.callId != callId) return
        // The peer's reason is used when present, otherwise "ended"; no call_end is sent back
        // because the peer already ended the call.
        val reason = (env.payload as? com.google.gson.JsonObject)?.get("reason")?.asString ?: "ended"
        cleanup(reason)
    }

    private fun flushIce() {
        // The list is copied and cleared inside the lock, and candidates are added outside it so
        // handleIce is not held up by WebRTC calls.
        val queue = synchronized(pendingRemoteIce) { pendingRemoteIce.toList().also { pendingRemoteIce.clear() } }
        queue.forEach { pc?.addIceCandidate(it) }
    }

    /**
     * An exception, a non-success response or an empty body all fall back to the default STUN
     * server, so a call can still be set up.
     */
    private suspend fun fetchIceServers(): List<PeerConnection.IceServer> {
        return try {
            val resp = ApiClient.api.getTurnCredentials()
            if (resp.isSuccessful) {
                val c = resp.body() ?: return defaultIceServers()
                listOf(
                    PeerConnection.IceServer.builder(c.urls)
                        .setUsername(c.username)
                        .setPassword(c.credential)
                        .createIceServer()
                )
            } else defaultIceServers()
        } catch (e: Exception) {
            defaultIceServers()
        }
    }

    private fun defaultIceServers(): List<PeerConnection.IceServer> {
        return listOf(
            PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer()
        )
    }

    private fun createPeerConnection(iceServers: List<PeerConnection.IceServer>) {
        val factory = pcFactory ?: throw IllegalStateException("Factory not initialized")
        val rtcConfig = PeerConnection.RTCConfiguration(iceServers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            // Max-bundle with required RTCP mux puts all media and RTCP on one transport.
            bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
            rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE
        }
        pc = factory.createPeerConnection(rtcConfig, object : PeerConnection.Observer {
            override fun onIceCandidate(candidate: IceCandidate?) {
                val c = candidate ?: return
                val current = _info.value ?: return
                // Each local candidate is sent to the peer as it is found; one found after cleanup
                // cleared the info is not sent.
                scope.launch {
                    signaling?.send(current.peerId, "ice_candidate", current.callId, mapOf(
                        "candidate" to c.sdp,
                        "sdpMid" to c.sdpMid,
                        "sdpMLineIndex" to c.sdpMLineIndex
                    ))
                }
            }
            override fun onAddTrack(receiver: org.webrtc.RtpReceiver?, streams: Array<out org.webrtc.MediaStream>?) {
                // Only incoming audio tracks are enabled; tracks of any other kind are left as
                // received.
                receiver?.track()?.takeIf { it.kind() == "audio" }?.setEnabled(true)
            }
            override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState?) {
                if (newState == PeerConnection.IceConnectionState.FAILED ||
                    newState == PeerConnection.IceConnectionState.DISCONNECTED) {
                    // Losing ICE connectivity ends the call locally, without sending call_end to
                    // the peer.
                    cleanup("failed")
                }
            }
            // No-op overrides for the rest
            override fun onSignalingChange(newState: PeerConnection.SignalingState?) {}
            override fun onIceConnectionReceivingChange(receiving: Boolean) {}
            override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState?) {}
            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}
            override fun onAddStream(stream: org.webrtc.MediaStream?) {}
            override fun onRemoveStream(stream: org.webrtc.MediaStream?) {}
            override fun onDataChannel(channel: org.webrtc.DataChannel?) {}
            override fun onRenegotiationNeeded() {}
        })
    }

    private fun attachLocalAudio() {
        // Without init there is no factory and no track; addTrack is also skipped when no peer
        // connection exists.
        val factory = pcFactory ?: return
        val constraints = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("googEchoCancellation", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("googAutoGainControl", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("googNoiseSuppression", "true"))
        }
        // Source and track are kept in fields so cleanup can dispose of them.
        audioSource = factory.createAudioSource(constraints)
        localAudio = factory.createAudioTrack("ARDAMSa0", audioSource)
        localAudio?.setEnabled(true)
        pc?.addTrack(localAudio, listOf("ARDAMS"))
    }

    /**
     * Turns the callback-based createOffer into a suspend call that resumes with the offer or
     * throws, so the caller's try block catches failures.
     */
    private suspend fun createOffer(): SessionDescription = suspendCancellableCoroutine { cont ->
        val constraints = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"))
        }
        pc?.createOffer(object : SdpObserver {
            override fun onCreateSuccess(desc: SessionDescription) {
                cont.resume(desc)
            }
            override fun onCreateFailure(err: String?) { cont.resumeWithException(RuntimeException("createOffer: $err")) }
            override fun onSetSuccess() {}
            override fun onSetFailure(err: String?) {}
        }, constraints)
    }

    /**
     * The same bridge for the answer; empty constraints, since the applied offer already sets the
     * media.
     */
    private suspend fun createAnswer(): SessionDescription = suspendCancellableCoroutine { cont ->
        val constraints = MediaConstraints()
        pc?.createAnswer(object : SdpObserver {
            override fun onCreateSuccess(desc: SessionDescription) {
                cont.resume(desc)
            }
            override fun onCreateFailure(err: String?) { cont.resumeWithException(RuntimeException("createAnswer: $err")) }
            override fun onSetSuccess() {}
            override fun onSetFailure(err: String?) {}
        }, constraints)
    }

    private fun cleanup(reason: String) {
        // Every teardown step sits in one try, so an error in any step still lets the state flows
        // below be reset.
        try {
            // close stops the connection before dispose frees its native resources; nulling it
            // makes later handlers see no connection.
            pc?.close()
            pc?.dispose()
            pc = null
            localAudio?.dispose()
            audioSource?.dispose()
            audioSource = null
            localAudio = null
            // Clearing the queue and the flag makes the next call queue remote candidates again
            // until its own description is set.
            pendingRemoteIce.clear()
            remoteSdpSet = false

            appContext?.let { ctx ->
                val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                am.mode = AudioManager.MODE_NORMAL
                am.isSpeakerphoneOn = false
            }
            stopCallService()
        } catch (e: Exception) {
            // ignore
        }
        // ENDED is set even when cleanup runs with no call active, so observers see every end.
        _state.value = State.ENDED
        _info.value = null
        _muted.value = false
        _speaker.value = true

        // Return to IDLE after a short delay
        scope.launch {
            // The brief ENDED phase lets the UI show the end before IDLE allows new calls.
            kotlinx.coroutines.delay(200)
            _state.value = State.IDLE
        }
    }

    private fun showIncomingCallUi() {
        val ctx = appContext ?: return
        val current = _info.value ?: return
        val intent = android.content.Intent(ctx, IncomingCallActivity::class.java).apply {
            // NEW_TASK is required because the activity is started from the application context,
            // not from an activity.
            flags = android.content.Intent.FLAG_ACTIVITY_NEW_TASK
            putExtra("peer_id", current.peerId)
            putExtra("peer_name", current.peerName)
            putExtra("call_id", current.callId)
        }
        ctx.startActivity(intent)
    }

    private fun startCallService() {
        val ctx = appContext ?: return
        val intent = android.content.Intent(ctx, CallService::class.java)
        // The foreground service is started for both outgoing and accepted calls and is stopped
        // only by cleanup.
        ctx.startForegroundService(intent)
    }

    private fun stopCallService() {
        val ctx = appContext ?: return
        // stopService returns false when the service is not running, so cleanup can call this on
        // every path.
        ctx.stopService(android.content.Intent(ctx, CallService::class.java))
    }
}
