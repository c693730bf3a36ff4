/*
 * Wrapper holding the list of messages returned by the API.
 */
package at.norratix.messenger.api

import at.norratix.messenger.model.Message

data class MessagesResponse(
    val messages: List<Message>
)
