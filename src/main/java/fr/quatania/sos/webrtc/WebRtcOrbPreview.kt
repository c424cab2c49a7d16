package fr.quatania.sos.webrtc

import android.graphics.Bitmap

/**
 * The latest square preview of the live camera for [eventId], published by MobileWebRtcPreview, with the
 * elapsed-realtime clock at which it was made.
 */
data class WebRtcOrbPreview(
    val eventId: String,
    val bitmap: Bitmap,
    val updatedAtElapsedMs: Long,
)
