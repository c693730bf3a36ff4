/*
 * Creates an account. The fields are checked on the device first. The device key pair is made on
 * the IO dispatcher if it is missing. Username, password and public key then go to the register
 * endpoint. On success the same startSession as for login saves the session and opens the
 * conversation list.
 */
package at.norratix.messenger.ui

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import at.norratix.messenger.R
import at.norratix.messenger.api.ApiClient
import at.norratix.messenger.crypto.CryptoManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RegisterActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        title = "Registrieren"

        val etUsername = findViewById<EditText>(R.id.etUsername)
        val etPassword = findViewById<EditText>(R.id.etPassword)
        val etPasswordConfirm = findViewById<EditText>(R.id.etPasswordConfirm)
        val btnRegister = findViewById<Button>(R.id.btnRegister)

        btnRegister.setOnClickListener {
            val username = etUsername.text.toString().trim()
            val password = etPassword.text.toString()
            // The checks run in order: empty fields are reported before a mismatch, so an empty
            // password with an empty confirmation says to fill all fields.
            when {
                username.isEmpty() || password.isEmpty() ->
                    Toast.makeText(this, "Alle Felder ausfüllen", Toast.LENGTH_SHORT).show()
                // The confirmation is compared untrimmed, like the password.
                password != etPasswordConfirm.text.toString() ->
                    Toast.makeText(this, "Passwörter stimmen nicht überein", Toast.LENGTH_SHORT).show()
                else -> {
                    btnRegister.isEnabled = false
                    lifecycleScope.launch {
                        try {
                            // The key pair comes first: register.php takes its public key.
                            val publicKey = withContext(Dispatchers.IO) {
                                CryptoManager.generateKeyPairIfNeeded()
                                CryptoManager.getPublicKeyBase64()
                            }
                            val response = ApiClient.api.register(mapOf(
                                "username" to username, "password" to password, "public_key" to publicKey
                            ))
                            val auth = response.body()
                            // startSession compares the returned fingerprint with this device's
                            // and uploads the key again only when they differ.
                            if (response.isSuccessful && auth != null) startSession(auth)
                            else Toast.makeText(this@RegisterActivity,
                                if (response.code() == 409) "Benutzername bereits vergeben" else "Registrierung fehlgeschlagen",
                                Toast.LENGTH_SHORT).show()
                        } catch (e: Exception) {
                            Toast.makeText(this@RegisterActivity, "Fehler: ${e.message}", Toast.LENGTH_SHORT).show()
                        } finally {
                            // Enabled again after success, failure or an exception alike.
                            btnRegister.isEnabled = true
                        }
                    }
                }
            }
        }
        // Registration is opened from the login screen, which lies beneath it.
        findViewById<Button>(R.id.btnGoLogin).setOnClickListener { finish() }
    }
}
