/*
 * Sends one GPS fix for an event and updates the activity's GPS or session status from the reply.
 * A purged or closed-centre reply clears every pending handler callback, stops the live stream and
 * asks the user to confirm safety.
 */
package fr.quatania.sos

import fr.quatania.sos.network.SosApi
import fr.quatania.sos.network.sendGps
import java.util.Locale

suspend fun MainActivity.sendGpsCoroutine(
    eventId: String,
    latitude: Double,
    longitude: Double,
    accuracy: Float?,
    speed: Float?,
) {
    try {
        val api = SosApi(store.apiBaseUrl!!)
        // Accuracy 30f gives RELIABLE, while 80f or a missing accuracy gives DEGRADED.
        val quality = if (accuracy != null && accuracy <= 50f) "RELIABLE" else "DEGRADED"
        val response = api.sendGps(
            eventId,
            latitude,
            longitude,
            accuracy,
            speed,
            quality,
            batteryLevel(),
            store.mobileToken!!,
        )
        if (response.status == "ADMIN_PURGED" || response.status == "CENTER_CLOSED_PENDING_SAFETY") {
            store.pendingSafetyConfirmationType = "SOS"
            handler.removeCallbacksAndMessages(null)
            stopLiveStream()
            gpsStatus = null
            sessionStatus = "Traitement centre clôturé. Confirmez votre sécurité."
        } else {
            val lat = String.format(Locale.US, "%.4f", latitude)
            val lon = String.format(Locale.US, "%.4f", longitude)
            gpsStatus = "GPS envoye ($lat, $lon)"
        }
    } catch (error: Exception) {
        // Any failure, including a null base URL or token, only sets a waiting status.
        gpsStatus = "GPS en attente: ${error.message}"
    }
}
