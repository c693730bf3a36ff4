/*
 * Shows the current call from CallManager's flows and sends button presses back to it. The mute
 * and speaker buttons read the current value and ask CallManager for the opposite. The flows then
 * set the labels, so the screen keeps no copy of its own. Four collectors run in lifecycleScope,
 * one per flow, and end when the activity is destroyed. A state of ENDED or IDLE sets the status
 * text and then closes the screen.
 */
package at.norratix.messenger.call

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import at.norratix.messenger.databinding.ActivityCallBinding
import kotlinx.coroutines.launch

/** The running call: peer, state, mute, speaker and hang-up. Closes once the call is over. */
class CallActivity : AppCompatActivity() {

    private lateinit var binding: ActivityCallBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCallBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = "Anruf"

        binding.btnMute.setOnClickListener { CallManager.setMuted(!CallManager.muted.value) }
        binding.btnSpeaker.setOnClickListener { CallManager.setSpeaker(!CallManager.speaker.value) }
        binding.btnEnd.setOnClickListener { CallManager.end() }

        lifecycleScope.launch {
            // A null info leaves the name shown before in place instead of clearing it.
            CallManager.info.collect { info -> info?.let { binding.tvPeerName.text = it.peerName } }
        }
        lifecycleScope.launch {
            CallManager.muted.collect { binding.btnMute.text = if (it) "Stumm aus" else "Stumm" }
        }
        lifecycleScope.launch {
            CallManager.speaker.collect { binding.btnSpeaker.text = if (it) "Lautsprecher aus" else "Lautsprecher" }
        }
        lifecycleScope.launch {
            CallManager.state.collect { state ->
                binding.tvStatus.text = when (state) {
                    CallManager.State.OUTGOING -> "Klingelt…"
                    CallManager.State.INCOMING -> "Verbinde…"
                    CallManager.State.CONNECTED -> "Verbunden"
                    CallManager.State.ENDED, CallManager.State.IDLE -> "Beendet"
                }
                // ENDED and IDLE both close the screen, so a state that returns to IDLE after a
                // call also ends it.
                if (state == CallManager.State.ENDED || state == CallManager.State.IDLE) finish()
            }
        }
    }
}
