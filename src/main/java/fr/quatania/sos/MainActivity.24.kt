package fr.quatania.sos

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.core.content.ContextCompat
import fr.quatania.sos.storage.SecureDeviceStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    lateinit var store: SecureDeviceStore
    /**
     * SupervisorJob keeps one failed snackbar job from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    val chatMessages: SnapshotStateList<MobileChatMessage> = mutableStateListOf()
    val snackbarHostState = SnackbarHostState()

    companion object

    fun updateSpeakerphoneEnabled(enabled: Boolean) {
        setSpeakerphoneEnabled(enabled)
        store.speakerphoneEnabled = enabled
        // The setting is already applied and stored, so it stays changed even if the service
        // cannot be reached.
        runCatching {
            val intent = Intent(this, SosForegroundService::class.java).apply {
                action = "fr.quatania.sos.action.SET_SPEAKER"
                putExtra("speaker_enabled", enabled)
            }
            startService(intent)
        }
        recordHistory(
            "SETTINGS",
            "Sortie audio modifiee",
            if (enabled) "Haut-parleur active." else "Haut-parleur desactive."
        )
    }

    fun updateAppSilentModeEnabled(enabled: Boolean) {
        setAppSilentModeEnabled(enabled)
        store.appSilentModeEnabled = enabled
        runCatching {
            val intent = Intent(this, SosForegroundService::class.java).apply {
                action = "fr.quatania.sos.action.SET_APP_SILENT_MODE"
                putExtra("app_silent_mode_enabled", enabled)
            }
            startService(intent)
        }
        recordHistory(
            "SETTINGS",
            "Mode discret total modifie",
            if (enabled) "Tous les sons de l'application sont neutralises." else "Sons de l'application autorises."
        )
    }

    fun answerCanSpeak(request: SpeakRequest, canSpeak: Boolean) {
        // The pending request is cleared before replying so the prompt is not shown again.
        setPendingSpeakRequest(null)
        MobileInteractionBus.clear(request.id)
        setSessionStatus(
            if (canSpeak) "Reponse centre: je peux parler" else "Reponse centre: je ne peux pas parler"
        )
        // A user who cannot speak is moved to the chat to keep talking with the centre silently.
        if (!canSpeak) {
            setChatOpen(true)
            MobileInteractionBus.openChat()
        }
        runCatching {
            val intent = Intent(this, SosForegroundService::class.java).apply {
                action = "fr.quatania.sos.action.CAN_SPEAK_RESPONSE"
                putExtra("speak_request_id", request.id)
                putExtra("can_speak", canSpeak)
            }
            startService(intent)
        }
        scope.launch {
            snackbarHostState.showSnackbar(if (canSpeak) "Reponse envoyee: oui" else "Reponse envoyee: non")
        }
    }

    fun sendChatMessage(text: String) {
        val cleanText = text.trim()
        if (cleanText.isBlank()) return
        val message = MobileChatMessage(
            "mob_${System.currentTimeMillis()}",
            "mobile",
            cleanText.take(500),
            System.currentTimeMillis().toString()
        )
        setChatOpen(true)
        // Ids come from the millisecond clock, so two messages sent in the same millisecond share
        // an id; only the first is listed, but the service still receives both.
        if (chatMessages.none { it.id == message.id }) chatMessages.add(message)
        runCatching {
            val intent = Intent(this, SosForegroundService::class.java).apply {
                action = "fr.quatania.sos.action.CHAT_MESSAGE"
                putExtra("chat_message_id", message.id)
                putExtra("chat_text", message.text)
            }
            startService(intent)
        }
    }

    fun hasMediaPermissions(): Boolean {
        val required = listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        return required.all {
            ContextCompat.checkSelfPermission(this, it) ==
                PackageManager.PERMISSION_GRANTED
        }
    }

    private fun hasLocationPermissions(): Boolean {
        val required = listOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        // Either fine or coarse location is enough, unlike media access, which needs both camera
        // and microphone.
        return required.any {
            ContextCompat.checkSelfPermission(this, it) ==
                PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * The default event id is read from the store on each call, not once. Refining location
     * selects START_SOS; otherwise START_LIVE is sent.
     */
    private fun startSosForegroundServiceIfAllowed(
        eventId: String? = store.activeEventId,
        refineLocation: Boolean = false,
        sirenSource: SosSirenSource? = null,
        forceRestart: Boolean = false
    ) {
        runCatching {
            val intent = Intent(this, SosForegroundService::class.java).apply {
                action = if (refineLocation) {
                    "fr.quatania.sos.action.START_SOS"
                } else {
                    "fr.quatania.sos.action.START_LIVE"
                }
                eventId?.let { putExtra("event_id", it) }
                sirenSource?.let { putExtra("siren_source", it.name) }
                // The restart flag is only added when true, so an absent extra means no forced
                // restart.
                if (forceRestart) putExtra("force_live_restart", true)
            }
            // Start failures are shown in the GPS status instead of being dropped as in the other
            // service calls.
            ContextCompat.startForegroundService(this, intent)
        }.onFailure { throwable ->
            setGpsStatus("Notification de protection indisponible: ${throwable.message}")
        }
    }

    private fun startEscortForegroundServiceIfAllowed(escortSessionId: String) {
        // Without location access the escort service is silently not started.
        if (!hasLocationPermissions()) return
        runCatching {
            val intent = Intent(this, SosForegroundService::class.java).apply {
                action = "fr.quatania.sos.action.START_ESCORT"
                putExtra("escort_session_id", escortSessionId)
            }
            ContextCompat.startForegroundService(this, intent)
        }.onFailure { throwable ->
            setGpsStatus("Protection en arriere-plan indisponible: ${throwable.message}")
        }
    }

    private fun stopEscortForegroundService() {
        runCatching {
            val intent = Intent(this, SosForegroundService::class.java).apply {
                action = "fr.quatania.sos.action.STOP_ESCORT"
            }
            startService(intent)
        }
    }

    fun stopSosForegroundService() {
        runCatching {
            // Without a paired button the service is stopped; otherwise only the live session ends.
            if (store.bluButtonAddress.isNullOrBlank()) {
                stopService(Intent(this, SosForegroundService::class.java))
            } else {
                val intent = Intent(this, SosForegroundService::class.java).apply {
                    action = "fr.quatania.sos.action.STOP_LIVE"
                }
                startService(intent)
            }
        }
    }

}
