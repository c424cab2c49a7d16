/*
 * Turns an alarm-on signal from the Safee Case into an external SOS request. The request is sent
 * by starting SosForegroundService with a trigger action and extras for the source, label and
 * history type. triggerFromAlarmOn returns Requested as soon as the service start is issued, so
 * the result does not confirm that the SOS ran.
 */
package fr.quatania.sos.ble.safee

import android.content.Context
import android.content.Intent

import androidx.core.content.ContextCompat

import fr.quatania.sos.SosForegroundService
import fr.quatania.sos.SosSirenSource
import fr.quatania.sos.storage.SecureDeviceStore

class SafeeCaseSosAdapter(private val context: Context, private val store: SecureDeviceStore) {
    private val appContext = context.applicationContext

    suspend fun triggerFromAlarmOn(): SafeeCaseSosResult {
        val intent = Intent(appContext, SosForegroundService::class.java).apply {
            action = "fr.quatania.sos.action.TRIGGER_EXTERNAL_SOS"
            putExtra("external_source", "safee_case")
            putExtra("external_label", "Safee Case")
            putExtra("external_history_type", "SAFEE_CASE")
            // Deterrence audio is requested only when the store allows a siren for the Bluetooth
            // source.
            if (store.canPlaySiren(SosSirenSource.BLUETOOTH)) {
                putExtra("deterrence_audio", true)
            }
        }
        ContextCompat.startForegroundService(appContext, intent)
        return SafeeCaseSosResult.Requested
    }
}
