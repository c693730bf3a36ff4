/*
 * These tests drive ConversationsActivity and PollingService under Robolectric against data that
 * AppTest's helpers put on the server: each test makes fresh users, sends messages between them,
 * logs one in and opens the screen. They then check list rows, dialogs, toasts, notifications and
 * the intents the screen starts. Loading, searching, deleting and polling finish after the
 * triggering call, so their results are awaited with waitFor instead of being asserted at once.
 * Private fields of SwipeRefreshLayout and PollingService are read by reflection to start a
 * refresh without a gesture and to see when the first poll is done.
 */
package at.norratix.messenger

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import at.norratix.messenger.api.ApiClient
import at.norratix.messenger.crypto.CryptoManager
import at.norratix.messenger.ui.ChatActivity
import at.norratix.messenger.ui.ConversationsActivity
import java.security.KeyStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class ConversationsTest : AppTest() {

    /**
     * setup() runs create, start, resume and visible, so the RecyclerView is attached and laid out
     * before item() reads its rows.
     */
    private fun open() = Robolectric.buildActivity(ConversationsActivity::class.java).setup().get()

    private fun ConversationsActivity.list() = findViewById<RecyclerView>(R.id.rvConversations)

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * nextStartedActivity removes the intent it returns, so each call checks the next activity
     * that was started. A missing user_id extra reads as 0 and fails the check unless the user id
     * is itself 0.
     */
    private fun openedChatWith(user: at.norratix.messenger.api.AuthResponse) {
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, intent.component!!.className)
        assertEquals(user.userId, intent.getIntExtra("user_id", 0))
    }

    @Test
    fun listShowsPartnersRefreshesAndOpensTheChat() {
        val me = newUser()
        val anna = newUser("anna")
        sendText(anna, me, "Hallo")
        login(me)
        val activity = open()
        val row = item(activity.list(), 0)
        assertEquals(anna.username, row.text(R.id.tvUsername))
        // The avatar shows the name's first letter in upper case, so "anna" gives "A".
        assertEquals("A", row.text(R.id.tvAvatar))
        // The time shows as hours and minutes with two digits each, such as "09:05".
        assertTrue(row.text(R.id.tvTime).matches(Regex("\\d\\d:\\d\\d")))

        val bert = newUser("bert")
        sendText(me, bert, "Hi")
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        // The spinner is switched on by hand and the listener the activity registered is called
        // through the private field mListener, which stands in for a pull gesture. The wait then
        // needs isRefreshing to be false again, which shows that the activity stops the spinner
        // once loading ends. A rename of that field in the library makes getDeclaredField throw.
        swipe.isRefreshing = true
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitFor("refreshed list") { activity.list().adapter!!.itemCount == 2 && !swipe.isRefreshing }
        // The newest chat comes first: bert's chat was written to last, so it moves to row 0 ahead
        // of anna's.
        val newest = item(activity.list(), 0)
        assertEquals(bert.username, newest.text(R.id.tvUsername))
        // The user's own last message gets the "Du: " prefix and a fixed placeholder instead of
        // its plaintext.
        assertEquals("Du: Verschlüsselte Nachricht", newest.text(R.id.tvLastMessage))

        newest.performClick()
        openedChatWith(bert)
    }

    @Test
    fun searchNeedsTwoCharactersAndOpensThePickedUser() {
        val me = newUser()
        val zora = newUser("zora")
        login(me)
        val activity = open()
        fun search(query: String) {
            activity.findViewById<View>(R.id.fabNewChat).performClick()
            val dialog = dialog()
            // A depth-first walk of the dialog's views that returns the first EditText it finds,
            // or null when there is none.
            fun find(v: View): EditText? = v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
            find(dialog.window!!.decorView)!!.setText(query)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // " z " has three characters but only one without its spaces, so the length check must
        // count after trimming.
        search(" z ")
        waitFor("too short") { toast() == "Mindestens 2 Zeichen eingeben" }
        search("niemand-heisst-so")
        waitFor("no match") { toast() == "Keine Benutzer gefunden" }

        search(zora.username)
        // The results open as a new AlertDialog, and a count of 1 means only zora matched the full
        // username.
        waitFor("user list") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.listView?.adapter?.count == 1 }
        // Clicking position 0 of the result list with no view picks the first user, which is what
        // makes the chat open.
        dialog().listView.performItemClick(null, 0, 0)
        openedChatWith(zora)
    }

    @Test
    fun longPressDeletesAChatForBothOrOnlyForMe() {
        val me = newUser()
        val anna = newUser("anna")
        val bert = newUser("bert")
        sendText(anna, me, "a")
        sendText(bert, me, "b")
        login(me)
        val activity = open()
        waitFor("two chats") { activity.list().adapter!!.itemCount == 2 }

        // Row 0 is bert's chat because it was written last. The positive button deletes it for
        // both sides, so bert reads nothing from me afterwards.
        item(activity.list(), 0).performLongClick()
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("one chat") { activity.list().adapter!!.itemCount == 1 }
        assertEquals(emptyList<String>(), readTexts(bert, me))

        item(activity.list(), 0).performLongClick()
        // The neutral button deletes the chat only on this side, so anna can still read "a".
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        waitFor("no chat") { activity.list().adapter!!.itemCount == 0 }
        assertEquals(listOf("a"), readTexts(anna, me))
    }

    @Test
    fun renewKeyUploadsThisDevicesKey() {
        val me = newUser()
        login(me)
        // Deleting the alias makes generateKeyPairIfNeeded create a new pair. The device key then
        // differs from the one uploaded for newUser, and the server lists the old fingerprint
        // first and the new one second.
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry("messenger_rsa_key_v2")
        CryptoManager.generateKeyPairIfNeeded()
        // The menu item with id 1 is clicked, and the toast confirms that the upload finished.
        shadowOf(open()).clickMenuItem(1)
        waitFor("confirmation") { toast() == "Schluessel erfolgreich aktualisiert" }
        val keys = runBlocking { ApiClient.fetchKeysForUser(me.userId) }
        assertEquals(listOf(me.fingerprint, CryptoManager.getPublicKeyFingerprint()), keys.map { it.fingerprint })
    }

    @Test
    fun anotherVersionOnTheServerShowsTheUpdateDialog() {
        login(newUser())
        // The property makes the server report version 1.2.0. The finally block clears it even
        // when an assertion fails, so later tests see the normal version.
        System.setProperty("stub.version", "1.2.0")
        try {
            open()
            waitFor("update dialog") { ShadowDialog.getLatestDialog() != null }
            assertEquals("Update verfügbar", dialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        } finally {
            System.clearProperty("stub.version")
        }
    }

    @Test
    fun pollingNotifiesNewMessagesExceptFromTheOpenChat() {
        val me = newUser()
        val anna = newUser("anna")
        val bert = newUser("bert")
        sendText(anna, me, "1")
        sendText(bert, me, "1")
        login(me)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // startCommand(0, 1) passes flags 0 and start id 1, which starts polling as a real start
        // would.
        val service = Robolectric.buildService(PollingService::class.java).create().startCommand(0, 1).get()
        val seen = PollingService::class.java.getDeclaredField("lastSeenIds").apply { isAccessible = true }
        // Two entries in lastSeenIds mean the first poll has recorded the current last message of
        // both chats. Only messages sent after that count as new.
        waitFor("first poll") { (seen.get(service) as Map<*, *>).size == 2 }
        // Setting activePartnerId acts as if bert's chat were open on screen, so his new message
        // must not raise a notification.
        service.activePartnerId = bert.userId

        sendText(anna, me, "2")
        sendText(bert, me, "2")
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        waitFor("notification") { notifications.allNotifications.isNotEmpty() }
        // Notifications are keyed by the sender's user id and titled with the sender's name.
        assertEquals(anna.username, notifications.getNotification(anna.userId).extras.getString(Notification.EXTRA_TITLE))
        assertNull(notifications.getNotification(bert.userId))
        // onDestroy stops the service so that its polling does not run into later tests.
        service.onDestroy()
    }
}
