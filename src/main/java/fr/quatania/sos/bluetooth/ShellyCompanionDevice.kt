package fr.quatania.sos.bluetooth

import android.companion.CompanionDeviceManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.annotation.RequiresApi

object ShellyCompanionDevice {

    private const val LOG_TAG = "ShellyCompanion"

    // L'observation de presence Companion Device exige Android 12 (Api31) et la fonctionnalite
    // systeme companion_device_setup.
    fun isSupported(context: Context): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_COMPANION_DEVICE_SETUP)

    // Verifie si notre Shelly est enregistre par le systeme comme device compagnon.
    fun isAssociated(context: Context, address: String?): Boolean {
        // Checked here as well as in isSupported so that this method itself guards the call to the
        // API 31 helper below.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false
        if (!isSupported(context) || address.isNullOrBlank()) return false
        return isAssociatedApi31(context, address)
    }

    // Variante Api31+ qui interroge CompanionDeviceManager pour savoir si l'adresse demandee
    // figure dans la liste des associations (AssociationInfo a partir d'Api33, adresses texte
    // avant). Toute erreur compte comme une absence d'association.
    @RequiresApi(Build.VERSION_CODES.S)
    private fun isAssociatedApi31(context: Context, address: String): Boolean {
        val manager = context.getSystemService(CompanionDeviceManager::class.java)
        return runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // A null deviceMacAddress gives a null string, which never equals the non-null
                // address. MAC text is compared ignoring case.
                manager.myAssociations.any { it.deviceMacAddress?.toString().equals(address, true) }
            } else {
                @Suppress("DEPRECATION")
                manager.associations.any { it.equals(address, true) }
            }
        }.getOrDefault(false)
    }

    // Active la surveillance systeme du Shelly sauve, si Android a deja cree l'association.
    fun startObserving(context: Context, address: String?): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false
        if (!isAssociated(context, address)) {
            return false
        }
        // address cannot be null here, because isAssociated returns false for a null or blank
        // address.
        return startObservingApi31(context, address!!)
    }

    // Implementation Api31+ de l'observation de presence. Une IllegalStateException
    // (observation deja active pour cette adresse) compte comme un succes.
    @RequiresApi(Build.VERSION_CODES.S)
    private fun startObservingApi31(context: Context, address: String): Boolean {
        return runCatching {
            context.getSystemService(CompanionDeviceManager::class.java)
                .startObservingDevicePresence(address)
            Log.i(LOG_TAG, "Observation compagnon active pour $address")
            true
        }.recoverCatching { error ->
            if (error is IllegalStateException) {
                Log.i(LOG_TAG, "Observation compagnon deja active pour $address")
                true
            } else {
                throw error
            }
        }.onFailure { error ->
            Log.e(LOG_TAG, "Impossible d'observer le Shelly compagnon", error)
        }.getOrDefault(false)
    }

    /**
     * Same guards as startObserving: returns false below API 31 or when the address is not
     * associated.
     */
    fun restartObserving(context: Context, address: String?): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false
        if (!isAssociated(context, address)) {
            return false
        }
        return restartObservingApi31(context, address!!)
    }

    // Stoppe puis redemarre l'observation de presence pour un Shelly donne. Un echec de
    // l'arret est seulement journalise avant de relancer l'observation.
    @RequiresApi(Build.VERSION_CODES.S)
    private fun restartObservingApi31(context: Context, address: String): Boolean {
        val manager = context.getSystemService(CompanionDeviceManager::class.java)
        // Failure to stop is only logged at debug level and never prevents the restart.
        runCatching { manager.stopObservingDevicePresence(address) }
            .onFailure { error ->
                Log.d(LOG_TAG, "Arret observation compagnon ignore pour $address: ${error.message}")
            }
        // Goes back through startObserving, so the association is checked again, and an
        // observation that is still active counts as a success.
        return startObserving(context, address)
    }

    fun removeAssociation(context: Context, address: String?) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        // Unlike start and restart, this does not require an existing association. Dissociating
        // proceeds anyway.
        if (!isSupported(context) || address.isNullOrBlank()) return
        removeAssociationApi31(context, address)
    }

    // Variante Api31+ qui arrete l'observation de presence puis supprime l'association systeme.
    // Les erreurs d'arret sont ignorees, celles de la dissociation sont journalisees.
    @RequiresApi(Build.VERSION_CODES.S)
    private fun removeAssociationApi31(context: Context, address: String) {
        val manager = context.getSystemService(CompanionDeviceManager::class.java)
        // Stop observing before dissociating. The result is ignored, so a device that was never
        // observed does not block removal.
        runCatching { manager.stopObservingDevicePresence(address) }
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Every association with a matching MAC is removed by id. No match removes nothing
                // and logs nothing.
                manager.myAssociations
                    .filter { it.deviceMacAddress?.toString().equals(address, true) }
                    .forEach { manager.disassociate(it.id) }
            } else {
                @Suppress("DEPRECATION")
                manager.disassociate(address)
            }
        }.onFailure { error ->
            Log.w(LOG_TAG, "Dissociation compagnon incomplete pour $address", error)
        }
    }
}
