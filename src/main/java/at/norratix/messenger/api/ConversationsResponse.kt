/*
 * Wrapper holding the list of conversations returned by the API.
 */
package at.norratix.messenger.api

import at.norratix.messenger.model.Conversation

data class ConversationsResponse(
    val conversations: List<Conversation>
)
