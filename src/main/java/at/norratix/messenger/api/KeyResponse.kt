package at.norratix.messenger.api

import com.google.gson.annotations.SerializedName

/**
 * Public key response for a user.
 */
data class KeyResponse(
    @SerializedName("user_id") val userId: Int,
    val username: String,
    // Legacy single key, used as fallback when keys is empty
    @SerializedName("public_key") val publicKey: String? = null,
    // New preferred field
    val keys: List<KeyEntry>? = null
)
