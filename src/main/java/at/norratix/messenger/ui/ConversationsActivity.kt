/*
 * Shows the logged-in user's conversations from the server. From the list the user can open a
 * chat, search for users to start a new one, or delete a conversation for themselves or for both
 * sides. Creating the screen asks for notification permission, starts the polling service and
 * compares the server's version with the app's. Every server call runs in lifecycleScope, and a
 * failure either becomes a toast or is ignored. onStop and onResume share two flags that decide
 * whether a return to this screen first opens the lock screen or reloads the list.
 */
package at.norratix.messenger.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import at.norratix.messenger.BuildConfig
import at.norratix.messenger.PollingService
import at.norratix.messenger.api.ApiClient
import at.norratix.messenger.api.DeleteRequest
import at.norratix.messenger.crypto.CryptoManager
import at.norratix.messenger.data.SecurityStore
import at.norratix.messenger.data.SessionStore
import at.norratix.messenger.databinding.ActivityConversationsBinding
import at.norratix.messenger.model.Conversation
import at.norratix.messenger.ui.adapter.ConversationAdapter
import kotlinx.coroutines.launch

class ConversationsActivity : AppCompatActivity() {

    private lateinit var binding: ActivityConversationsBinding
    /**
     * The first callback handles a tap and opens ChatActivity, passing the partner under the
     * "user_id" and "username" extras, the same keys searchUsers uses. The second callback opens
     * the delete dialog. The adapter is built before onCreate, but the lambdas only run on later
     * taps.
     */
    private val adapter = ConversationAdapter({ conv ->
        val intent = Intent(this, ChatActivity::class.java)
        intent.putExtra("user_id", conv.userId)
        intent.putExtra("username", conv.username)
        startActivity(intent)
    }) { conv ->
        showDeleteChatDialog(conv)
    }

    /**
     * It is registered as a field initializer, so it exists before the activity starts, which the
     * Activity Result API requires. The callback is empty, so the user's answer is not acted on
     * here.
     */
    private val notificationPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    /**
     * It starts false, so the first onResume after onCreate loads the list without locking.
     */
    private var appWasInBackground = false

    /**
     * Set while the lock screen opened in onResume shows, so a stop beneath it does not lock again.
     */
    private var lockShown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityConversationsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        title = "Messenger"
        supportActionBar?.subtitle = SessionStore.username

        binding.rvConversations.layoutManager = LinearLayoutManager(this)
        binding.rvConversations.adapter = adapter

        // loadConversations clears the refresh spinner in its finally block, so the spinner stops
        // whether the request succeeds, fails or throws.
        binding.swipeRefresh.setOnRefreshListener { loadConversations() }
        binding.fabNewChat.setOnClickListener { showSearchDialog() }

        // Android 13+: Notification-Permission anfragen
        requestNotificationPermission()

        // Polling-Service starten
        startService(Intent(this, PollingService::class.java))

        // Runs once per creation of the activity, not on each resume.
        checkVersion()
    }

    private fun checkVersion() {
        lifecycleScope.launch {
            try {
                val response = ApiClient.api.getVersion()
                if (response.isSuccessful) {
                    val latest = response.body()?.version
                    // Any answer other than exactly this app's version shows the dialog, including
                    // an older version. A missing body or version shows nothing, and so does a
                    // failed request.
                    if (latest != null && latest != BuildConfig.VERSION_NAME) {
                        showUpdateDialog()
                    }
                }
            } catch (e: Exception) {
                // Fehler ignorieren
            }
        }
    }

    private fun showUpdateDialog() {
        AlertDialog.Builder(this)
            .setTitle("Update verfügbar")
            .setMessage("Version ${BuildConfig.VERSION_NAME} ist veraltet. Bitte aktualisiere die App.")
            .setPositiveButton("Herunterladen") { _, _ ->
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://messenger.example/")))
            }
            .setNegativeButton("Später", null)
            .show()
    }

    override fun onStop() {
        super.onStop()
        // While LockActivity covers this screen its stop leaves the flag alone, so returning from
        // the lock screen goes to the reload branch.
        if (!lockShown) appWasInBackground = true
    }

    /**
     * onStop also runs when another screen of this app covers this one, so returning from
     * ChatActivity also sets the flag. The flag is cleared on both branches, and a stop while the
     * lock screen shows does not set it, so the lock screen opens at most once per return. On the
     * lock branch the list is not reloaded; that happens on the next resume after LockActivity.
     */
    override fun onResume() {
        super.onResume()
        if (appWasInBackground && SecurityStore.isLockEnabled) {
            appWasInBackground = false
            lockShown = true
            startActivity(Intent(this, LockActivity::class.java))
        } else {
            appWasInBackground = false
            lockShown = false
            // Whenever the list is shown, the polling service's active partner is set to -1. The
            // ?. skips this when no service instance exists.
            PollingService.instance?.activePartnerId = -1
            loadConversations()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Ids 1, 2 and 3 must match the branches in onOptionsItemSelected. All items share order
        // 0, so they appear in the order they are added.
        menu.add(0, 1, 0, "Schluessel aktualisieren")
        menu.add(0, 2, 0, "Abmelden")
        menu.add(0, 3, 0, "Einstellungen")
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            1 -> {
                // Schlüssel neu hochladen
                updateKey()
            }
            2 -> {
                // The session is cleared before LoginActivity starts. finishAffinity then closes
                // this activity and those below it in the task, so Back from login cannot return
                // to this list.
                SessionStore.logout()
                startActivity(Intent(this, LoginActivity::class.java))
                finishAffinity()
            }
            3 -> {
                startActivity(Intent(this, SettingsActivity::class.java))
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    private fun updateKey() {
        lifecycleScope.launch {
            try {
                // The key is uploaded as Base64 under "public_key". The call's response is not
                // read, so the success toast follows any call that does not throw, whatever its
                // status.
                val pubKey = CryptoManager.getPublicKeyBase64()
                ApiClient.api.updatePublicKey(mapOf("public_key" to pubKey))
                Toast.makeText(this@ConversationsActivity, "Schluessel erfolgreich aktualisiert", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Toast.makeText(this@ConversationsActivity, "Fehler: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older
        // versions skip the request. The prompt is launched only while the permission is not
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
            ) {
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    private fun loadConversations() {
        lifecycleScope.launch {
            try {
                val response = ApiClient.api.getConversations()
                if (response.isSuccessful) {
                    // A successful response without a body or list submits an empty list, which
                    // clears the screen. An unsuccessful status keeps the current list and shows
                    // no message.
                    adapter.submitList(response.body()?.conversations ?: emptyList())
                }
            } catch (e: Exception) {
                Toast.makeText(this@ConversationsActivity, "Fehler: ${e.message}", Toast.LENGTH_SHORT).show()
            } finally {
                // The finally block also runs when the coroutine is cancelled along with the
                // activity.
                binding.swipeRefresh.isRefreshing = false
            }
        }
    }

    private fun showSearchDialog() {
        val editText = EditText(this).apply {
            hint = "Benutzername suchen..."
            // These padding values are raw pixels, not dp.
            setPadding(48, 32, 48, 32)
        }
        AlertDialog.Builder(this)
            .setTitle("Neuer Chat")
            .setView(editText)
            .setPositiveButton("Suchen") { _, _ ->
                val query = editText.text.toString().trim()
                if (query.length >= 2) searchUsers(query)
                else Toast.makeText(this, "Mindestens 2 Zeichen eingeben", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("Abbrechen", null)
            .show()
    }

    private fun searchUsers(query: String) {
        lifecycleScope.launch {
            try {
                val response = ApiClient.api.searchUsers(query)
                if (response.isSuccessful) {
                    val users = response.body()?.users ?: emptyList()
                    if (users.isEmpty()) {
                        Toast.makeText(this@ConversationsActivity, "Keine Benutzer gefunden", Toast.LENGTH_SHORT).show()
                        // This ends only this coroutine; the catch and the rest of the activity
                        // are unaffected.
                        return@launch
                    }
                    val names = users.map { it.username }.toTypedArray()
                    AlertDialog.Builder(this@ConversationsActivity)
                        .setTitle("Benutzer waehlen")
                        .setItems(names) { _, which ->
                            val user = users[which]
                            val intent = Intent(this@ConversationsActivity, ChatActivity::class.java)
                            intent.putExtra("user_id", user.userId)
                            intent.putExtra("username", user.username)
                            startActivity(intent)
                        }
                        .show()
                }
            } catch (e: Exception) {
                Toast.makeText(this@ConversationsActivity, "Suchfehler: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun showDeleteChatDialog(conversation: Conversation) {
        AlertDialog.Builder(this)
            .setTitle("Chat mit ${conversation.username} löschen")
            .setMessage("Auch beim Gegenüber löschen?")
            .setPositiveButton("Für beide") { _, _ ->
                deleteConversation(conversation.userId, true)
            }
            .setNeutralButton("Nur für mich") { _, _ ->
                deleteConversation(conversation.userId, false)
            }
            .setNegativeButton("Abbrechen", null)
            .show()
    }

    private fun deleteConversation(partnerId: Int, deleteForBoth: Boolean) {
        lifecycleScope.launch {
            try {
                // The request carries an empty list, the both-sides flag and the partner id. Its
                // response is not read, so the reload below runs after any call that does not
                // throw. An exception skips the reload and shows a toast instead.
                ApiClient.api.deleteMessages(
                    DeleteRequest(
                        emptyList(),
                        deleteForBoth,
                        partnerId
                    )
                )
                loadConversations()
            } catch (e: Exception) {
                Toast.makeText(this@ConversationsActivity, "Fehler: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

}
