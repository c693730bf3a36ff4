/*
 * The entry screen. With a session it forwards straight to the lock or the conversation list;
 * without one it takes credentials and posts them to the login endpoint. On success it calls
 * startSession, which RegisterActivity shares. The order inside startSession matters. The session
 * is saved before the key upload, so that request finds the token. The key pair exists before its
 * fingerprint is compared. Call handling starts before the list opens.
 */
package at.norratix.messenger.ui

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import at.norratix.messenger.R
import at.norratix.messenger.api.ApiClient
import at.norratix.messenger.api.AuthResponse
import at.norratix.messenger.call.CallManager
import at.norratix.messenger.crypto.CryptoManager
import at.norratix.messenger.data.SecurityStore
import at.norratix.messenger.data.SessionStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With a session the login screen is skipped; with a PIN set, the lock screen comes first.
        if (SessionStore.isLoggedIn()) {
            val next = if (SecurityStore.isLockEnabled) LockActivity::class.java else ConversationsActivity::class.java
            startActivity(Intent(this, next))
            finish()
            return
        }
        setContentView(R.layout.activity_login)
        title = "Anmelden"

        val etUsername = findViewById<EditText>(R.id.etUsername)
        val etPassword = findViewById<EditText>(R.id.etPassword)
        val btnLogin = findViewById<Button>(R.id.btnLogin)

        btnLogin.setOnClickListener {
            // The username is trimmed, the password is not, so spaces in a password count.
            val username = etUsername.text.toString().trim()
            val password = etPassword.text.toString()
            if (username.isEmpty() || password.isEmpty()) {
                Toast.makeText(this, "Benutzername und Passwort eingeben", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Disabled while the request runs, so a double tap cannot send two logins; finally
            // enables it again on every outcome.
            btnLogin.isEnabled = false
            lifecycleScope.launch {
                try {
                    val response = ApiClient.api.login(mapOf("username" to username, "password" to password))
                    val auth = response.body()
                    // A non-success status or an empty body counts as a failed login; thrown
                    // errors, such as network failures, show their message instead.
                    if (response.isSuccessful && auth != null) startSession(auth)
                    else Toast.makeText(this@LoginActivity, "Anmeldung fehlgeschlagen", Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                    Toast.makeText(this@LoginActivity, "Fehler: ${e.message}", Toast.LENGTH_SHORT).show()
                } finally {
                    btnLogin.isEnabled = true
                }
            }
        }
        findViewById<Button>(R.id.btnGoRegister).setOnClickListener {
            startActivity(Intent(this, RegisterActivity::class.java))
        }
    }
}

/**
 * Saves the session, uploads this device's public key unless the server already names its
 * fingerprint, starts call handling and opens the conversation list in a cleared task.
 */
internal suspend fun AppCompatActivity.startSession(auth: AuthResponse) {
    SessionStore.save(auth)
    withContext(Dispatchers.IO) {
        CryptoManager.generateKeyPairIfNeeded()
        // A null fingerprint from the server never equals the local one, so in that case the key
        // is uploaded.
        if (auth.fingerprint != CryptoManager.getPublicKeyFingerprint()) {
            ApiClient.api.updatePublicKey(mapOf("public_key" to CryptoManager.getPublicKeyBase64()))
        }
    }
    // init only runs once per process; after a logout the socket is reopened here.
    CallManager.init(applicationContext)
    CallManager.ensureConnected()
    startActivity(Intent(this, ConversationsActivity::class.java))
    // Closes this activity and every one beneath it in the task, so back from the list does not
    // lead to login or registration.
    finishAffinity()
}
