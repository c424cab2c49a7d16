/*
 * Forwards a Safee Case alarm-on event to the SOS foreground service as an external-SOS intent
 * that carries its source, label and history type.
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
            action = SosForegroundService.ACTION_TRIGGER_EXTERNAL_SOS
            putExtra(SosForegroundService.EXTRA_EXTERNAL_SOURCE, "safee_case")
            putExtra(SosForegroundService.EXTRA_EXTERNAL_LABEL, "Safee Case")
            putExtra(SosForegroundService.EXTRA_EXTERNAL_HISTORY_TYPE, "SAFEE_CASE")
            // The deterrence-audio extra is left out, not set to false, when Bluetooth siren
            // playback isn't allowed.
            if (store.canPlaySiren(SosSirenSource.BLUETOOTH)) {
                putExtra(SosForegroundService.EXTRA_DETERRENCE_AUDIO, true)
            }
        }
        ContextCompat.startForegroundService(appContext, intent)
        // Reports Requested as soon as the start is asked for, without waiting for the service to
        // act.
        return SafeeCaseSosResult.Requested
    }
}
