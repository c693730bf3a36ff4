/*
 * STAND-IN for the WebRTC engine (org.webrtc), whose native media engine can't run on this
 * machine. It has only the classes and members that CallManager calls. It writes SDP text for
 * offers and answers, reports one host ICE candidate once a local description is set, calls the
 * observers back and records tracks, their enabled state and what is disposed. No media flows.
 */
package org.webrtc

import android.content.Context
import java.util.UUID

interface SdpObserver {
    fun onCreateSuccess(desc: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(err: String?)
    fun onSetFailure(err: String?)
}

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type {
        OFFER, ANSWER;

        fun canonicalForm(): String = name.lowercase()
    }
}

class IceCandidate(@JvmField val sdpMid: String, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String)

class MediaConstraints {
    class KeyValuePair(val key: String, val value: String)

    val mandatory = mutableListOf<KeyValuePair>()
}

open class MediaStreamTrack(private val id: String, private val kind: String) {
    var enabled = true
        private set
    var disposed = false
        private set

    fun id() = id
    fun kind() = kind
    fun setEnabled(enable: Boolean): Boolean { enabled = enable; return true }
    fun dispose() { disposed = true }
}

class AudioTrack(id: String, val source: AudioSource?) : MediaStreamTrack(id, "audio")

class AudioSource(val constraints: MediaConstraints) {
    var disposed = false
        private set

    fun dispose() { disposed = true }
}

class RtpReceiver(private val track: MediaStreamTrack?) {
    fun track() = track
}

class MediaStream
class DataChannel

class EglBase private constructor() {
    class Context

    val eglBaseContext = Context()

    companion object {
        fun create() = EglBase()
    }
}

class DefaultVideoEncoderFactory(context: EglBase.Context?, enableIntelVp8Encoder: Boolean, enableH264HighProfile: Boolean)
class DefaultVideoDecoderFactory(context: EglBase.Context?)

class PeerConnectionFactory private constructor() {

    class InitializationOptions private constructor() {
        class Builder(val context: Context) {
            fun setEnableInternalTracer(enable: Boolean) = this
            fun createInitializationOptions() = InitializationOptions()
        }

        companion object {
            fun builder(context: Context) = Builder(context)
        }
    }

    class Builder {
        fun setVideoEncoderFactory(factory: DefaultVideoEncoderFactory) = this
        fun setVideoDecoderFactory(factory: DefaultVideoDecoderFactory) = this
        fun createPeerConnectionFactory() = PeerConnectionFactory()
    }

    fun createPeerConnection(config: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        PeerConnection(config, observer)

    fun createAudioSource(constraints: MediaConstraints) = AudioSource(constraints)

    fun createAudioTrack(id: String, source: AudioSource?) = AudioTrack(id, source)

    companion object {
        // Empty here; the real initialize loads and sets up the native library before a factory
        // can be built.
        fun initialize(options: InitializationOptions) {}
        fun builder() = Builder()
    }
}

class PeerConnection(val config: RTCConfiguration, private val observer: Observer) {

    enum class SdpSemantics { PLAN_B, UNIFIED_PLAN }
    enum class BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }
    enum class RtcpMuxPolicy { NEGOTIATE, REQUIRE }
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }

    class IceServer private constructor(val urls: List<String>, val username: String, val password: String) {
        class Builder(private val urls: List<String>) {
            private var username = ""
            private var password = ""
            fun setUsername(username: String) = apply { this.username = username }
            fun setPassword(password: String) = apply { this.password = password }
            fun createIceServer() = IceServer(urls, username, password)
        }

        companion object {
            fun builder(url: String) = Builder(listOf(url))
            fun builder(urls: List<String>) = Builder(urls)
        }
    }

    class RTCConfiguration(val iceServers: List<IceServer>) {
        var sdpSemantics = SdpSemantics.PLAN_B
        var bundlePolicy = BundlePolicy.BALANCED
        var rtcpMuxPolicy = RtcpMuxPolicy.NEGOTIATE
    }

    interface Observer {
        fun onSignalingChange(newState: SignalingState?)
        fun onIceConnectionChange(newState: IceConnectionState?)
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(newState: IceGatheringState?)
        fun onIceCandidate(candidate: IceCandidate?)
        fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?)
        fun onAddStream(stream: MediaStream?)
        fun onRemoveStream(stream: MediaStream?)
        fun onDataChannel(channel: DataChannel?)
        fun onRenegotiationNeeded()
        fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?)
    }

    val tracks = mutableListOf<MediaStreamTrack>()
    val remoteCandidates = mutableListOf<IceCandidate>()
    var localDescription: SessionDescription? = null
        private set
    var remoteDescription: SessionDescription? = null
        private set
    var closed = false
        private set
    var disposed = false
        private set

    private val ufrag = UUID.randomUUID().toString().take(8)

    fun addTrack(track: MediaStreamTrack?, streamIds: List<String>) {
        track?.let { tracks.add(it) }
    }

    /**
     * This calls the observer at once on the caller's thread; the real engine creates the offer
     * asynchronously and calls back from its signaling thread.
     */
    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) =
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp()))

    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) {
        if (remoteDescription?.type != SessionDescription.Type.OFFER) observer.onCreateFailure("no remote offer")
        else observer.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, sdp()))
    }

    /** Setting the local description starts gathering: one host candidate for the audio m-line. */
    fun setLocalDescription(observer: SdpObserver, desc: SessionDescription) {
        localDescription = desc
        observer.onSetSuccess()
        this.observer.onIceGatheringChange(IceGatheringState.GATHERING)
        this.observer.onIceCandidate(IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 ${40000 + ufrag.hashCode().mod(20000)} typ host"))
        this.observer.onIceGatheringChange(IceGatheringState.COMPLETE)
        connectIfReady()
    }

    fun setRemoteDescription(observer: SdpObserver, desc: SessionDescription) {
        remoteDescription = desc
        observer.onSetSuccess()
        if ("m=audio" in desc.description) this.observer.onAddTrack(RtpReceiver(AudioTrack("remote-audio", null)), emptyArray())
        connectIfReady()
    }

    /**
     * Every candidate is stored and true is returned without parsing; the real method checks the
     * candidate against the remote description.
     */
    fun addIceCandidate(candidate: IceCandidate): Boolean {
        remoteCandidates.add(candidate)
        return true
    }

    fun close() {
        closed = true
    }

    /** Frees the connection; it closes first if it is still open. */
    fun dispose() {
        close()
        disposed = true
    }

    private fun connectIfReady() {
        // CONNECTED follows as soon as both descriptions are set, with no connectivity checks,
        // unlike the real engine.
        if (localDescription != null && remoteDescription != null) observer.onIceConnectionChange(IceConnectionState.CONNECTED)
    }

    private fun sdp(): String {
        val direction = if (tracks.any { it.kind() == "audio" }) "sendrecv" else "recvonly"
        return listOf(
            "v=0", "o=- ${System.nanoTime()} 2 IN IP4 127.0.0.1", "s=-", "t=0 0", "a=group:BUNDLE 0",
            "m=audio 9 UDP/TLS/RTP/SAVPF 111", "c=IN IP4 0.0.0.0", "a=mid:0", "a=ice-ufrag:$ufrag",
            "a=ice-pwd:${UUID.randomUUID().toString().replace("-", "")}", "a=rtcp-mux", "a=$direction",
            "a=rtpmap:111 opus/48000/2"
        ).joinToString("\r\n", postfix = "\r\n")
    }
}
