/*
 * Adapts WebRTC's four-method SdpObserver to one optional callback that runs after a successful
 * set. Create results and all failures are ignored.
 */
package at.norratix.messenger.call

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/** An SdpObserver for setLocalDescription / setRemoteDescription: runs onSet once one succeeds. */
class SimpleSdpObserver(private val onSet: (() -> Unit)? = null) : SdpObserver {
    override fun onCreateSuccess(desc: SessionDescription) {}
    override fun onSetSuccess() { onSet?.invoke() }
    override fun onCreateFailure(err: String?) {}
    override fun onSetFailure(err: String?) {}
}
