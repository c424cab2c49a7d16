/*
 * Reacts to a camera failure reported for one capture generation, and ignores reports whose
 * generation no longer matches the session. On the first failure it tears down the current
 * capturer and retries with a legacy camera at the fallback size and frame rate. On a later
 * failure, or if the legacy capturer cannot be created or started, it switches to a synthetic
 * video feed. The session's cameraGeneration and cameraRecoveryAttempted fields carry this state
 * between calls.
 */
package fr.quatania.sos.webrtc

internal class CameraRecovery(
    private val generation: Int,
    private val session: MobileWebRtcSession,
    private val reason: String,
) : () -> Unit {
    override fun invoke() {
        // A callback made for generation 3 does nothing once the session has moved to 4.
        if (generation != session.cameraGeneration) return
        if (session.cameraRecoveryAttempted) {
            session.notifyStatus("Camera indisponible: $reason")
            runCatching { session.videoCapturer?.stopCapture() }
            runCatching { session.videoCapturer?.dispose() }
            session.videoCapturer = null
            // Bumping the generation makes further reports from the disposed capturer no-ops.
            session.cameraGeneration += 1
            val helper = session.surfaceTextureHelper ?: return
            val source = session.videoSource ?: return
            session.startSyntheticFallback(helper, source)
            return
        }

        session.cameraRecoveryAttempted = true
        session.notifyStatus("Repli camera compatible: $reason")
        runCatching { session.videoCapturer?.stopCapture() }
        runCatching { session.videoCapturer?.dispose() }
        session.videoCapturer = null
        val helper = session.surfaceTextureHelper ?: return
        val source = session.videoSource ?: return
        // The retry gets a fresh generation, so 3 becomes 4, and only failures tagged 4 reach this
        // recovery again.
        session.cameraGeneration += 1
        val recoveryGeneration = session.cameraGeneration
        val fallback = session.createCameraCapturer(preferLegacyCamera = true, generation = recoveryGeneration)
        if (fallback != null) {
            runCatching {
                session.startCapturer(
                    fallback,
                    helper,
                    source,
                    MobileWebRtcSession.FALLBACK_CAPTURE_WIDTH,
                    MobileWebRtcSession.FALLBACK_CAPTURE_HEIGHT,
                    MobileWebRtcSession.FALLBACK_CAPTURE_FPS
                )
            }.onFailure {
                // The unstarted legacy capturer is released before the synthetic feed takes over
                // the same helper and source.
                fallback.dispose()
                session.startSyntheticFallback(helper, source)
            }
        } else {
            session.startSyntheticFallback(helper, source)
        }
    }
}
