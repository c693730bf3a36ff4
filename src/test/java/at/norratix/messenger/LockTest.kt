/*
 * These tests follow the PIN lock across SettingsActivity, LockActivity, LoginActivity and
 * ConversationsActivity. A PIN is set by typing it twice on the keypad, is stored through
 * SecurityStore, and from then on a return to the app starts LockActivity until the right PIN is
 * typed. Results between activities are handed over by hand with receiveResult, and started
 * activities are read from the shadow application's queue. That queue is cleared before each step
 * that is checked, so only what that step starts is seen.
 */
package at.norratix.messenger

import android.app.Activity
import android.view.View
import android.widget.TextView
import at.norratix.messenger.data.SecurityStore
import at.norratix.messenger.ui.ConversationsActivity
import at.norratix.messenger.ui.LockActivity
import at.norratix.messenger.ui.LoginActivity
import at.norratix.messenger.ui.SettingsActivity
import com.google.android.material.switchmaterial.SwitchMaterial
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LockTest : AppTest() {

    private val digits = intArrayOf(R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9)

    /**
     * Each character is mapped to its button by it - '0', so '5' presses digits[5].
     */
    private fun Activity.enter(pin: String) = pin.forEach { findViewById<View>(digits[it - '0']).performClick() }

    /** The conversation list left and returned to; gives what it started on return. */
    private fun leaveAndReturn(): String? {
        val list = Robolectric.buildActivity(ConversationsActivity::class.java).setup()
        list.pause().stop()
        // Clearing here drops whatever setup and stop started, so the value returned reflects only
        // what the return started, and is null when nothing was started.
        shadowOf(app).clearNextStartedActivities()
        list.restart().start().resume()
        return shadowOf(app).nextStartedActivity?.component?.className
    }

    @Test
    fun pinSetInSettingsLocksOnReturnAndTheRightPinUnlocks() {
        login(newUser())
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // This is the version text the settings screen shows.
        assertEquals("Version 1.1.23", settings.findViewById<TextView>(R.id.tvVersion).text.toString())
        settings.findViewById<SwitchMaterial>(R.id.switchPin).performClick()
        // Turning the switch on starts LockActivity for a result, and request.intent carries the
        // set-PIN mode into the pad built from it.
        val request = shadowOf(settings).nextStartedActivityForResult
        val pad = Robolectric.buildActivity(LockActivity::class.java, request.intent).setup().get()
        pad.enter("123456")
        // After the first six digits the pad asks for the PIN again instead of finishing.
        assertEquals("PIN erneut eingeben", pad.findViewById<TextView>(R.id.tvLockSubtitle).text.toString())
        pad.enter("123456")
        assertTrue(pad.isFinishing)
        // Robolectric does not pass a finished activity's result back, so RESULT_OK is delivered
        // to settings by hand. Only after that is the lock on and the biometric switch enabled.
        shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertTrue(SecurityStore.isLockEnabled)
        val biometric = settings.findViewById<SwitchMaterial>(R.id.switchBiometric)
        assertTrue(biometric.isEnabled)
        biometric.performClick()

        assertEquals(LockActivity::class.java.name, leaveAndReturn())
        val lock = Robolectric.buildActivity(LockActivity::class.java).setup().get()
        // The biometric row is visible because biometrics were switched on above.
        assertEquals(View.VISIBLE, lock.findViewById<View>(R.id.llBiometric).visibility)
        lock.enter("000000")
        // A wrong PIN shows the error and keeps the lock open.
        assertEquals(View.VISIBLE, lock.findViewById<View>(R.id.tvPinError).visibility)
        assertFalse(lock.isFinishing)
        // Back does not close the lock, so it cannot be passed without the PIN.
        lock.onBackPressedDispatcher.onBackPressed()
        assertFalse(lock.isFinishing)
        lock.enter("123456")
        assertTrue(lock.isFinishing)
    }

    @Test
    fun leavingTheAppOnTheLockScreenDoesNotLockAgainAfterTheUnlock() {
        login(newUser())
        SecurityStore.setPin("123456")
        val list = Robolectric.buildActivity(ConversationsActivity::class.java).setup()
        list.pause().stop().restart().start().resume()
        assertEquals(LockActivity::class.java.name, shadowOf(app).nextStartedActivity?.component?.className)
        // The app is left and opened again while the lock shows; the unlock resumes the list.
        list.pause().stop().restart().start()
        // Starts queued so far are dropped, so the check below sees only what this resume starts.
        shadowOf(app).clearNextStartedActivities()
        list.resume()
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun launcherWithSessionAndPinOpensTheLockAndTheRightPinOpensTheList() {
        login(newUser())
        SecurityStore.setPin("123456")
        // The launcher intent is the one a device sends from the home screen. With a session and a
        // PIN, LoginActivity goes straight on to LockActivity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val login = Robolectric.buildActivity(LoginActivity::class.java, launch).setup().get()
        val next = shadowOf(login).nextStartedActivity
        assertEquals(LockActivity::class.java.name, next.component!!.className)
        val lock = Robolectric.buildActivity(LockActivity::class.java, next).setup().get()
        lock.enter("123456")
        // When unlocked from the launch, the lock starts the conversation list itself before it
        // finishes.
        assertEquals(ConversationsActivity::class.java.name, shadowOf(lock).nextStartedActivity?.component?.className)
        assertTrue(lock.isFinishing)
    }

    @Test
    fun pinEnteredDifferentlyTwiceIsNotSet() {
        val pad = Robolectric.buildActivity(LockActivity::class.java,
            android.content.Intent(app, LockActivity::class.java).putExtra(LockActivity.EXTRA_SET_PIN, true)).setup().get()
        pad.enter("111111")
        pad.enter("222222")
        // Two different entries show the error, and nothing is stored, so the lock stays off.
        assertEquals(View.VISIBLE, pad.findViewById<View>(R.id.tvPinError).visibility)
        assertFalse(pad.isFinishing)
        assertFalse(SecurityStore.isLockEnabled)
    }

    @Test
    fun pinOffInSettingsClearsTheLock() {
        login(newUser())
        SecurityStore.setPin("123456")
        SecurityStore.isBiometricEnabled = true
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // The PIN was on, so this click turns it off. Turning it off also clears biometrics and
        // disables their switch.
        settings.findViewById<SwitchMaterial>(R.id.switchPin).performClick()
        assertFalse(SecurityStore.isLockEnabled)
        assertFalse(SecurityStore.isBiometricEnabled)
        assertFalse(settings.findViewById<SwitchMaterial>(R.id.switchBiometric).isEnabled)
        // Nothing is started on return once the lock is cleared.
        assertNull(leaveAndReturn())
    }
}
