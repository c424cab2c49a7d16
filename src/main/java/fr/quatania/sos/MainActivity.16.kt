package fr.quatania.sos

import android.bluetooth.le.ScanFilter
import android.companion.AssociationInfo
import android.companion.AssociationRequest
import android.companion.BluetoothLeDeviceFilter
import android.companion.CompanionDeviceManager
import android.content.Intent
import android.content.IntentSender
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.core.content.ContextCompat
import fr.quatania.sos.ble.wkf300.Wkf300BleForegroundService
import fr.quatania.sos.ble.wkf300.Wkf300Repository
import fr.quatania.sos.bluetooth.ShellyCompanionDevice
import fr.quatania.sos.storage.SecureDeviceStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    companion object

    /**
     * SupervisorJob keeps one failed snackbar coroutine from cancelling the others in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var companionAssociationInProgress = false
    private var companionAssociationChooserPending = false
    private var pendingCompanionAssociationAddress: String? = null
    private var pendingCompanionAssociationName: String? = null
    private var companionUpgradeScheduled = false
    private lateinit var store: SecureDeviceStore
    private lateinit var wkf300Repository: Wkf300Repository
    private val handler = Handler(Looper.getMainLooper())
    private val snackbarHostState = SnackbarHostState()

    private lateinit var companionAssociationLauncher: ActivityResultLauncher<IntentSenderRequest>

    private fun startWkf300MonitoringIfEnabled() {
        // Monitoring also needs at least one enabled profile, otherwise there is nothing to watch.
        if (!store.isWkf300ExternalButtonEnabled() || !wkf300Repository.enabled || wkf300Repository.profiles().none { it.enabled }) return
        // A failed start is shown as a session status instead of crashing the activity.
        runCatching { Wkf300BleForegroundService.start(this) }.onFailure { setSessionStatus("Surveillance WKF300 indisponible: ${it.message}") }
    }
    private fun startBluetoothMonitoringIfAssociated() {
        if (!store.isShellyExternalButtonEnabled) return
        store.bluButtonAddress?.takeIf { it.isNotBlank() } ?: return
        ShellyCompanionDevice.startObserving(this, store.bluButtonAddress)
        runCatching {
            val intent = Intent(this, SosForegroundService::class.java).apply { action = "fr.quatania.sos.action.START_BLU_MONITOR" }
            ContextCompat.startForegroundService(this, intent)
        }.onFailure { setSessionStatus("Surveillance du bouton Bluetooth indisponible: ${it.message}") }
        val backgroundSettingsOpened = requestBluBackgroundExecutionIfNeeded()
        // At most one settings screen is requested here: auto-start is asked for only if the
        // background-execution screen was not opened.
        if (!backgroundSettingsOpened) requestBluAutoStartIfNeeded()
        requestBluFullScreenIntentIfNeeded()
    }


    private fun scheduleStoredBluCompanionAssociationIfNeeded() {
        // This flag is set only below, so the automatic request is scheduled at most once per
        // activity instance.
        if (!store.isShellyExternalButtonEnabled || companionUpgradeScheduled || !::store.isInitialized) return
        val address = store.bluButtonAddress ?: return
        if (!ShellyCompanionDevice.isSupported(this)) return
        if (ShellyCompanionDevice.isAssociated(this, address)) {
            ShellyCompanionDevice.startObserving(this, address)
            return
        }
        // Without scan permissions nothing is scheduled and the flag stays false, so a later call
        // can try again.
        if (missingBluetoothScanPermissions().isNotEmpty()) return

        companionUpgradeScheduled = true
        // Delay the association request so the activity is fully shown first.
        handler.postDelayed({
            // The address is read again when the delay ends, because it may have been changed or
            // cleared during the 1.5 s wait.
            val currentAddress = store.bluButtonAddress ?: return@postDelayed
            if (ShellyCompanionDevice.isAssociated(this, currentAddress)) {
                ShellyCompanionDevice.startObserving(this, currentAddress)
            } else {
                requestShellyCompanionAssociation(currentAddress, store.bluButtonName, manual = false)
            }
        }, 1_500L)
    }

    private fun requestShellyCompanionAssociation(address: String, name: String?, manual: Boolean): Boolean {
        if (Build.VERSION.SDK_INT < 31) return false
        if (!ShellyCompanionDevice.isSupported(this)) return false

        if (ShellyCompanionDevice.isAssociated(this, address)) {
            val observed = ShellyCompanionDevice.startObserving(this, address)
            // Only manual requests report whether screen-off observation actually started.
            if (manual) scope.launch {
                snackbarHostState.showSnackbar(
                    message = if (observed) "Mode ecran eteint actif pour le Shelly." else "Shelly associe, mais observation ecran eteint indisponible.",
                    duration = SnackbarDuration.Long
                )
            }
            return observed
        }
        // An association already underway counts as a success, so a second associate() call is
        // never issued while the first is pending.
        if (companionAssociationInProgress) return true

        companionAssociationInProgress = true
        pendingCompanionAssociationAddress = address
        pendingCompanionAssociationName = name
        // Only automatic requests warn that a system prompt is coming, because nothing on screen
        // asked for it.
        if (!manual) scope.launch {
            snackbarHostState.showSnackbar(
                message = "Autorisation Android requise pour le bouton ecran eteint. Appuyez sur le Shelly si Android le demande.",
                duration = SnackbarDuration.Long
            )
        }

        val associationRequest = try {
            val scanFilter = ScanFilter.Builder().setDeviceAddress(address).build()
            val deviceFilter = BluetoothLeDeviceFilter.Builder().setScanFilter(scanFilter).build()
            AssociationRequest.Builder().addDeviceFilter(deviceFilter).setSingleDevice(true).build()
        } catch (e: IllegalArgumentException) {
            companionAssociationInProgress = false
            Log.e("ShellyCompanion", "Adresse Shelly invalide pour association compagnon", e)
            return false
        }

        val callback = object : CompanionDeviceManager.Callback() {
            @Deprecated("Deprecated in Java")
            override fun onDeviceFound(chooserLauncher: IntentSender) {
                launchShellyCompanionChooser(chooserLauncher)
            }
            override fun onAssociationPending(intentSender: IntentSender) {
                launchShellyCompanionChooser(intentSender)
            }
            override fun onAssociationCreated(associationInfo: AssociationInfo) {
                val associatedAddress = if (Build.VERSION.SDK_INT >= 33) {
                    associationInfo.deviceMacAddress?.toString()
                } else {
                    null
                }
                // AssociationInfo.deviceMacAddress exists only from API 33, so older releases fall
                // back to the address saved when the request started.
                finishShellyCompanionAssociation(associatedAddress ?: pendingCompanionAssociationAddress)
            }
            override fun onFailure(errorMessage: CharSequence?) {
                companionAssociationInProgress = false
                companionAssociationChooserPending = false
                Log.e("ShellyCompanion", "Association compagnon echouee: $errorMessage")
                scope.launch {
                    snackbarHostState.showSnackbar(
                        message = "Association compagnon echouee: ${errorMessage ?: "erreur systeme"}",
                        duration = SnackbarDuration.Long
                    )
                }
            }
        }

        // Returns true only once the request has been handed to the system. On failure both flags
        // are cleared so another attempt can start.
        return runCatching {
            val manager = getSystemService(CompanionDeviceManager::class.java)
            if (Build.VERSION.SDK_INT >= 33) {
                manager.associate(associationRequest, mainExecutor, callback)
            } else {
                // A null handler delivers callbacks on the main thread, the same thread
                // mainExecutor uses on API 33 and later.
                @Suppress("DEPRECATION")
                manager.associate(associationRequest, callback, null)
            }
            true
        }.onFailure { error ->
            companionAssociationInProgress = false
            companionAssociationChooserPending = false
            Log.e("ShellyCompanion", "Demande association compagnon impossible", error)
            scope.launch {
                snackbarHostState.showSnackbar(
                    message = "Association Android compagnon impossible: ${error.message ?: "erreur systeme"}",
                    duration = SnackbarDuration.Long
                )
            }
        }.getOrDefault(false)
    }

    private fun launchShellyCompanionChooser(intentSender: IntentSender) {
        // The deprecated onDeviceFound and the newer onAssociationPending both lead here, so this
        // flag keeps the system chooser from opening twice for one request.
        if (companionAssociationChooserPending) return
        companionAssociationChooserPending = true
        runCatching {
            companionAssociationLauncher.launch(IntentSenderRequest.Builder(intentSender).build())
        }.onFailure { error ->
            companionAssociationInProgress = false
            companionAssociationChooserPending = false
            Log.e("ShellyCompanion", "Ouverture association compagnon impossible", error)
        }
    }

}
