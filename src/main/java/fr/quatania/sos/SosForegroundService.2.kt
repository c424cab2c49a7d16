package fr.quatania.sos

import android.app.Service
import android.content.Intent
import android.hardware.SensorEventListener
import android.os.IBinder
import fr.quatania.sos.storage.SecureDeviceStore
import fr.quatania.sos.webrtc.MobileWebRtcSession

class SosForegroundService : Service(), SensorEventListener {
    companion object {
        private const val COMPANION_BLU_SCAN_RESULT_ACTION =
            "fr.quatania.sos.action.BLU_SCAN_RESULT"
        private const val ACTION_BLU_ADVERTISEMENT =
            "fr.quatania.sos.action.BLU_ADVERTISEMENT"
        private const val ACTION_BLU_COMPANION_APPEARED =
            "fr.quatania.sos.action.BLU_COMPANION_APPEARED"
        private const val ACTION_STOP_BLU_MONITOR =
            "fr.quatania.sos.action.STOP_BLU_MONITOR"
    }

    private var escortPolling = false
    private lateinit var store: SecureDeviceStore
    private var liveSession: MobileWebRtcSession? = null
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int
    ): Int {
        try {
        val currentIntent = intent
        // Any command other than the advertisement itself first retries a stored Bluetooth
        // advertisement, so one left unprocessed by an earlier command is not lost.
        if (currentIntent?.action != ACTION_BLU_ADVERTISEMENT) {
            processPendingBluAdvertisement()
        }
        when (currentIntent?.action) {
            "fr.quatania.sos.action.START_SOS" -> {
                val eventId = currentIntent.getStringExtra("event_id") ?: store.activeEventId
                startLive(eventId)
                startSosLocationRefinement(eventId)
                scheduleMobileSiaFallback(
                    eventId = eventId,
                    reason = "Aucun ACK SIA principal apres delai fallback"
                )
                startRequestedSiren(currentIntent, eventId)
            }
            "fr.quatania.sos.action.START_LIVE" -> {
                // A forced restart tears down the current live session before a new one starts.
                if (currentIntent.getBooleanExtra("force_live_restart", false)) {
                    stopLive()
                }
                val eventId = currentIntent.getStringExtra("event_id") ?: store.activeEventId
                startLive(eventId)
                startRequestedSiren(currentIntent, eventId)
            }

            "fr.quatania.sos.action.SET_SPEAKER" -> {
                val enabled = currentIntent.getBooleanExtra("speaker_enabled", true)
                store.speakerphoneEnabled = enabled
                // The speaker turns on only when requested and app silent mode is off; the
                // preference is stored either way.
                liveSession?.setSpeakerphoneEnabled(enabled && !store.appSilentModeEnabled)
                updateNotification(if (enabled) "Haut-parleur actif" else "Haut-parleur coupe")
            }
            "fr.quatania.sos.action.SET_APP_SILENT_MODE" -> {
                val enabled = currentIntent.getBooleanExtra("app_silent_mode_enabled", false)
                store.appSilentModeEnabled = enabled
                // Enabling silent mode also clears the stored siren key, not just the audio now
                // playing.
                if (enabled) {
                    store.activeSirenKey = null
                    stopSosDeterrenceAudio()
                }
                liveSession?.setAppAudioMuted(enabled)
                liveSession?.setSpeakerphoneEnabled(store.speakerphoneEnabled && !enabled)
                updateNotification(if (enabled) "Mode discret total actif" else "Sons application autorises")
            }
            "fr.quatania.sos.action.CAN_SPEAK_RESPONSE" -> {
                val requestId = currentIntent.getStringExtra("speak_request_id")
                val canSpeak = currentIntent.getBooleanExtra("can_speak", false)
                // Responses with a blank request id are dropped.
                if (!requestId.isNullOrBlank()) {
                    liveSession?.sendCanSpeakResponse(requestId, canSpeak)
                    updateNotification(if (canSpeak) "Reponse envoyee: peut parler" else "Reponse envoyee: ne peut pas parler")
                }
            }
            "fr.quatania.sos.action.CHAT_MESSAGE" -> {
                val messageId = currentIntent.getStringExtra("chat_message_id")
                val text = currentIntent.getStringExtra("chat_text")
                if (!messageId.isNullOrBlank() && !text.isNullOrBlank()) {
                    liveSession?.sendChatMessage(messageId, text)
                    updateNotification("Message tchat envoye")
                }
            }
            "fr.quatania.sos.action.START_ESCORT" -> {
                // Escort start is ignored while an escort safety confirmation is pending.
                if (store.pendingSafetyConfirmationType != "ESCORT") {
                    val escortSessionId = currentIntent.getStringExtra("escort_session_id") ?: store.activeEscortId
                    startEscortPolling(escortSessionId)
                }
            }
            "fr.quatania.sos.action.STOP_ESCORT" -> stopEscortWithFinalHeartbeat()

            "fr.quatania.sos.action.STOP_LIVE" -> {
                store.activeSirenKey = null
                stopLive()
                // The service stops only when no escort is polling and no button is configured,
                // since either still needs it.
                if (!escortPolling && store.bluButtonAddress.isNullOrBlank()) stopSelf()
            }
            COMPANION_BLU_SCAN_RESULT_ACTION -> {
                if (store.isShellyExternalButtonEnabled) processBluScanPendingIntent(currentIntent)
            }
            ACTION_BLU_ADVERTISEMENT -> {
                // The stored advertisement is cleared only when processing succeeds; on failure or
                // when the button is disabled it stays queued for the next command.
                if (store.isShellyExternalButtonEnabled && processBluAdvertisementIntent(currentIntent)) {
                    store.clearPendingBluAdvertisement()
                }
            }
            ACTION_BLU_COMPANION_APPEARED -> {
                if (store.isShellyExternalButtonEnabled) {
                    handleCompanionDeviceAppeared(
                        currentIntent.getStringExtra("blu_address")
                    )
                }
            }
            "fr.quatania.sos.action.TRIGGER_EXTERNAL_SOS" -> {
                val source = currentIntent.getStringExtra("external_source") ?: "external_button"
                val label = currentIntent.getStringExtra("external_label") ?: "bouton externe"
                val historyType = currentIntent.getStringExtra("external_history_type") ?: "EXTERNAL_BUTTON"
                triggerExternalSos(
                    source = source,
                    label = label,
                    historyType = historyType,
                    deterrenceAudio = currentIntent.getBooleanExtra(
                        "deterrence_audio",
                        store.canPlaySiren(SosSirenSource.BLUETOOTH)
                    )
                )
            }
            "fr.quatania.sos.action.START_BLU_MONITOR" -> {
                if (store.isShellyExternalButtonEnabled) {
                    startBluetoothMonitoring()
                } else {
                    stopBluetoothMonitoring()
                }
            }
            "fr.quatania.sos.action.RESTART_BLU_MONITOR" -> {
                if (store.isShellyExternalButtonEnabled) {
                    restartBluetoothMonitoring("demande systeme")
                } else {
                    stopBluetoothMonitoring()
                }
            }
            ACTION_STOP_BLU_MONITOR -> {
                // The restarter is cancelled before monitoring stops, so the service is not
                // brought back for the button.
                SosServiceRestarter.cancel(this)
                stopBluetoothMonitoring()
                if (!escortPolling && liveSession == null) stopSelf()
            }
            "fr.quatania.sos.action.ESCORT_CHECK_IN_OK" -> respondToEscortCheckIn(false)
            "fr.quatania.sos.action.ESCORT_CHECK_IN_HELP" -> respondToEscortCheckIn(true)
            "fr.quatania.sos.action.REFRESH_AUDIO" -> {
                // A running siren is stopped if its source is no longer allowed to play.
                activeSiren()?.let { (_, source) ->
                    if (!store.canPlaySiren(source)) {
                        store.activeSirenKey = null
                        stopSosDeterrenceAudio()
                    }
                }
                // The stored volume is a percentage; 80 becomes 0.8.
                liveSession?.setOperatorVolume(store.operatorVolumePercent / 100.0)
            }
            else -> {
                // No known action: resume button monitoring and any pending escort or SOS session
                if (!store.bluButtonAddress.isNullOrBlank()) startBluetoothMonitoring()
                if (store.pendingSafetyConfirmationType != null) {
                    updateNotification("Traitement centre clôturé - confirmation de sécurité attendue")
                }
                if (store.pendingSafetyConfirmationType == null) {
                    store.activeEscortId?.let { escortSessionId -> startEscortPolling(escortSessionId) }
                }
                // A live session resumes only when there is no escort and no pending confirmation.
                // The help request id is used only while assistance is active.
                if (store.activeEscortId == null && store.pendingSafetyConfirmationType == null) {
                    val eventId = store.activeEventId
                        ?: store.helpRequestEventId.takeIf {
                            store.helpFlowState == HelpFlowState.ASSISTANCE_ACTIVE
                        }
                    if (eventId != null) {
                        startLive(eventId)
                        scheduleMobileSiaFallback(
                            eventId = eventId,
                            reason = "Reprise service: ACK SIA principal absent"
                        )
                    }
                }
            }
        }
        // A null intent means the system restarted this sticky service, so any active siren is
        // resumed, but not while a safety confirmation is pending.
        if (currentIntent == null && store.pendingSafetyConfirmationType == null) {
            activeSiren()?.let { (eventId, source) ->
                startSosDeterrenceAudio(eventId, source)
            }
        }
        } catch (error: Exception) {
            // Any failure ends escort polling. The service stops itself only when neither a live
            // session nor a configured button still needs it.
            updateNotification("Protection suspendue: ${error.message ?: "erreur locale"}")
            stopEscortPolling()
            if (liveSession == null && store.bluButtonAddress.isNullOrBlank()) {
                stopSelf()
            }
        }
        // Telemetry runs while an event, an escort or a configured button exists, and stops when
        // none of these is left.
        if (store.activeEventId != null) {
            startTerminalTelemetry()
        } else if (store.activeEscortId != null) {
            startTerminalTelemetry()
        } else if (!store.bluButtonAddress.isNullOrBlank()) {
            startTerminalTelemetry()
        } else {
            stopTerminalTelemetry()
        }
        updateMovementSensorMonitoring()
        // Stay sticky while an escort or event runs with no pending confirmation, or while
        // assistance is active. Otherwise stay sticky only if a button address is configured, so
        // the system restarts the service to keep monitoring it.
        return if (
            (store.pendingSafetyConfirmationType == null && store.activeEscortId != null) ||
            (store.pendingSafetyConfirmationType == null && store.activeEventId != null) ||
            (store.helpRequestEventId != null &&
                store.helpFlowState == HelpFlowState.ASSISTANCE_ACTIVE)
        ) START_STICKY else if (store.bluButtonAddress.isNullOrBlank()) {
            START_NOT_STICKY
        } else {
            START_STICKY
        }
    }

}
