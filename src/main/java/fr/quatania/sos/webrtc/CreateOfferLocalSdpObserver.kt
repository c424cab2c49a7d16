/*
 * Watches the setLocalDescription call for a created offer. On success it sends the offer SDP to
 * the peer as a webrtc-offer JSON message; on failure it reports a status. The other callbacks are
 * delegated to SimpleSdpObserver.
 */
package fr.quatania.sos.webrtc

import org.json.JSONObject
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

internal class CreateOfferLocalSdpObserver(private val session: MobileWebRtcSession, private val description: SessionDescription) : SdpObserver by MobileWebRtcSession.SimpleSdpObserver() {
    override fun onSetSuccess() {
        session.sendJson(
            JSONObject()
                .put("type", "webrtc-offer")
                .put("sdp", description.description),
        )
    }

    override fun onSetFailure(error: String) {
        session.notifyStatus("Description locale impossible: $error")
    }
}
