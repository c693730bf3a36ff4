/*
 * Holds one conversation summary parsed by Gson: a user's id and name, plus the last message's id,
 * time and is_sender flag.
 */
package at.norratix.messenger.model

import com.google.gson.annotations.SerializedName

data class Conversation(
    @SerializedName("user_id") val userId: Int,
    val username: String,
    @SerializedName("last_message_id") val lastMessageId: Int,
    @SerializedName("last_message_at") val lastMessageAt: String,
    @SerializedName("is_sender") val isSender: Boolean
)
