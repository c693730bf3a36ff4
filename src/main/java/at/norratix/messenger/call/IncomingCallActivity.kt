/*
 * Lets the user answer or refuse a ringing call and passes either choice to CallManager. The
 * caller's name comes from the "peer_name" extra, with CallManager's info as fallback. Accepting
 * opens CallActivity and then finishes, so the call screen takes this one's place. A state
 * collector also finishes the screen on ENDED or IDLE, with or without a button press.
 */
package at.norratix.messenger.call

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import at.norratix.messenger.databinding.ActivityIncomingCallBinding
import kotlinx.coroutines.launch

/** The ringing screen for an invite; closes by itself if the caller hangs up first. */
class IncomingCallActivity : AppCompatActivity() {

    private lateinit var binding: ActivityIncomingCallBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityIncomingCallBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = "Eingehender Anruf"
        // With neither source present the caller field stays empty.
        binding.tvCaller.text = intent.getStringExtra("peer_name") ?: CallManager.info.value?.peerName

        binding.btnAccept.setOnClickListener {
            CallManager.acceptIncoming()
            startActivity(Intent(this, CallActivity::class.java))
            finish()
        }
        binding.btnDecline.setOnClickListener {
            CallManager.declineIncoming()
            finish()
        }
        lifecycleScope.launch {
            CallManager.state.collect { state ->
                if (state == CallManager.State.ENDED || state == CallManager.State.IDLE) finish()
            }
        }
    }
}
