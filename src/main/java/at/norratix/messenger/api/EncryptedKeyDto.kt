package at.norratix.messenger.api

import com.google.gson.annotations.SerializedName

/** An encrypted key together with a key fingerprint. */
data class EncryptedKeyDto(
    val fingerprint: String,
    @SerializedName("encrypted_key") val encryptedKey: String
)
