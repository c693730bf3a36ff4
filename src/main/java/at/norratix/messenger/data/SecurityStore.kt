/*
 * Keeps the app-lock settings in a private preferences file. init must run first, because prefs is
 * lateinit. Whether the hash key exists is the only flag for the lock: setPin turns the lock on
 * and clearPin turns it off.
 */
package at.norratix.messenger.data

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest

/**
 * App lock settings in SharedPreferences: the PIN, kept only as its SHA-256 hash, and whether
 * biometric unlock is on. The lock is on exactly while a PIN is set.
 */
object SecurityStore {

    private const val PREFS = "security"
    private const val KEY_PIN_HASH = "pin_hash"
    private const val KEY_BIOMETRIC = "biometric"

    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    val isLockEnabled: Boolean get() = prefs.contains(KEY_PIN_HASH)

    /** Only with a PIN: biometric unlock stands in for the PIN, never for no lock at all. */
    var isBiometricEnabled: Boolean
        get() = isLockEnabled && prefs.getBoolean(KEY_BIOMETRIC, false)
        set(value) { prefs.edit().putBoolean(KEY_BIOMETRIC, value).apply() }

    fun setPin(pin: String) {
        prefs.edit().putString(KEY_PIN_HASH, hash(pin)).apply()
    }

    /**
     * With no PIN stored, null is compared with a hash and never matches, so checkPin is false.
     */
    fun checkPin(pin: String): Boolean = prefs.getString(KEY_PIN_HASH, null) == hash(pin)

    /** Turns the lock off: PIN and biometric unlock are both cleared. */
    fun clearPin() {
        prefs.edit().remove(KEY_PIN_HASH).remove(KEY_BIOMETRIC).apply()
    }

    private fun hash(pin: String): String =
        MessageDigest.getInstance("SHA-256").digest(pin.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
