/*
 * Drives the account screens through Robolectric against the stub server: registering, logging in,
 * the links between the two screens, and logging out. Each test builds an activity, fills its
 * fields with fill, clicks a button, and then lets waitFor run the main looper until the network
 * work has ended. The end of that work shows as the activity finishing or a toast appearing.
 * Results are checked in three places: the intent the app queued next, the process-wide
 * SessionStore, and the keys the server holds for the user, read back through ApiClient. Tests
 * that need an existing account get it from newUser, which registers this device's key.
 */
package at.norratix.messenger

import android.content.Intent
import android.widget.EditText
import at.norratix.messenger.api.ApiClient
import at.norratix.messenger.crypto.CryptoManager
import at.norratix.messenger.data.SessionStore
import at.norratix.messenger.ui.ConversationsActivity
import at.norratix.messenger.ui.LoginActivity
import at.norratix.messenger.ui.RegisterActivity
import java.security.KeyStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class AccountTest : AppTest() {

    /**
     * Sets each (view id, text) pair into the EditText with that id. Fields not named keep their
     * text, which the refusal test relies on when it changes only some fields between clicks.
     */
    private fun fill(activity: android.app.Activity, vararg fields: Pair<Int, String>) =
        fields.forEach { (id, text) -> activity.findViewById<EditText>(id).setText(text) }

    /** The activity started last. */
    private fun nextActivity(): Intent? = shadowOf(app).nextStartedActivity

    @Test
    fun registerOpensConversationsWithASession() {
        val activity = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        // The nanoTime suffix has at most five digits and makes the name differ between tests
        // sharing one stub server, so the server does not refuse it as taken.
        val name = "neu${System.nanoTime() % 100000}"
        fill(activity, R.id.etUsername to name, R.id.etPassword to PASSWORD, R.id.etPasswordConfirm to PASSWORD)
        activity.findViewById<android.view.View>(R.id.btnRegister).performClick()
        // The test treats the activity finishing as the end of the registration request.
        waitFor("conversation list") { activity.isFinishing }

        assertEquals(ConversationsActivity::class.java.name, nextActivity()!!.component!!.className)
        assertTrue(SessionStore.isLoggedIn())
        assertEquals(name, SessionStore.username)
        // The server must hold exactly one key for the new user, whose fingerprint matches the one
        // this device computes. This shows registration uploaded the device key and nothing else.
        val keys = runBlocking { ApiClient.fetchKeysForUser(SessionStore.userId) }
        assertEquals(listOf(CryptoManager.getPublicKeyFingerprint()), keys.map { it.fingerprint })
    }

    @Test
    fun registerRefusesEmptyFieldsDifferentPasswordsAndATakenName() {
        val taken = newUser()
        val activity = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        val button = activity.findViewById<android.view.View>(R.id.btnRegister)

        // The clicks check one refusal each, in order. Empty passwords come first and are answered
        // at once by a toast, so no waitFor is needed.
        fill(activity, R.id.etUsername to "anna", R.id.etPassword to "", R.id.etPasswordConfirm to "")
        button.performClick()
        assertEquals("Alle Felder ausfüllen", toast())

        // Only the password fields change and the username stays as set above, so the mismatch is
        // the only fault left.
        fill(activity, R.id.etPassword to PASSWORD, R.id.etPasswordConfirm to "anders")
        button.performClick()
        assertEquals("Passwörter stimmen nicht überein", toast())

        // The passwords now match and the name is one the server already has. This refusal comes
        // back from the server, so the toast has to be waited for.
        fill(activity, R.id.etUsername to taken.username, R.id.etPasswordConfirm to PASSWORD)
        button.performClick()
        waitFor("refusal") { toast() == "Benutzername bereits vergeben" }
        // A refused registration must leave no session and keep the screen open.
        assertFalse(SessionStore.isLoggedIn())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun wrongPasswordKeepsLoginAndNoSession() {
        val user = newUser()
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        fill(activity, R.id.etUsername to user.username, R.id.etPassword to "falsch")
        activity.findViewById<android.view.View>(R.id.btnLogin).performClick()
        // The toast appears only after the login request returns, so the test waits for it before
        // checking that no session was stored.
        waitFor("refusal") { toast() == "Anmeldung fehlgeschlagen" }
        assertFalse(SessionStore.isLoggedIn())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun loginFromAnotherDeviceUploadsItsKey() {
        // The account is registered while the old key still exists, so its first fingerprint is on
        // the server before the key is deleted.
        val user = newUser()
        // Another device: its keystore has no key yet.
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry("messenger_rsa_key_v2")
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        fill(activity, R.id.etUsername to user.username, R.id.etPassword to PASSWORD)
        activity.findViewById<android.view.View>(R.id.btnLogin).performClick()
        waitFor("conversation list") { activity.isFinishing }

        assertEquals(ConversationsActivity::class.java.name, nextActivity()!!.component!!.className)
        val keys = runBlocking { ApiClient.fetchKeysForUser(user.userId) }
        // The server lists two keys in order: the one from registration, then the new one this
        // login created and uploaded.
        assertEquals(listOf(user.fingerprint, CryptoManager.getPublicKeyFingerprint()), keys.map { it.fingerprint })
    }

    @Test
    fun loginAndRegisterLinkToEachOtherAndASessionSkipsLogin() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The login screen opens registration as a new activity, while registration goes back by
        // finishing itself.
        login.findViewById<android.view.View>(R.id.btnGoRegister).performClick()
        assertEquals(RegisterActivity::class.java.name, nextActivity()!!.component!!.className)
        val register = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        register.findViewById<android.view.View>(R.id.btnGoLogin).performClick()
        assertTrue(register.isFinishing)

        // With a stored session, the login screen finishes during setup and forwards to the
        // conversation list without any input.
        login(newUser())
        val skipped = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertTrue(skipped.isFinishing)
        assertEquals(ConversationsActivity::class.java.name, nextActivity()!!.component!!.className)
    }

    @Test
    fun logoutClearsTheSessionAndShowsLogin() {
        login(newUser())
        val activity = Robolectric.buildActivity(ConversationsActivity::class.java).setup().get()
        // clickMenuItem fires the item with this id as a tap would, without opening the menu.
        // Afterwards the session and token must be gone and the login screen queued.
        shadowOf(activity).clickMenuItem(2)

        assertFalse(SessionStore.isLoggedIn())
        assertNull(SessionStore.getToken())
        assertTrue(activity.isFinishing)
        assertEquals(LoginActivity::class.java.name, nextActivity()!!.component!!.className)
    }
}
