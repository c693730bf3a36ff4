/*
 * A six-digit PIN pad with two modes, chosen by an intent extra. Digits collect in entered, and
 * the sixth digit calls onPinComplete. In unlock mode it checks the PIN against SecurityStore. In
 * set mode it runs a two-step exchange kept in firstEntry. showStep redraws the titles and empties
 * the input for every step, and showError empties it after a miss, so each attempt starts with no
 * dots. Every unlock, by PIN or by biometric prompt, goes through unlock.
 */
package at.norratix.messenger.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import at.norratix.messenger.R
import at.norratix.messenger.data.SecurityStore

/**
 * The PIN pad. By default it unlocks the app; with EXTRA_SET_PIN it sets a new PIN, entered twice,
 * and returns RESULT_OK once it is saved.
 */
class LockActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_SET_PIN = "set_pin"
        /**
         * Must equal the number of dotIds; updateDots fills one dot per entered digit.
         */
        private const val PIN_LENGTH = 6
    }

    private val dotIds = intArrayOf(R.id.dot1, R.id.dot2, R.id.dot3, R.id.dot4, R.id.dot5, R.id.dot6)
    private val digitIds = intArrayOf(
        R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4,
        R.id.btn5, R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9
    )

    private val entered = StringBuilder()
    private var settingPin = false
    /** In set mode, the first entry while it waits for the repetition. */
    private var firstEntry: String? = null

    private lateinit var tvTitle: TextView
    private lateinit var tvSubtitle: TextView
    private lateinit var tvError: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lock)
        settingPin = intent.getBooleanExtra(EXTRA_SET_PIN, false)
        tvTitle = findViewById(R.id.tvLockTitle)
        tvSubtitle = findViewById(R.id.tvLockSubtitle)
        tvError = findViewById(R.id.tvPinError)

        // The index equals the digit, because digitIds lists btn0 to btn9 in order.
        digitIds.forEachIndexed { digit, id ->
            findViewById<View>(id).setOnClickListener { onDigit(digit) }
        }
        findViewById<View>(R.id.btnDel).setOnClickListener {
            if (entered.isNotEmpty()) entered.deleteCharAt(entered.length - 1)
            updateDots()
        }

        // isBiometricEnabled is already false without a PIN, so the biometric button only shows
        // when a lock exists.
        if (!settingPin && SecurityStore.isBiometricEnabled) {
            findViewById<View>(R.id.llBiometric).visibility = View.VISIBLE
            findViewById<View>(R.id.btnBiometric).setOnClickListener { showBiometricPrompt() }
        }

        // Back while locked leaves the app instead of passing the lock; while setting a PIN it cancels.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (settingPin) finish() else moveTaskToBack(true)
            }
        })
        showStep()
    }

    private fun showStep() {
        tvTitle.text = when {
            !settingPin -> "App gesperrt"
            firstEntry == null -> "Neue PIN festlegen"
            else -> "PIN bestätigen"
        }
        tvSubtitle.text = if (settingPin && firstEntry != null) "PIN erneut eingeben" else "$PIN_LENGTH-stellige PIN eingeben"
        entered.clear()
        updateDots()
    }

    private fun onDigit(digit: Int) {
        // After a correct PIN the six digits remain while the activity finishes, so any further
        // tap returns here.
        if (entered.length >= PIN_LENGTH) return
        // The first new digit hides an error left over from the attempt before.
        tvError.visibility = View.INVISIBLE
        entered.append(digit)
        updateDots()
        if (entered.length == PIN_LENGTH) onPinComplete(entered.toString())
    }

    private fun onPinComplete(pin: String) {
        if (!settingPin) {
            if (SecurityStore.checkPin(pin)) unlock() else showError("Falsche PIN")
            return
        }
        val first = firstEntry
        // Example: 123456 is stored as firstEntry and the pad clears. A second 123456 saves it. A
        // second 654321 instead goes back to the first step.
        if (first == null) {
            firstEntry = pin
            showStep()
        } else if (first == pin) {
            SecurityStore.setPin(pin)
            setResult(RESULT_OK)
            finish()
        } else {
            firstEntry = null
            // showStep runs before showError: showStep leaves tvError alone, so the mismatch
            // message stays visible on the fresh first step.
            showStep()
            showError("PINs stimmen nicht überein")
        }
    }

    private fun showError(text: String) {
        tvError.text = text
        tvError.visibility = View.VISIBLE
        entered.clear()
        updateDots()
    }

    private fun updateDots() {
        dotIds.forEachIndexed { i, id ->
            findViewById<ImageView>(id).setImageResource(
                if (i < entered.length) R.drawable.pin_dot_filled else R.drawable.pin_dot_empty
            )
        }
    }

    /** Back to the screen beneath; ChatActivity clears the task, so then the list is opened. */
    private fun unlock() {
        if (isTaskRoot) startActivity(Intent(this, ConversationsActivity::class.java))
        finish()
    }

    private fun showBiometricPrompt() {
        val prompt = BiometricPrompt(this, ContextCompat.getMainExecutor(this),
            object : BiometricPrompt.AuthenticationCallback() {
                // Only success is handled; errors such as the "PIN verwenden" button leave the pad
                // in use.
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = unlock()
            })
        prompt.authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle("Messenger entsperren")
                .setNegativeButtonText("PIN verwenden")
                .build()
        )
    }
}
