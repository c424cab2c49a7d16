/*
 * Fetches the device configuration and applies it to the store and the activity's fields, or falls
 * back to the cached SIA settings on failure. Both paths exit early if the stored token no longer
 * matches the request token, so a late response can't touch a newer session.
 */
package fr.quatania.sos

import fr.quatania.sos.network.MobileHttpError
import fr.quatania.sos.network.SosApi
import fr.quatania.sos.sia.MobileSiaConfig
import fr.quatania.sos.sia.MobileSiaSendResult

suspend fun MainActivity.syncDeviceConfig(token: String, apiBaseUrl: String) {
    runCatching { SosApi(apiBaseUrl).fetchDeviceConfig(token) }
        .onSuccess { config ->
            if (store.mobileToken != token) return@onSuccess
            store.bluBeaconEnabled = config.beaconEnabled
            store.updateExternalButtonMode(config.externalButtonMode)
            // Reads back from the store, so the field holds whatever value the store's update
            // settled on, not the raw server value.
            externalButtonMode = store.externalButtonMode
            store.updateMobileAppMode(config.mobileAppMode)
            mobileAppMode = store.mobileAppMode
            mobileSiaConfig = config.mobileSia
            store.mobileSiaConfigJson = config.mobileSia?.toJson()?.toString()
            store.mobileSiaSyncedAt = System.currentTimeMillis()
            mobileSiaLastResult = MobileSiaSendResult.fromJson(store.mobileSiaLastResultJson)
            applyExternalButtonMode()
        }
        .onFailure { error ->
            if (store.mobileToken != token) return@onFailure
            // A 401 ends the session only if a logout key exists, no event, escort or help request
            // is active, no logout is running, and clearActivation succeeds.
            if (store.accountLogoutKey != null && error is MobileHttpError && error.status == 401) {
                if (store.activeEventId == null && store.activeEscortId == null && store.helpRequestEventId == null && !accountLogoutInProgress && store.clearActivation(clearAccountData = true)) {
                    clearLocalAccount("Accès révoqué. Reconnectez-vous.")
                    return@onFailure
                }
            }
            // Any other failure keeps the last cached SIA config and result.
            mobileSiaConfig = MobileSiaConfig.fromJson(store.mobileSiaConfigJson)
            mobileSiaLastResult = MobileSiaSendResult.fromJson(store.mobileSiaLastResultJson)
        }
}
