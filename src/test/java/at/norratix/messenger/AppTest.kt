/*
 * Gives every test class the same Robolectric base: one stub server per sandbox, a stub Android
 * key store installed before each test, and helpers that act as users over the real ApiClient.
 * Tests call waitFor whenever app work runs on background threads and posts results back to the
 * main looper. Users come from newUser, and login and asUser switch sessions through SessionStore.
 * sendText and readTexts encrypt and decrypt the way the app does, so a test can check both sides
 * of a chat.
 */
package at.norratix.messenger

import android.app.Application
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import at.norratix.messenger.api.ApiClient
import at.norratix.messenger.api.AuthResponse
import at.norratix.messenger.api.EncryptedKeyDto
import at.norratix.messenger.api.SendRequest
import at.norratix.messenger.crypto.CryptoManager
import at.norratix.messenger.crypto.EncryptedMessage
import at.norratix.messenger.crypto.RecipientKey
import at.norratix.messenger.data.SessionStore
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.AndroidKeyStoreStub
import stubs.StubServer
import java.time.Clock
import java.time.Duration

/** Robolectric host for the app's tests, against one stub server per sandbox. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    companion object {
        const val PASSWORD = "geheim123"

        /** ApiClient reads the URL once, on first use; so the server starts before. */
        val server: StubServer by lazy {
            StubServer().also {
                it.start()
                System.setProperty("messenger.api_base_url", it.url)
            }
        }
    }

    val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * The session set by login, which asUser restores after acting as someone else. It is null
     * until a test calls login.
     */
    private var current: AuthResponse? = null

    @Before
    fun startHost() {
        AndroidKeyStoreStub.install()
        // A test that moves the server clock forward would leave the shift for later tests, so
        // each test starts again on real UTC time.
        server.clock = Clock.systemUTC()
    }

    /** Runs the main looper, 16 ms of its clock at a time, until [done] holds. */
    fun waitFor(what: String, done: () -> Boolean) {
        // The limit is 15 seconds of wall time, not looper time, because server replies arrive on
        // real threads.
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            // Advancing the looper clock runs delayed posts such as timers. The short real sleep
            // below gives network threads time to deliver before the next check.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(5)
        }
    }

    /** A new account, registered with this device's key. */
    fun newUser(prefix: String = "user"): AuthResponse = runBlocking {
        // Makes sure a device key pair exists, so its public key can be sent with the
        // registration.
        CryptoManager.generateKeyPairIfNeeded()
        // The nanoTime suffix keeps names apart within one run. body()!! fails the test at once if
        // the server refuses.
        ApiClient.api.register(mapOf(
            "username" to "$prefix${System.nanoTime() % 1_000_000_000}", "password" to PASSWORD,
            "public_key" to CryptoManager.getPublicKeyBase64()
        )).body()!!
    }

    fun login(user: AuthResponse) {
        SessionStore.save(user)
        current = user
    }

    /** Runs [block] with [user]'s session, then goes back to the session before. */
    fun <T> asUser(user: AuthResponse, block: suspend () -> T): T {
        // The session to return to is the one set by login, not whatever SessionStore holds now.
        // When login was never called, user's session stays stored afterwards.
        val back = current
        SessionStore.save(user)
        try {
            return runBlocking { block() }
        } finally {
            back?.let { SessionStore.save(it) }
        }
    }

    /** [from] sends [text] to [to], encrypted for both users' keys as the app does. */
    fun sendText(from: AuthResponse, to: AuthResponse, text: String, destructSeconds: Int? = null) = asUser(from) {
        // Keys of both users are gathered, so the sender can read the message later too. For
        // example, one key each gives two encrypted key entries.
        val keys = (ApiClient.fetchKeysForUser(to.userId) + ApiClient.fetchKeysForUser(from.userId))
            .map { RecipientKey(it.publicKey, it.fingerprint) }
        val e = CryptoManager.encryptMulti(text, keys)
        ApiClient.api.sendMessage(SendRequest(to.userId, e.encryptedKeys.map { EncryptedKeyDto(it.fingerprint, it.encryptedKey) },
            e.encryptedMessage, e.iv, e.tag, destructSeconds = destructSeconds)).body()!!.messageId
    }

    /** The texts [user] reads in the chat with [partner], decrypted with this device's key. */
    fun readTexts(user: AuthResponse, partner: AuthResponse): List<String> = asUser(user) {
        ApiClient.api.getMessages(partner.userId).body()!!.messages.map {
            // Each returned message carries one encrypted key, which decrypt opens with this
            // device's private key.
            CryptoManager.decrypt(EncryptedMessage(it.encryptedKey, it.encryptedMessage, it.iv, it.tag))
        }
    }

    /**
     * Null when no toast has been shown in the current test.
     */
    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /**
     * Fails with a cast error if the latest dialog is not an AppCompat AlertDialog.
     */
    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    fun item(rv: RecyclerView, position: Int): View {
        // RecyclerView binds rows only after a layout pass on the looper, so the holder is waited
        // for before it is read.
        waitFor("item $position") { rv.findViewHolderForAdapterPosition(position) != null }
        return rv.findViewHolderForAdapterPosition(position)!!.itemView
    }
}
