/*
 * A chat screen with one partner that loads the message history and, while visible, polls every 3
 * seconds for newer messages. It sends text, JPEG images and voice recordings, each encrypted for
 * every key in recipientKeys. Each send path reads that list, encrypts through CryptoManager,
 * posts a SendRequest, and on success calls loadNewMessages. That call fetches messages past
 * lastMessageId, decrypts them in place and appends them to the adapter. Received messages are
 * decrypted; for messages this user sent, text comes from sentCache or a placeholder. onResume
 * starts polling and publishes the open partner to PollingService, onPause clears that value, and
 * onStop stops polling, discards any recording and arms the lock check for the next resume.
 */
package at.norratix.messenger.ui

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.MediaRecorder
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import at.norratix.messenger.PollingService
import at.norratix.messenger.R
import at.norratix.messenger.api.ApiClient
import at.norratix.messenger.api.DeleteRequest
import at.norratix.messenger.api.EncryptedKeyDto
import at.norratix.messenger.api.SendRequest
import at.norratix.messenger.call.CallActivity
import at.norratix.messenger.call.CallManager
import at.norratix.messenger.crypto.CryptoManager
import at.norratix.messenger.crypto.EncryptedMessage
import at.norratix.messenger.crypto.RecipientKey
import at.norratix.messenger.data.SecurityStore
import at.norratix.messenger.data.SessionStore
import at.norratix.messenger.databinding.ActivityChatBinding
import at.norratix.messenger.model.Message
import at.norratix.messenger.ui.adapter.MessageAdapter
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.launch

class ChatActivity : AppCompatActivity() {

    companion object {
        /**
         * Ids for the options menu items, added in onCreateOptionsMenu and matched in
         * onOptionsItemSelected; they only need to differ from each other.
         */
        private const val MENU_DELETE = 1
        private const val MENU_COPY = 2
        private const val MENU_CALL = 3
    }

    private lateinit var binding: ActivityChatBinding
    private lateinit var adapter: MessageAdapter

    /**
     * Comes from the "user_id" intent extra and is 0 when the extra is missing.
     */
    private var partnerUserId = 0
    private var partnerUsername = ""
    /**
     * Id of the newest message shown, sent to getMessages as the lower bound so polling fetches
     * only later messages; set by both loadMessages and loadNewMessages.
     */
    private var lastMessageId = 0
    private var inSelectionMode = false
    /**
     * Set in onStop and read and cleared in onResume, so the lock screen opens only on a resume
     * that follows a stop, not on the first resume after onCreate.
     */
    private var appWasInBackground = false

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Each run reposts itself after 3000 ms on the main looper, so the loop continues until onStop
     * removes it. Each run launches its own coroutine, so a slow request can overlap the next one
     * with the same lastMessageId; the id filter in loadNewMessages drops the duplicates.
     */
    private val pollRunnable = object : Runnable {
        override fun run() {
            loadNewMessages()
            handler.postDelayed(this, 3000)
        }
    }

    /**
     * Empty until fetchRecipientKeys completes; every send path refuses to send and starts a new
     * fetch while it is empty.
     */
    private var recipientKeys: List<RecipientKey> = emptyList()
    // Content of messages sent from this device, keyed by message id
    private val sentCache = mutableMapOf<Int, String>()
    /**
     * Recorder state shared by startRecording, stopRecordingAndSend and stopRecordingAndDiscard;
     * isRecording is true only between a successful start and one of the two stops.
     */
    private var mediaRecorder: MediaRecorder? = null
    private var audioFile: File? = null
    private var isRecording = false

    // null = no self-destruct limit
    private var destructSeconds: Int? = null

    /**
     * Label and seconds pairs, where the dialog index maps directly to an entry. The null entry
     * comes first so that indexOfFirst finds it when no limit is set.
     */
    private val destructOptions = listOf(
        "∞ Kein Limit" to null,
        "30 Sekunden"  to 30,
        "1 Minute"     to 60,
        "5 Minuten"    to 300,
        "1 Stunde"     to 3600,
        "1 Tag"        to 86400,
    )

    /**
     * GetContent yields a null uri when the picker is cancelled, in which case nothing is sent.
     */
    private val pickImageLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { sendImage(it) }
    }

    /**
     * Each of the three permission launchers resumes the action that asked for the permission when
     * it is granted, and only shows a toast when it is refused.
     */
    private val callPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startCall()
        else Toast.makeText(this, "Mikrofon-Berechtigung erforderlich", Toast.LENGTH_SHORT).show()
    }

    private val audioPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startRecording()
        else Toast.makeText(this, "Mikrofon-Berechtigung erforderlich", Toast.LENGTH_SHORT).show()
    }

    private val imagePermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) pickImageLauncher.launch("image/*")
        else Toast.makeText(this, "Galerie-Berechtigung erforderlich", Toast.LENGTH_SHORT).show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityChatBinding.inflate(layoutInflater)
        setContentView(binding.root)

        partnerUserId = intent.getIntExtra("user_id", 0)
        partnerUsername = intent.getStringExtra("username") ?: ""
        title = partnerUsername
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        adapter = MessageAdapter(SessionStore.userId)
        val lm = LinearLayoutManager(this)
        // Fills the list from the bottom, so a short chat sits directly above the input bar.
        lm.stackFromEnd = true
        binding.rvMessages.layoutManager = lm
        binding.rvMessages.adapter = adapter

        // Selection changes made in the adapter drive the swap between the input bar and the
        // selection bar, and the options menu rebuild.
        adapter.onSelectionChanged = { count -> onSelectionChanged(count) }

        binding.btnCancelSelection.setOnClickListener { exitSelectionMode() }
        binding.btnSend.setOnClickListener { sendMessage() }
        binding.btnAttachImage.setOnClickListener { requestImageAndSend() }
        binding.btnRecordAudio.setOnClickListener { toggleRecording() }
        binding.btnDestruct.setOnClickListener { showDestructPicker() }

        // Both calls launch coroutines and return at once, so their completion order is not fixed;
        // a send attempted before the keys arrive is refused with a toast.
        fetchRecipientKeys()
        loadMessages()
    }

    override fun onResume() {
        super.onResume()
        if (appWasInBackground && SecurityStore.isLockEnabled) {
            appWasInBackground = false
            // CLEAR_TASK together with NEW_TASK removes this activity and the rest of its task, so
            // going back from LockActivity cannot return to the chat.
            val intent = Intent(this, LockActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            }
            startActivity(intent)
        } else {
            appWasInBackground = false
            // The partner id stays set while the screen is in the foreground and is reset to -1 in
            // onPause.
            PollingService.instance?.activePartnerId = partnerUserId
            // Keep a single poll loop when resuming without a preceding stop
            handler.removeCallbacks(pollRunnable)
            handler.post(pollRunnable)
        }
    }

    override fun onStop() {
        super.onStop()
        handler.removeCallbacks(pollRunnable)
        // Stops a running recording without sending it, and deletes its file.
        stopRecordingAndDiscard()
        appWasInBackground = true
    }

    override fun onPause() {
        super.onPause()
        PollingService.instance?.activePartnerId = -1
    }

    override fun onSupportNavigateUp(): Boolean { finish(); return true }

    /**
     * The menu is rebuilt on each invalidateOptionsMenu. In selection mode, Copy appears only if
     * at least one selected message has decrypted text, so a selection of only images or audio
     * offers just Delete.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (inSelectionMode) {
            val selectedMessages = adapter.currentList.filter { it.id in adapter.selectedIds }
            val hasText = selectedMessages.any { !it.decryptedText.isNullOrEmpty() }
            if (hasText) {
                menu.add(0, MENU_COPY, 0, "Kopieren")
                    .setIcon(R.drawable.ic_copy)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            }
            menu.add(0, MENU_DELETE, 1, "Löschen")
                .setIcon(R.drawable.ic_delete)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        } else {
            menu.add(0, MENU_CALL, 0, "Anrufen")
                .setIcon(android.R.drawable.ic_menu_call)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            MENU_DELETE -> { showDeleteDialog(); true }
            MENU_COPY   -> { copySelectedToClipboard(); true }
            MENU_CALL   -> { requestCallAndStart(); true }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun requestCallAndStart() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
            startCall()
        else
            callPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }

    private fun startCall() {
        // A call to one's own user id is refused before CallManager is touched.
        if (partnerUserId == SessionStore.userId) {
            Toast.makeText(this, "Selbstanrufe nicht möglich", Toast.LENGTH_SHORT).show()
            return
        }
        // The connection is ensured first, then the call is started, then the call screen is
        // opened.
        CallManager.ensureConnected()
        CallManager.startCall(partnerUserId, partnerUsername)
        startActivity(Intent(this, CallActivity::class.java))
    }

    private fun copySelectedToClipboard() {
        // Selected messages with text are ordered by id, not by selection order. For example,
        // texts "b" on id 12 and "a" on id 9 are copied as "a", a blank line, then "b".
        val texts = adapter.currentList
            .filter { it.id in adapter.selectedIds && !it.decryptedText.isNullOrEmpty() }
            .sortedBy { it.id }
            .map { it.decryptedText!! }
        if (texts.isEmpty()) {
            Toast.makeText(this, "Keine Textnachricht ausgewaehlt", Toast.LENGTH_SHORT).show()
            return
        }
        val combined = texts.joinToString("\n\n")
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("Messenger", combined))
        Toast.makeText(this, "Kopiert", Toast.LENGTH_SHORT).show()
        exitSelectionMode()
    }

    private fun showDestructPicker() {
        val labels = destructOptions.map { it.first }.toTypedArray()
        // indexOfFirst returns -1 for a value not in the list, and coerceAtLeast(0) then
        // preselects the no-limit entry.
        val selectedIndex = destructOptions.indexOfFirst { it.second == destructSeconds }.coerceAtLeast(0)
        AlertDialog.Builder(this)
            .setTitle("Vernichtungszeit")
            .setSingleChoiceItems(labels, selectedIndex) { dialog, which ->
                destructSeconds = destructOptions[which].second
                // A short label with its unit, so that 1 minute, 1 hour and 1 day differ.
                binding.btnDestruct.text = when (val s = destructSeconds) {
                    null -> "∞"
                    in 0 until 60 -> "${s}s"
                    in 60 until 3600 -> "${s / 60}m"
                    in 3600 until 86400 -> "${s / 3600}h"
                    else -> "${s / 86400}d"
                }
                dialog.dismiss()
            }
            .show()
    }

    private fun requestImageAndSend() {
        // Android 13 (TIRAMISU) and later use the READ_MEDIA_IMAGES permission; older versions use
        // READ_EXTERNAL_STORAGE.
        val perm = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
            Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE
        if (ContextCompat.checkSelfPermission(this, perm) == PackageManager.PERMISSION_GRANTED)
            pickImageLauncher.launch("image/*")
        else
            imagePermissionLauncher.launch(perm)
    }

    private fun sendImage(uri: Uri) {
        // The key list is read before the coroutine starts, so encryption uses the keys present at
        // the time of the tap.
        val keys = recipientKeys
        if (keys.isEmpty()) { Toast.makeText(this, "Public Key nicht verfuegbar", Toast.LENGTH_SHORT).show(); fetchRecipientKeys(); return }
        // The button stays disabled until the finally block, which prevents a second send of the
        // same image while the first is in flight.
        binding.btnAttachImage.isEnabled = false
        lifecycleScope.launch {
            try {
                val bytes = compressImage(uri)
                val encrypted = CryptoManager.encryptBytesMulti(bytes, keys)
                val response = ApiClient.api.sendMessage(SendRequest(
                    receiverId = partnerUserId,
                    encryptedKeys = encrypted.encryptedKeys.map { EncryptedKeyDto(it.fingerprint, it.encryptedKey) },
                    encryptedMessage = encrypted.encryptedMessage,
                    iv = encrypted.iv, tag = encrypted.tag,
                    messageType = "image",
                    destructSeconds = destructSeconds
                ))
                // sentCache records "image" under the message id returned by the server; the poll
                // that follows then picks up the new message.
                if (response.isSuccessful) { response.body()?.let { sentCache[it.messageId] = "image" }; loadNewMessages() }
                else Toast.makeText(this@ChatActivity, "Senden fehlgeschlagen", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Toast.makeText(this@ChatActivity, "Fehler: ${e.message}", Toast.LENGTH_SHORT).show()
            } finally { binding.btnAttachImage.isEnabled = true }
        }
    }

    /**
     * Scales the longer side down to 800 px while keeping the aspect ratio, then encodes the
     * result as JPEG at quality 75. For example, 4000x3000 gives a ratio of 0.2 and 800x600, and
     * 600x900 gives a ratio of 800/900 and 533x800. Images within 800 px on both sides keep their
     * size.
     */
    private fun compressImage(uri: Uri): ByteArray {
        val stream = contentResolver.openInputStream(uri)!!
        val bitmap = android.graphics.BitmapFactory.decodeStream(stream)
        stream.close()
        val maxPx = 800
        val w = bitmap.width; val h = bitmap.height
        val scaled = if (w > maxPx || h > maxPx) {
            val ratio = maxPx.toFloat() / maxOf(w, h)
            Bitmap.createScaledBitmap(bitmap, (w * ratio).toInt(), (h * ratio).toInt(), true)
        } else bitmap
        val out = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, 75, out)
        return out.toByteArray()
    }

    private fun toggleRecording() {
        // A tap while recording stops and sends; otherwise the tap starts a recording once the
        // microphone permission is granted.
        if (isRecording) stopRecordingAndSend()
        else if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
            startRecording()
        else
            audioPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }

    private fun startRecording() {
        if (recipientKeys.isEmpty()) { Toast.makeText(this, "Public Key nicht verfuegbar", Toast.LENGTH_SHORT).show(); fetchRecipientKeys(); return }
        // Each recording gets a new temporary .m4a file in cacheDir, deleted after sending or
        // discarding.
        audioFile = File.createTempFile("voice_", ".m4a", cacheDir)
        // The constructor that takes a Context is used from Android 12 (API S) on, and the
        // deprecated no-argument constructor below that.
        val recorder = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S)
            MediaRecorder(this) else @Suppress("DEPRECATION") MediaRecorder()
        try {
            // MediaRecorder needs the source before the output format, the format before the
            // encoder, and prepare before start. The result is AAC in MPEG-4 at 16000 Hz and 32000
            // bps.
            recorder.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioSamplingRate(16000)
                setAudioEncodingBitRate(32000)
                setOutputFile(audioFile!!.absolutePath)
                prepare(); start()
            }
        } catch (e: Exception) {
            // E.g. the microphone is busy: the recorder is released and its empty file deleted.
            recorder.release(); audioFile?.delete(); audioFile = null
            Toast.makeText(this, "Fehler: ${e.message}", Toast.LENGTH_SHORT).show()
            return
        }
        // The recorder is stored only after start succeeded, so both stop paths see either no
        // recorder or a running one.
        mediaRecorder = recorder
        isRecording = true
        binding.btnRecordAudio.alpha = 0.5f
        Toast.makeText(this, "Aufnahme läuft… erneut tippen zum Senden", Toast.LENGTH_SHORT).show()
    }

    private fun stopRecordingAndSend() {
        // The method needs both a file and keys; without either it returns before touching the
        // recorder.
        val file = audioFile ?: return
        val keys = recipientKeys
        if (keys.isEmpty()) return
        // stop() throws when no audio has come in yet, e.g. on a quick second tap; that file is
        // deleted and nothing is sent.
        val recorded = mediaRecorder?.run { runCatching { stop() }.also { release() }.isSuccess } == true
        mediaRecorder = null; isRecording = false
        binding.btnRecordAudio.alpha = 1f
        if (!recorded) { file.delete(); return }
        binding.btnRecordAudio.isEnabled = false
        lifecycleScope.launch {
            try {
                // The file is deleted right after reading, so only the encrypted bytes go on.
                val bytes = file.readBytes(); file.delete()
                val encrypted = CryptoManager.encryptBytesMulti(bytes, keys)
                val response = ApiClient.api.sendMessage(SendRequest(
                    receiverId = partnerUserId,
                    encryptedKeys = encrypted.encryptedKeys.map { EncryptedKeyDto(it.fingerprint, it.encryptedKey) },
                    encryptedMessage = encrypted.encryptedMessage,
                    iv = encrypted.iv, tag = encrypted.tag,
                    messageType = "audio",
                    destructSeconds = destructSeconds
                ))
                // sentCache records "audio" under the returned id, and the new message is then
                // polled in.
                if (response.isSuccessful) { response.body()?.let { sentCache[it.messageId] = "audio" }; loadNewMessages() }
                else Toast.makeText(this@ChatActivity, "Senden fehlgeschlagen", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Toast.makeText(this@ChatActivity, "Fehler: ${e.message}", Toast.LENGTH_SHORT).show()
            } finally { binding.btnRecordAudio.isEnabled = true }
        }
    }

    private fun stopRecordingAndDiscard() {
        // stop may throw on a recording with no data yet, so it is wrapped in runCatching;
        // release, clearing the state and deleting the file still follow.
        if (isRecording) { mediaRecorder?.apply { runCatching { stop() }; release() }; mediaRecorder = null; isRecording = false; audioFile?.delete(); binding.btnRecordAudio.alpha = 1f }
    }

    private fun fetchRecipientKeys() {
        lifecycleScope.launch {
            try {
                // The partner's keys are fetched first, then the own user's keys, so that messages
                // are also encrypted for this user. In a chat with oneself both lists would be the
                // same, so the second fetch is skipped; distinctBy also drops any fingerprint that
                // appears twice.
                val partnerKeys = ApiClient.fetchKeysForUser(partnerUserId)
                val ownKeys = if (partnerUserId == SessionStore.userId) emptyList()
                              else ApiClient.fetchKeysForUser(SessionStore.userId)
                recipientKeys = (partnerKeys + ownKeys)
                    .map { RecipientKey(it.publicKey, it.fingerprint) }
                    .distinctBy { it.fingerprint }
            } catch (e: Exception) { }
        }
    }

    /**
     * Replaces the whole list with the full history minus "signal" messages. It runs on create and
     * after deleting, since loadNewMessages only appends and could not remove deleted messages.
     */
    private fun loadMessages() {
        lifecycleScope.launch {
            try {
                val response = ApiClient.api.getMessages(partnerUserId)
                if (response.isSuccessful) {
                    val messages = (response.body()?.messages ?: emptyList())
                        .filter { it.messageType != "signal" }
                    decryptMessages(messages)
                    adapter.submitList(messages)
                    if (messages.isNotEmpty()) {
                        // The polling bound becomes the id of the last message in the server's
                        // list, and the view scrolls to that message.
                        lastMessageId = messages.last().id
                        binding.rvMessages.scrollToPosition(messages.size - 1)
                    }
                }
            } catch (e: Exception) {
                Toast.makeText(this@ChatActivity, "Fehler: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun loadNewMessages() {
        lifecycleScope.launch {
            try {
                val response = ApiClient.api.getMessages(partnerUserId, lastMessageId)
                if (response.isSuccessful) {
                    val newMsgs = (response.body()?.messages ?: emptyList())
                        .filter { it.messageType != "signal" }
                    // Decryption runs before filtering, so a message already shown is decrypted
                    // again and then dropped.
                    if (newMsgs.isNotEmpty()) {
                        decryptMessages(newMsgs)
                        val current = adapter.currentList.toMutableList()
                        // Ids already in the adapter are skipped, which covers overlapping polls
                        // and a send followed by a poll that returns the same message.
                        val existingIds = current.map { it.id }.toHashSet()
                        val filtered = newMsgs.filter { it.id !in existingIds }
                        if (filtered.isNotEmpty()) {
                            current.addAll(filtered)
                            adapter.submitList(current)
                            // The bound moves only when something was appended.
                            lastMessageId = filtered.last().id
                            binding.rvMessages.scrollToPosition(current.size - 1)
                        }
                    }
                }
            } catch (e: Exception) { }
        }
    }

    /**
     * Sets decryptedText or decryptedBytes directly on the Message objects before they are
     * submitted to the adapter. Messages addressed to this user are decrypted: images and audio to
     * bytes, everything else to text. For messages this user sent, the text comes from sentCache,
     * or "[Gesendet]" when it is not cached, and sent images and audio are left without bytes. A
     * failure affects only its own message and shows the exception class with at most 60
     * characters of its message.
     */
    private fun decryptMessages(messages: List<Message>) {
        val myId = SessionStore.userId
        for (msg in messages) {
            try {
                if (msg.receiverId == myId) {
                    val encrypted = EncryptedMessage(msg.encryptedKey, msg.encryptedMessage, msg.iv, msg.tag)
                    if (msg.messageType == "image" || msg.messageType == "audio")
                        msg.decryptedBytes = CryptoManager.decryptToBytes(encrypted)
                    else
                        msg.decryptedText = CryptoManager.decrypt(encrypted)
                } else {
                    if (msg.messageType != "image" && msg.messageType != "audio")
                        msg.decryptedText = sentCache[msg.id] ?: "[Gesendet]"
                }
            } catch (e: Exception) {
                msg.decryptedText = "[Fehler: ${e.javaClass.simpleName}: ${e.message?.take(60)}]"
            }
        }
    }

    private fun onSelectionChanged(count: Int) {
        // A count above zero enters or updates selection mode, and zero leaves it, so deselecting
        // the last item restores the input bar.
        if (count > 0) {
            inSelectionMode = true
            binding.selectionBar.visibility = View.VISIBLE
            binding.inputBar.visibility = View.GONE
            binding.tvSelectionCount.text = "$count ausgewählt"
            invalidateOptionsMenu()
        } else exitSelectionMode()
    }

    private fun exitSelectionMode() {
        inSelectionMode = false
        adapter.clearSelection()
        binding.selectionBar.visibility = View.GONE
        binding.inputBar.visibility = View.VISIBLE
        invalidateOptionsMenu()
    }

    private fun showDeleteDialog() {
        // The ids are copied before the dialog opens, because deleteMessages calls
        // exitSelectionMode, which clears the adapter's selection.
        val ids = adapter.selectedIds.toList()
        if (ids.isEmpty()) return
        AlertDialog.Builder(this)
            .setTitle("${ids.size} Nachricht(en) löschen")
            .setMessage("Auch beim Gegenüber löschen?")
            .setPositiveButton("Für beide") { _, _ -> deleteMessages(ids, true) }
            .setNeutralButton("Nur für mich") { _, _ -> deleteMessages(ids, false) }
            .setNegativeButton("Abbrechen", null)
            .show()
    }

    private fun deleteMessages(ids: List<Int>, deleteForBoth: Boolean) {
        // Selection mode is left right away, before the server request; a failure only shows a
        // toast, and the messages stay selected-free.
        exitSelectionMode()
        lifecycleScope.launch {
            try {
                ApiClient.api.deleteMessages(DeleteRequest(ids, deleteForBoth))
                // A full reload follows, so messages removed on the server disappear from the
                // list.
                loadMessages()
            } catch (e: Exception) {
                Toast.makeText(this@ChatActivity, "Fehler: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun sendMessage() {
        // The text is trimmed, and blank input is ignored without a message.
        val text = binding.etMessage.text.toString().trim()
        if (text.isEmpty()) return
        val keys = recipientKeys
        if (keys.isEmpty()) { Toast.makeText(this, "Public Key des Empfaengers nicht verfuegbar", Toast.LENGTH_SHORT).show(); fetchRecipientKeys(); return }
        binding.btnSend.isEnabled = false
        lifecycleScope.launch {
            try {
                val encrypted = CryptoManager.encryptMulti(text, keys)
                val response = ApiClient.api.sendMessage(SendRequest(
                    receiverId = partnerUserId,
                    encryptedKeys = encrypted.encryptedKeys.map { EncryptedKeyDto(it.fingerprint, it.encryptedKey) },
                    encryptedMessage = encrypted.encryptedMessage,
                    iv = encrypted.iv, tag = encrypted.tag,
                    destructSeconds = destructSeconds
                ))
                if (response.isSuccessful) {
                    // Plain text is cached under the server's id so the next poll can show it. The
                    // cache lives in this activity instance only, so after the activity is
                    // recreated, own texts show "[Gesendet]".
                    response.body()?.let { sentCache[it.messageId] = text }
                    // The input is cleared only on success, so a failed message stays in the field
                    // for another try.
                    binding.etMessage.text?.clear()
                    loadNewMessages()
                } else Toast.makeText(this@ChatActivity, "Senden fehlgeschlagen", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Toast.makeText(this@ChatActivity, "Fehler: ${e.message}", Toast.LENGTH_SHORT).show()
            } finally { binding.btnSend.isEnabled = true }
        }
    }
}
