/*
 * Fetches the WebRTC configuration for an event under a timeout, then builds a MobileWebRtcSession
 * whose listener sends its callbacks to the notification and to MobileInteractionBus. The session
 * is stored in liveSession and the retry counter is reset before start() is called. If anything in
 * the try block throws, including start(), liveSession is cleared and a retry is scheduled for the
 * same event. The only exception let through is a cancellation that did not come from the timeout.
 */
package fr.quatania.sos

import android.util.Log
import fr.quatania.sos.SosForegroundService.Companion.WEBRTC_CONFIG_TIMEOUT_MS
import fr.quatania.sos.webrtc.MobileWebRtcSession
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

internal suspend fun SosForegroundService.startLiveSession(apiBaseUrl: String, token: String, eventId: String) {
    try {
        // The timeout throws a cancellation exception, which is still an Exception, so an 8-second
        // stall lands in the catch below and schedules a retry; the service's own cancellation
        // ends the start instead.
        val config = withTimeout(WEBRTC_CONFIG_TIMEOUT_MS) {
            liveWebRtcConfigFetch(apiBaseUrl, token, eventId)
        }
        Log.i("SosWebRtc", "Config WebRTC recue event=$eventId")
        // The operator volume is turned from a percent into a fraction, so 80 becomes 0.8.
        val session = MobileWebRtcSession(
            applicationContext!!,
            eventId,
            config.websocketUrl,
            config.iceServers,
            object : MobileWebRtcSession.Listener {
                override fun onStatus(message: String) {
                    updateNotification(message)
                    reportWebRtcDiagnostic(eventId, message)
                }

                override fun onEventStatus(status: String) {
                    // A CLOSED status only closes the help request when this event is still the
                    // store's current help request, so a CLOSED from an older session cannot close
                    // a newer one.
                    if (status == "CLOSED" && store.helpRequestEventId == eventId) {
                        handleHelpRequestClosed(eventId)
                    }
                }

                override fun onCanSpeakRequest(requestId: String, question: String) {
                    updateNotification("Centre: pouvez-vous parler ?")
                    MobileInteractionBus.publishSpeakRequest(SpeakRequest(requestId, question))
                }

                override fun onChatOpened() {
                    updateNotification("Tchat centre ouvert")
                    MobileInteractionBus.openChat()
                }

                override fun onChatMessage(messageId: String, sender: String, text: String, sentAt: String) {
                    updateNotification("Message tchat recu")
                    MobileInteractionBus.publishChatMessage(MobileChatMessage(messageId, sender, text, sentAt))
                }
            },
            // Speakerphone only when the app is not in silent mode
            store.speakerphoneEnabled && !store.appSilentModeEnabled,
            store.appSilentModeEnabled,
            store.operatorVolumePercent / 100.0
        )
        liveSession = session
        // The counter resets as soon as a configuration arrives and a session is built, so later
        // failures start counting retries from zero again.
        liveRetryAttempts = 0
        session.start()
    } catch (error: Exception) {
        if (error is CancellationException && error !is TimeoutCancellationException) throw error
        Log.w("SosWebRtc", "Demarrage live WebRTC impossible event=$eventId: ${error.message}", error)
        updateNotification("Live WebRTC indisponible: ${error.message}")
        // This drops any session stored before the failure, so the retry builds a new one.
        liveSession = null
        scheduleLiveRetry(eventId)
    }
}
