/*
 * Represents one message as Gson reads it, with the encrypted key, body, iv and tag as strings,
 * and nullable read and destruct times.
 */
package at.norratix.messenger.model

import com.google.gson.annotations.SerializedName

/**
 * Because this data class holds a ByteArray, its generated equals and hashCode compare
 * decryptedBytes by reference, not by content.
 */
data class Message(
    val id: Int,
    @SerializedName("sender_id") val senderId: Int,
    @SerializedName("receiver_id") val receiverId: Int,
    @SerializedName("encrypted_key") val encryptedKey: String,
    @SerializedName("encrypted_message") val encryptedMessage: String,
    val iv: String,
    val tag: String,
    @SerializedName("created_at") val createdAt: String,
    @SerializedName("message_type") val messageType: String = "text",
    @SerializedName("read_at") val readAt: String? = null,
    @SerializedName("destruct_at") val destructAt: String? = null,
    var decryptedText: String? = null,
    // Decrypted payload as raw bytes
    var decryptedBytes: ByteArray? = null
)
