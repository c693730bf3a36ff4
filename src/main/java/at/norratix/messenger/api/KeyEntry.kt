package at.norratix.messenger.api

import com.google.gson.annotations.SerializedName

/** A single public key entry returned by the API. */
data class KeyEntry(
    @SerializedName("public_key") val publicKey: String,
    val fingerprint: String
)
