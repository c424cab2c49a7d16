/*
 * Unlinks the phone through the SOS server, then stops the foreground service and resets local
 * activation, contacts, safe zones, status and history.
 */
package fr.quatania.sos

import androidx.compose.material3.SnackbarDuration
import fr.quatania.sos.network.SosApi

internal suspend fun MainActivity.dissociatePhone(
    apiBaseUrl: String,
    token: String,
) {
    try {
        // The server call comes first, so if it throws, nothing local is stopped or cleared and
        // only the error snackbar appears.
        SosApi(apiBaseUrl).dissociateDevice(token)
        stopSosForegroundService()
        store.clearActivation()
        emergencyContacts = store.emergencyContacts ?: "[]"
        safeZones = emptyList()
        sessionStatus = "Téléphone dissocié"
        recordHistory("ACTIVATION", "Téléphone dissocié")
        snackbarHostState.showSnackbar("Téléphone dissocié du compte")
    } catch (error: Exception) {
        snackbarHostState.showSnackbar("Dissociation impossible : ${error.message}", duration = SnackbarDuration.Long)
    }
}
