package fr.quatania.sos

import android.app.Service
import android.hardware.SensorEventListener
import fr.quatania.sos.ble.safee.SafeeCaseForegroundService
import fr.quatania.sos.location.CriticalLocationFix
import fr.quatania.sos.network.SosApi
import fr.quatania.sos.sia.MobileSiaConfig
import fr.quatania.sos.sia.MobileSiaSendResult
import fr.quatania.sos.sia.MobileSiaSender
import fr.quatania.sos.storage.SecureDeviceStore

class SosForegroundService : Service(), SensorEventListener {

    companion object {
        /**
         * Statuses are compared in upper case, so the server's casing does not matter.
         */
        private val MOBILE_SIA_CONFIRMED_STATUSES = setOf("RECEIVED", "DELIVERED", "PROCESSED", "RECOVERED")
    }

    private lateinit var store: SecureDeviceStore

    /**
     * Secours direct SIA DC-09 depuis le mobile.
     * Utilisé quand le centre SafeReturn ne répond pas.
     */
    private suspend fun sendImmediateMobileSiaFallback(reason: String, initialFix: CriticalLocationFix? = null) {
        val config = MobileSiaConfig.fromJson(store.mobileSiaConfigJson)
        // A missing or disabled config only reports that SIA is unavailable and returns without
        // sending.
        if (config == null || !config.enabled) {
            MobileInteractionBus.publishSiaFallback(
                active = true,
                text = "Mode dégradé : secours direct SIA DC-09 indisponible (${config?.disabledReason ?: "configuration absente"}).",
            )
            return
        }

        MobileInteractionBus.publishSiaFallback(
            active = true,
            text = "Mode dégradé : centre SafeReturn injoignable, envoi direct du SOS en SIA DC-09.",
        )

        // Location falls back from the given fix to a recent fix, then the last known one; if all
        // are null, the SOS goes out without coordinates.
        val fix = initialFix
            ?: getCriticalLocation().peekRecentFix()
            ?: getCriticalLocation().loadRecentLastKnown()
        // On a sender exception the failure is shown first, then rethrown so the caller still sees
        // it.
        val siaResult = try {
            MobileSiaSender.sendSosFallback(
                config = config,
                sequenceNumber = store.nextMobileSiaSequence(),
                latitude = fix?.latitude,
                longitude = fix?.longitude,
            )
        } catch (error: Exception) {
            MobileInteractionBus.publishSiaFallback(
                active = true,
                text = "Mode dégradé : échec du secours direct SIA DC-09 (${error.message ?: "erreur sender"}).",
            )
            throw error
        }
        store.mobileSiaLastResultJson = siaResult.toJson().toString()
        appendAppHistory(
            store = store,
            title = "SIA_MOBILE",
            detail = if (siaResult.acknowledged) "Secours SIA mobile acquitte" else "Secours SIA mobile en echec",
            status = "${reason} - ${siaResult.endpoint ?: "receiver"} - ${siaResult.status}",
        )
        updateNotification(
            if (siaResult.acknowledged) "Secours SIA mobile acquitte" else "Secours SIA mobile non acquitte"
        )
        MobileInteractionBus.publishSiaFallback(
            active = true,
            text = if (siaResult.acknowledged) {
                "Mode dégradé : SOS direct SIA DC-09 acquitté par le centre."
            } else {
                "Mode dégradé : SOS direct SIA DC-09 non acquitté (${siaResult.error ?: siaResult.status})."
            },
        )
    }

    private suspend fun refreshMobileDeviceConfigForService() {
        val baseUrl = store.apiBaseUrl ?: return
        val token = store.mobileToken ?: return
        // Failures are ignored and the stored settings stay as they were.
        runCatching {
            SosApi(baseUrl).fetchDeviceConfig(token)
        }.onSuccess { config ->
            store.bluBeaconEnabled = config.beaconEnabled
            // Persiste les modes serveur.
            store.updateExternalButtonMode(config.externalButtonMode)
            store.updateMobileAppMode(config.mobileAppMode)
            // These checks run after the new modes are saved, so a button mode the server turned
            // off is stopped at once.
            if (!store.isShellyExternalButtonEnabled) {
                stopBluetoothMonitoring()
            }
            if (!store.isSafeeCaseExternalButtonEnabled()) {
                SafeeCaseForegroundService.stop(this@SosForegroundService)
            }
            // When the server sends no SIA config, null is stored.
            store.mobileSiaConfigJson = config.mobileSia?.toJson()?.toString()
            store.mobileSiaSyncedAt = System.currentTimeMillis()
        }
    }

    private suspend fun mobileSiaFallbackStillNeeded(eventId: String): Boolean {
        // Without a base URL or token the status cannot be checked, so the fallback is treated as
        // still needed.
        val baseUrl = store.apiBaseUrl ?: return true
        val token = store.mobileToken ?: return true
        // Any fetch failure also counts as still needed; only a status in the confirmed set, after
        // uppercasing, returns false.
        return runCatching {
            SosApi(baseUrl).fetchEventStatus(token, eventId).status.uppercase()
        }.fold(
            onSuccess = { status -> status !in MOBILE_SIA_CONFIRMED_STATUSES },
            onFailure = { true },
        )
    }

    private suspend fun reportMobileSiaFallback(
        eventId: String,
        reason: String,
        siaResult: MobileSiaSendResult,
        eventType: String = "SOS_FALLBACK",
    ) {
        val baseUrl = store.apiBaseUrl ?: return
        val token = store.mobileToken ?: return
        // Reporting is best effort, so errors are dropped and the call returns normally.
        runCatching {
            SosApi(baseUrl).logMobileSiaAttempt(siaResult, eventType, reason, eventId, token)
        }
    }

}
