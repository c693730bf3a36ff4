/*
 * The result of pollSignals, where each signal is left as a raw JsonObject.
 */
package at.norratix.messenger.api

import com.google.gson.JsonObject

data class SignalsResponse(
    val signals: List<JsonObject> = emptyList()
)
