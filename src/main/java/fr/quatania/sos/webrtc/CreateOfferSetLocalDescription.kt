/*
 * Deferred step that applies a created offer as the local description; it is skipped if the
 * session has no peer connection when it runs.
 */
package fr.quatania.sos.webrtc

import org.webrtc.SessionDescription

internal class CreateOfferSetLocalDescription(
    private val session: MobileWebRtcSession,
    private val description: SessionDescription,
) : () -> Unit {
    override fun invoke() {
        val peer = session.peerConnection ?: return
        peer.setLocalDescription(CreateOfferLocalSdpObserver(session, description), description)
    }
}
