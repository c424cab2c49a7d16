package fr.quatania.sos

import android.app.Service
import android.hardware.SensorEventListener
import fr.quatania.sos.location.CriticalLocationFix
import fr.quatania.sos.network.SosApi
import fr.quatania.sos.sia.MobileSiaConfig
import fr.quatania.sos.sia.MobileSiaSender
import fr.quatania.sos.storage.SecureDeviceStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SosForegroundService : Service(), SensorEventListener {
    companion object

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others started in this
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private lateinit var store: SecureDeviceStore
    private var sosLocationJob: Job? = null
    private var mobileSiaFallbackJob: Job? = null

    private suspend fun sendSosLocationUpdate(
        apiBaseUrl: String,
        token: String,
        eventId: String,
        fix: CriticalLocationFix
    ) {
        // Any error from the GPS call is swallowed here, so a failed update is dropped silently
        // and no later step depends on it.
        runCatching {
            SosApi(apiBaseUrl).sendGps(
                eventId,
                fix.latitude,
                fix.longitude,
                fix.accuracy,
                fix.speed,
                fix.reliability().name,
                batteryLevel(),
                token,
            )
        }.onSuccess { gpsResponse ->
            if (gpsResponse.status in setOf(
                    "ADMIN_PURGED",
                    "CENTER_CLOSED_PENDING_SAFETY"
                )
            ) {
                // Either status means the center no longer handles this SOS normally, so the
                // update switches into the pending-safety handling.
                handleCenterClosedPendingSafety("SOS")
            }
        }
    }

    private fun stopSosLocationRefinement() {
        sosLocationJob?.cancel()
        sosLocationJob = null
    }

    // After the configured delay, sends the SOS directly over SIA DC-09 if the center has not handled it.
    private fun scheduleMobileSiaFallback(eventId: String?, reason: String) {
        if (eventId.isNullOrBlank()) return
        // Each event sends the fallback at most once. This guard and the re-check after the delay
        // both use the stored event id.
        if (store.mobileSiaFallbackSentForEventId == eventId) return
        // Only one fallback timer is pending at a time. A newer schedule replaces the older one.
        mobileSiaFallbackJob?.cancel()
        mobileSiaFallbackJob = scope.launch {
            refreshMobileDeviceConfigForService()
            val initialConfig = MobileSiaConfig.fromJson(store.mobileSiaConfigJson)
            // Missing or unreadable config falls back to a 5000 ms wait.
            val fallbackDelayMs = initialConfig?.fallbackDelayMs ?: 5000L
            delay(fallbackDelayMs)

            // Checked again because another run may have sent for this event during the delay.
            if (store.mobileSiaFallbackSentForEventId == eventId) return@launch
            if (!mobileSiaFallbackStillNeeded(eventId)) return@launch

            // Uses the config read before the delay, not one re-read after it.
            val config = initialConfig
            if (config == null || !config.enabled) {
                val disabledReason = config?.disabledReason ?: "configuration absente"
                MobileInteractionBus.publishSiaFallback(
                    visible = true,
                    text = "Mode dégradé : secours direct SIA DC-09 indisponible ($disabledReason)."
                )
                return@launch
            }

            // Location may still be null, and the SIA frame is then sent without coordinates.
            val locationFix = criticalLocation.peekRecentFix()
                ?: criticalLocation.loadRecentLastKnown()

            MobileInteractionBus.publishSiaFallback(
                visible = true,
                text = "Mode dégradé : centre SafeReturn injoignable, envoi direct du SOS en SIA DC-09."
            )

            runCatching {
                val result = MobileSiaSender.sendSosFallback(
                    config = config,
                    sequenceNumber = store.nextMobileSiaSequence(),
                    latitude = locationFix?.latitude,
                    longitude = locationFix?.longitude
                )

                // The event is marked as sent even when it is not acknowledged. Only a thrown
                // error leaves it unmarked.
                store.mobileSiaFallbackSentForEventId = eventId
                store.mobileSiaLastResultJson = result.toJson().toString()
                appendAppHistory(
                    store,
                    "SIA_MOBILE",
                    if (result.acknowledged) "Secours SIA mobile acquitte" else "Secours SIA mobile en echec",
                    "$reason - ${result.endpoint ?: "receiver"} - ${result.status}"
                )
                updateNotification(
                    if (result.acknowledged) "Secours SIA mobile acquitte"
                    else "Secours SIA mobile non acquitte"
                )
                MobileInteractionBus.publishSiaFallback(
                    visible = true,
                    text = if (result.acknowledged) {
                        "Mode dégradé : SOS direct SIA DC-09 acquitté par le centre."
                    } else {
                        "Mode dégradé : SOS direct SIA DC-09 non acquitté (${result.error ?: result.status})."
                    }
                )
                reportMobileSiaFallback(eventId, reason, result)
            }.onFailure { error ->
                appendAppHistory(
                    store,
                    "SIA_MOBILE",
                    "Secours SIA mobile impossible",
                    error.message ?: "Erreur sender SIA"
                )
                MobileInteractionBus.publishSiaFallback(
                    visible = true,
                    text = "Mode dégradé : échec du secours direct SIA DC-09 (${error.message ?: "erreur sender"})."
                )
            }
        }
    }

}
