/*
 * Auth reply where the public key and fingerprint may be absent but the token is required.
 */
package at.norratix.messenger.api

import com.google.gson.annotations.SerializedName

data class AuthResponse(
    @SerializedName("user_id") val userId: Int,
    val username: String,
    @SerializedName("public_key") val publicKey: String? = null,
    val fingerprint: String? = null,
    val token: String
)
