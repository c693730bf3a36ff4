package at.norratix.messenger.call

import com.google.gson.JsonElement

/**
 * A call signal as the server delivers it, over the socket or from signals.php. Missing fields
 * stay null, and CallManager drops such envelopes.
 */
data class SignalEnvelope(
    val from: Int,
    val type: String?,
    val callId: String?,
    val payload: JsonElement?
)
