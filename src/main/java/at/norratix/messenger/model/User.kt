/*
 * Holds a user as parsed by Gson; the public key and creation time are nullable, so responses
 * without them still map.
 */
package at.norratix.messenger.model

import com.google.gson.annotations.SerializedName

data class User(
    @SerializedName("user_id") val userId: Int,
    val username: String,
    @SerializedName("public_key") val publicKey: String? = null,
    @SerializedName("created_at") val createdAt: String? = null
)
