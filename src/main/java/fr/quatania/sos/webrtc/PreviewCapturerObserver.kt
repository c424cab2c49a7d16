/*
 * Wraps a capturer observer and forwards each callback to the delegate first. It also feeds every
 * captured frame to the shared preview and clears this event's preview when capture stops.
 */
package fr.quatania.sos.webrtc

import org.webrtc.CapturerObserver
import org.webrtc.VideoFrame

internal class PreviewCapturerObserver(
    private val delegate: CapturerObserver,
    private val session: MobileWebRtcSession,
) : CapturerObserver {
    override fun onCapturerStarted(success: Boolean) {
        delegate.onCapturerStarted(success)
    }

    override fun onCapturerStopped() {
        delegate.onCapturerStopped()
        MobileWebRtcPreview.clear(session.eventId)
    }

    override fun onFrameCaptured(frame: VideoFrame) {
        delegate.onFrameCaptured(frame)
        // Preview errors are swallowed here, so frame delivery to the delegate is never affected.
        runCatching { MobileWebRtcPreview.offerFrame(session.eventId, frame) }
    }
}
