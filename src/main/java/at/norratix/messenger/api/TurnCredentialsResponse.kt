/*
 * The TURN credentials from the backend: username, credential, ttl and server urls.
 */
package at.norratix.messenger.api

data class TurnCredentialsResponse(
    val username: String,
    val credential: String,
    val ttl: Int,
    val urls: List<String>
)
