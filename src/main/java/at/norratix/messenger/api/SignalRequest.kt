/*
 * A call-signalling message for signal.php, whose payload is any object Gson can serialize.
 */
package at.norratix.messenger.api

import com.google.gson.annotations.SerializedName

data class SignalRequest(
    val to: Int,
    val type: String,
    @SerializedName("callId") val callId: String,
    val payload: Any? = null
)
