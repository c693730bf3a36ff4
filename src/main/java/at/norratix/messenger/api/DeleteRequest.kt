/*
 * Request body listing message ids, whether to delete for both sides, and an optional partner id.
 */
package at.norratix.messenger.api

import com.google.gson.annotations.SerializedName

data class DeleteRequest(
    @SerializedName("message_ids") val messageIds: List<Int>,
    @SerializedName("delete_for_both") val deleteForBoth: Boolean,
    @SerializedName("partner_id") val partnerId: Int? = null
)
