/*
 * Shows the app-lock switches and the app version. showState is the only place that copies
 * SecurityStore into the switches. It runs on create, when the PIN pad returns with any result,
 * and after clearing the PIN. Turning the PIN switch on only opens LockActivity in set mode. The
 * switch stays checked until the pad returns, and showState then shows whether a PIN was really
 * saved.
 */
package at.norratix.messenger.ui

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import at.norratix.messenger.BuildConfig
import at.norratix.messenger.R
import at.norratix.messenger.data.SecurityStore
import com.google.android.material.switchmaterial.SwitchMaterial

class SettingsActivity : AppCompatActivity() {

    private lateinit var switchPin: SwitchMaterial
    private lateinit var switchBiometric: SwitchMaterial

    /** The lock pad sets the PIN; cancelling it leaves the lock off. */
    private val setPinLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // The result code is not read; showState asks SecurityStore directly whether a PIN now
        // exists.
        showState()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        title = "Einstellungen"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        switchPin = findViewById(R.id.switchPin)
        switchBiometric = findViewById(R.id.switchBiometric)
        findViewById<TextView>(R.id.tvVersion).text = "Version ${BuildConfig.VERSION_NAME}"
        showState()

        // Listeners react to the user only: showState sets isChecked with no listener attached.
        switchPin.setOnClickListener {
            if (switchPin.isChecked) {
                setPinLauncher.launch(Intent(this, LockActivity::class.java).putExtra(LockActivity.EXTRA_SET_PIN, true))
            } else {
                // clearPin removes the biometric flag as well, so showState shows that switch off
                // and disabled.
                SecurityStore.clearPin()
                showState()
            }
        }
        // Written directly; the switch is disabled without a PIN, and the getter also requires a
        // PIN.
        switchBiometric.setOnClickListener { SecurityStore.isBiometricEnabled = switchBiometric.isChecked }
    }

    private fun showState() {
        switchPin.isChecked = SecurityStore.isLockEnabled
        switchBiometric.isEnabled = SecurityStore.isLockEnabled
        switchBiometric.isChecked = SecurityStore.isBiometricEnabled
    }

    override fun onSupportNavigateUp(): Boolean { finish(); return true }
}
