/*
 * Reply to a delete request that carries a single integer, deleted.
 */
package at.norratix.messenger.api

data class DeleteResponse(val deleted: Int)
