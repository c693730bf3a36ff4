/*
 * Wraps the list of users returned by searchUsers.
 */
package at.norratix.messenger.api

import at.norratix.messenger.model.User

data class UsersResponse(
    val users: List<User>
)
