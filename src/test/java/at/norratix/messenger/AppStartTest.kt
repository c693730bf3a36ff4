/*
 * Checks the process start: the Application class in use, the notification channel it creates with
 * the app's own sound, and that the launcher intent opens the login screen with its button
 * visible.
 */
package at.norratix.messenger

import android.app.NotificationManager
import android.view.View
import at.norratix.messenger.ui.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class AppStartTest : AppTest() {

    @Test
    fun appStartsAndLauncherShowsLogin() {
        assertTrue(app is App)
        val channel = app.getSystemService(NotificationManager::class.java).getNotificationChannel(NotificationHelper.CHANNEL_ID)
        // The channel sound is a resource URI that ends in the raw resource id, so comparing the
        // suffix checks for R.raw.note without building the whole URI.
        assertTrue(channel.sound.toString().endsWith("/${R.raw.note}"))

        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(LoginActivity::class.java.name, launch.component!!.className)
        val activity = Robolectric.buildActivity(LoginActivity::class.java, launch).setup().get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btnLogin).visibility)
    }
}
