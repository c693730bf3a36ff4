/*
 * The reply from send.php, holding the new message's id and its send time as a string.
 */
package at.norratix.messenger.api

import com.google.gson.annotations.SerializedName

data class SendResponse(
    @SerializedName("message_id") val messageId: Int,
    @SerializedName("sent_at") val sentAt: String
)
