package fr.quatania.sos.bluetooth

import android.companion.AssociationInfo
import android.companion.CompanionDeviceService
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import fr.quatania.sos.SosForegroundService
import fr.quatania.sos.storage.SecureDeviceStore

// Service systeme appele par Android quand un device compagnon associe apparait ou
// disparait.
class ShellyCompanionDeviceService : CompanionDeviceService() {

    override fun onDeviceAppeared(associationInfo: AssociationInfo) {
        // deviceMacAddress can be null. That null reaches the filter below and is ignored there.
        handleDeviceAppeared(associationInfo.deviceMacAddress?.toString())
    }

    @Deprecated("Deprecated in Java")
    override fun onDeviceAppeared(address: String) {
        handleDeviceAppeared(address)
    }

    /**
     * Disappearance is only logged. Nothing is stopped or woken here.
     */
    override fun onDeviceDisappeared(associationInfo: AssociationInfo) {
        Log.d(LOG_TAG, "Shelly compagnon hors portee: ${associationInfo.deviceMacAddress}")
    }

    @Deprecated("Deprecated in Java")
    override fun onDeviceDisappeared(address: String) {
        Log.d(LOG_TAG, "Shelly compagnon hors portee: $address")
    }

    // Filtre reutilise par les deux overloads (AssociationInfo et String) de
    // onDeviceAppeared. On compare l'adresse MAC recue par le framework avec celle sauvee dans
    // SecureDeviceStore (sans tenir compte de la casse) et on ne reveille la surveillance qu'en
    // cas de correspondance. Ignore si le bouton Shelly externe est desactive.
    private fun handleDeviceAppeared(address: String?) {
        // The store is read on each event, so a changed setting or saved address applies without
        // restarting this service.
        val store = SecureDeviceStore(this)
        if (!store.isShellyExternalButtonEnabled) return
        val expectedAddress = store.bluButtonAddress
        if (address.isNullOrBlank() || expectedAddress.isNullOrBlank()) return
        // The event is ignored when the address differs from the saved one, ignoring case.
        if (!address.equals(expectedAddress, true)) return

        Log.i(LOG_TAG, "Shelly compagnon detecte ecran eteint: $address")
        // Any error from starting the service is logged, not rethrown, so this callback always
        // returns normally.
        runCatching {
            ContextCompat.startForegroundService(
                this,
                Intent(this, SosForegroundService::class.java)
                    .setAction(SosForegroundService.ACTION_BLU_COMPANION_APPEARED)
                    .putExtra(SosForegroundService.EXTRA_BLU_ADDRESS, address)
            )
        }.onFailure { error ->
            Log.e(LOG_TAG, "Impossible de reveiller la surveillance Shelly", error)
        }
    }

    companion object {
        private const val LOG_TAG = "ShellyCompanion"
    }
}
