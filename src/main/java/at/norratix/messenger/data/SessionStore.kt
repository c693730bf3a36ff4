/*
 * Stores the session fields taken from an AuthResponse and reads them back. Every read goes to the
 * preferences, so nothing is held in memory. Being logged in means only that a token is present.
 */
package at.norratix.messenger.data

import android.content.Context
import android.content.SharedPreferences
import at.norratix.messenger.api.AuthResponse
import at.norratix.messenger.call.CallManager

/**
 * The logged-in user's session (token, id, name), kept in SharedPreferences. init must run before
 * any other call; App does it first thing.
 */
object SessionStore {

    private const val PREFS = "session"
    private const val KEY_TOKEN = "token"
    private const val KEY_USER_ID = "user_id"
    private const val KEY_USERNAME = "username"

    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    fun isLoggedIn(): Boolean = getToken() != null

    /**
     * Null after logout, or before any save.
     */
    fun getToken(): String? = prefs.getString(KEY_TOKEN, null)

    /** 0 while logged out. */
    val userId: Int get() = prefs.getInt(KEY_USER_ID, 0)

    val username: String? get() = prefs.getString(KEY_USERNAME, null)

    /** commit, not apply: the token must be in place before the next request reads it. */
    fun save(auth: AuthResponse) {
        prefs.edit()
            .putString(KEY_TOKEN, auth.token)
            .putInt(KEY_USER_ID, auth.userId)
            .putString(KEY_USERNAME, auth.username)
            .commit()
    }

    /** Forgets the session and closes the signaling socket, which was opened with its token. */
    fun logout() {
        // clear removes all three keys: afterwards isLoggedIn is false, userId reads 0 and
        // username reads null.
        prefs.edit().clear().commit()
        CallManager.shutdownSignaling()
    }
}
