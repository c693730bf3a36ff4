/*
 * Tests the chat screen against the stub server with real encryption. It covers received and
 * polled messages, sending text, images and voice notes, recording failures, self-destructing
 * messages, selecting with copy and delete, and messages that cannot be decrypted. Each test
 * registers fresh users, may have the partner send through sendText, logs one side in, and opens
 * the chat with openChat, which waits until recipient keys are loaded. Checks read message rows
 * through the RecyclerView and its adapter. The partner's view is read through readTexts, or by
 * logging in as the partner and opening the chat from that side. Media comes from Robolectric
 * shadows, and the FailingMicrophone shadow makes recording fail.
 */
package at.norratix.messenger

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.media.MediaMetadataRetriever
import android.media.MediaRecorder
import android.net.Uri
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import at.norratix.messenger.api.ApiClient
import at.norratix.messenger.api.AuthResponse
import at.norratix.messenger.api.EncryptedKeyDto
import at.norratix.messenger.api.SendRequest
import at.norratix.messenger.crypto.CryptoManager
import at.norratix.messenger.crypto.RecipientKey
import at.norratix.messenger.ui.ChatActivity
import at.norratix.messenger.ui.adapter.MessageAdapter
import java.io.File
import java.io.IOException
import java.security.KeyPairGenerator
import java.time.Clock
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.util.DataSource

class ChatTest : AppTest() {

    private fun openChat(partner: AuthResponse): ChatActivity {
        val intent = Intent(app, ChatActivity::class.java)
            .putExtra("user_id", partner.userId).putExtra("username", partner.username)
        val activity = Robolectric.buildActivity(ChatActivity::class.java, intent).setup().get()
        // recipientKeys is private to ChatActivity, so it is read by reflection. Every test waits
        // until at least one key is loaded before it acts in the chat.
        val keys = ChatActivity::class.java.getDeclaredField("recipientKeys").apply { isAccessible = true }
        waitFor("recipient keys") { (keys.get(activity) as List<*>).isNotEmpty() }
        return activity
    }

    private fun Activity.messages() = findViewById<RecyclerView>(R.id.rvMessages)
    private fun Activity.adapter() = messages().adapter as MessageAdapter
    /**
     * Waits for an exact count, so both extra and missing messages end in a timeout.
     */
    private fun Activity.waitForMessages(n: Int) = waitFor("$n messages") { adapter().itemCount == n }
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun ChatActivity.send(text: String) {
        val input = findViewById<EditText>(R.id.etMessage)
        input.setText(text)
        findViewById<View>(R.id.btnSend).performClick()
        // The helper treats the cleared input as the end of sending.
        waitFor("sent") { input.text!!.isEmpty() }
    }

    @Test
    fun incomingMessagesAreDecryptedAndNewOnesPolled() {
        val me = newUser()
        val anna = newUser()
        sendText(anna, me, "Hallo")
        login(me)
        val chat = openChat(anna)
        chat.waitForMessages(1)
        val row = item(chat.messages(), 0)
        assertEquals("Hallo", row.text(R.id.tvMessage))
        // Incoming rows sit at the start side; outgoing rows sit at the end, as checked in the
        // next test.
        assertEquals(Gravity.START, (row.findViewById<CardView>(R.id.cardMessage).layoutParams as FrameLayout.LayoutParams).gravity)

        sendText(anna, me, "Noch da?")
        // Moving the looper clock three seconds ahead lets the chat's delayed polling run and
        // fetch the second message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        chat.waitForMessages(2)
        // The newer message is at index 1, so the list runs oldest first.
        assertEquals("Noch da?", chat.adapter().currentList[1].decryptedText)
    }

    @Test
    fun sentTextIsReadByThePartnerAndBlankTextIsNotSent() {
        val me = newUser()
        val anna = newUser()
        login(me)
        val chat = openChat(anna)
        chat.findViewById<EditText>(R.id.etMessage).setText("   ")
        // Input of only spaces must send nothing, which the single message counted below confirms.
        chat.findViewById<View>(R.id.btnSend).performClick()
        chat.send("Grüß dich")
        chat.waitForMessages(1)
        val row = item(chat.messages(), 0)
        assertEquals("Grüß dich", row.text(R.id.tvMessage))
        assertEquals(Gravity.END, (row.findViewById<CardView>(R.id.cardMessage).layoutParams as FrameLayout.LayoutParams).gravity)
        // Both users were registered with this device's key, so the partner's read decrypts with
        // it too.
        assertEquals(listOf("Grüß dich"), readTexts(anna, me))
    }

    @Test
    fun sentImageIsScaledAndShownToThePartner() {
        val me = newUser()
        val anna = newUser()
        login(me)
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        val photo = File(app.cacheDir, "foto.jpg")
        photo.outputStream().use {
            // A 1600 by 1200 JPEG in the cache dir is what the picker returns below.
            Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
                .compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        val chat = openChat(anna)
        chat.findViewById<View>(R.id.btnAttachImage).performClick()
        val picker = shadowOf(chat).nextStartedActivityForResult
        // The picker result goes straight to the activity, with the file's URI as its data.
        shadowOf(chat).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        chat.waitForMessages(1)
        // The sender's row shows only a label for an image.
        assertEquals("[Bild]", item(chat.messages(), 0).text(R.id.tvMessage))

        login(anna)
        val seen = openChat(me)
        seen.waitForMessages(1)
        val image = item(seen.messages(), 0).findViewById<ImageView>(R.id.ivMessage)
        assertEquals(View.VISIBLE, image.visibility)
        // The bitmap shown to the partner is 800 wide, half the 1600 width of the photo sent.
        assertEquals(800, (image.drawable as BitmapDrawable).bitmap.width)
    }

    @Test
    fun voiceMessageIsSentAndThePartnerPlaysIt() {
        val me = newUser()
        val anna = newUser()
        login(me)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val chat = openChat(anna)
        val record = chat.findViewById<View>(R.id.btnRecordAudio)
        record.performClick()
        // 3000 bytes, each the low byte of its index, so any reordering or truncation on the way
        // fails the comparison at the end.
        val recorded = ByteArray(3000) { it.toByte() }
        // What the microphone recorded into the app's file.
        app.cacheDir.listFiles()!!.single { it.name.startsWith("voice_") }.writeBytes(recorded)
        // The second click stops recording and sends the file.
        record.performClick()
        chat.waitForMessages(1)
        assertEquals("[Sprachnachricht]", item(chat.messages(), 0).text(R.id.tvMessage))

        // The received audio is read from a cache file named after the message id. Duration and
        // player info are registered for that path because the shadows play no real media.
        val path = File(app.cacheDir, "audio_${chat.adapter().currentList[0].id}.m4a").absolutePath
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "65000")
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(65000, 0))
        login(anna)
        val heard = openChat(me)
        heard.waitForMessages(1)
        val row = item(heard.messages(), 0)
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.llAudio).visibility)
        // 65000 ms is 65 seconds, shown as minutes and two-digit seconds: 1:05.
        assertEquals("1:05", row.text(R.id.tvAudioDuration))
        row.findViewById<Button>(R.id.btnPlayAudio).performClick()
        // The file holds exactly the recorded bytes after encryption, upload, download and
        // decryption.
        assertArrayEquals(recorded, File(path).readBytes())
    }

    /** A microphone that another app may hold, so prepare fails; stop comes before any audio. */
    @Implements(MediaRecorder::class)
    class FailingMicrophone : ShadowMediaRecorder() {
        /**
         * Static, so a test can switch the failure between clicks while Robolectric creates the
         * shadow instances.
         */
        companion object { var busy = true }

        @Implementation
        override fun prepare() { if (busy) throw IOException("Mikrofon belegt") }

        @Implementation
        override fun stop() { throw RuntimeException("stop failed") }
    }

    @Test
    @Config(shadows = [FailingMicrophone::class])
    fun aFailingRecordingShowsAnErrorOrIsDroppedAndLeavesNoFile() {
        login(newUser())
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val chat = openChat(newUser())
        val record = chat.findViewById<View>(R.id.btnRecordAudio)
        FailingMicrophone.busy = true
        record.performClick()
        // The toast shows the IOException message after the prefix, and no voice file is left
        // behind.
        assertEquals("Fehler: Mikrofon belegt", toast())
        assertTrue(app.cacheDir.listFiles()!!.none { it.name.startsWith("voice_") })

        FailingMicrophone.busy = false
        record.performClick()
        // Prepare now succeeds, but stop throws on the second click. The recording is dropped, the
        // button stays enabled, and the file is removed.
        record.performClick()
        assertTrue(record.isEnabled)
        assertTrue(app.cacheDir.listFiles()!!.none { it.name.startsWith("voice_") })
    }

    @Test
    fun selfDestructMessageIsGoneAfterItsTime() {
        val me = newUser()
        val anna = newUser()
        login(me)
        val chat = openChat(anna)
        chat.findViewById<View>(R.id.btnDestruct).performClick()
        // Picks the entry at position 1 of the timer dialog, which the button then labels "30s".
        dialog().listView.performItemClick(null, 1, 1)
        assertEquals("30s", chat.findViewById<Button>(R.id.btnDestruct).text.toString())
        chat.send("Geheim")
        assertEquals(listOf("Geheim"), readTexts(anna, me))

        // Moving the server clock 31 seconds ahead, one past the 30-second timer, must make the
        // message disappear for the reader.
        server.clock = Clock.offset(Clock.systemUTC(), Duration.ofSeconds(31))
        assertEquals(emptyList<String>(), readTexts(anna, me))
    }

    @Test
    fun selectedMessagesAreCopiedAndDeletedForMe() {
        val me = newUser()
        val anna = newUser()
        sendText(anna, me, "eins")
        sendText(anna, me, "zwei")
        login(me)
        val chat = openChat(anna)
        chat.waitForMessages(2)
        // A long click starts selection, and a plain click then adds the second row.
        item(chat.messages(), 0).performLongClick()
        item(chat.messages(), 1).performClick()
        assertEquals(View.VISIBLE, chat.findViewById<View>(R.id.selectionBar).visibility)
        assertEquals(View.GONE, chat.findViewById<View>(R.id.inputBar).visibility)
        assertEquals("2 ausgewählt", chat.findViewById<TextView>(R.id.tvSelectionCount).text.toString())

        // With both rows selected, the menu item with id 2 copies their texts joined by a blank
        // line and leaves selection mode.
        shadowOf(chat).clickMenuItem(2)
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        assertEquals("eins\n\nzwei", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals(View.GONE, chat.findViewById<View>(R.id.selectionBar).visibility)

        item(chat.messages(), 0).performLongClick()
        shadowOf(chat).clickMenuItem(1)
        // Menu item 1 opens the delete dialog. Its neutral button removes the row only here, so
        // the server still gives the partner both messages.
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        chat.waitForMessages(1)
        assertEquals("zwei", chat.adapter().currentList[0].decryptedText)
        assertEquals(listOf("eins", "zwei"), readTexts(anna, me))
    }

    @Test
    fun aMessageThatCannotBeDecryptedShowsAnError() {
        val me = newUser()
        val anna = newUser()
        // Encrypted only for a key of another device, so nothing here can open it.
        val foreign = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        // The encoded public key in Base64 without line breaks, which is the form RecipientKey and
        // computeFingerprint take here.
        val pem = android.util.Base64.encodeToString(foreign.public.encoded, android.util.Base64.NO_WRAP)
        asUser(anna) {
            val e = CryptoManager.encryptMulti("geheim", listOf(RecipientKey(pem, CryptoManager.computeFingerprint(pem))))
            ApiClient.api.sendMessage(SendRequest(me.userId, e.encryptedKeys.map { EncryptedKeyDto(it.fingerprint, it.encryptedKey) },
                e.encryptedMessage, e.iv, e.tag))
        }
        login(me)
        val chat = openChat(anna)
        chat.waitForMessages(1)
        // The row shows a bracketed error text in place of the message.
        assertTrue(item(chat.messages(), 0).text(R.id.tvMessage).startsWith("[Fehler: "))
    }
}
