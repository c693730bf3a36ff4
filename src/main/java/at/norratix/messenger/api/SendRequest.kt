/*
 * Holds one outgoing message: the ciphertext with its iv and tag, plus the encrypted keys. Gson
 * writes the fields under the snake_case names given here.
 */
package at.norratix.messenger.api

import com.google.gson.annotations.SerializedName

data class SendRequest(
    @SerializedName("receiver_id") val receiverId: Int,
    @SerializedName("encrypted_keys") val encryptedKeys: List<EncryptedKeyDto>,
    @SerializedName("encrypted_message") val encryptedMessage: String,
    val iv: String,
    val tag: String,
    @SerializedName("message_type") val messageType: String = "text",
    @SerializedName("destruct_seconds") val destructSeconds: Int? = null
)
