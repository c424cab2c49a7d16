package fr.quatania.sos

import android.app.NotificationManager
import android.bluetooth.BluetoothDevice
import android.companion.AssociationInfo
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import fr.quatania.sos.bluetooth.ShellyCompanionDevice
import fr.quatania.sos.storage.SecureDeviceStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    companion object

    private lateinit var store: SecureDeviceStore
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private val snackbarHostState = SnackbarHostState()

    private var companionAssociationChooserPending = false

    private var companionAssociationInProgress = false

    private var pendingCompanionAssociationName: String? = null

    private fun finishShellyCompanionAssociation(address: String?) {
        // Both flags are cleared before the address check, so even a rejected result ends the
        // pending association.
        companionAssociationInProgress = false
        companionAssociationChooserPending = false
        val expected = store.bluButtonAddress
        val target = address ?: expected
        // A missing address falls back to the stored button, so only a blank store or a different
        // device (compared ignoring case) is rejected.
        if (target.isNullOrBlank() || expected.isNullOrBlank() || !target.equals(expected, ignoreCase = true)) {
            Log.w("ShellyCompanion", "Association compagnon ignoree: attendu=$expected obtenu=$target")
            return
        }
        val started = ShellyCompanionDevice.startObserving(this, target)
        startBluetoothMonitoringIfAssociated()
        val status = if (started) "Mode ecran eteint active" else "Association compagnon Shelly enregistree"
        recordHistory("BLUETOOTH", status, pendingCompanionAssociationName ?: store.bluButtonName.orEmpty())
        scope.launch {
            snackbarHostState.showSnackbar(
                message = if (started) "Mode ecran eteint actif. Android reveillera l'app au prochain appui Shelly." else "Shelly associe au systeme, mais observation ecran eteint non confirmee.",
                duration = SnackbarDuration.Long
            )
        }
    }

    private fun extractCompanionAssociationAddress(data: Intent?): String? {
        // Any parsing failure yields null, which then falls back to the stored address.
        return runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                data?.getParcelableExtra("android.companion.extra.ASSOCIATION", AssociationInfo::class.java)?.deviceMacAddress?.toString()
            } else {
                @Suppress("DEPRECATION")
                data?.getParcelableExtra<BluetoothDevice>("android.companion.extra.DEVICE")?.address
            }
        }.getOrNull()
    }

    private fun requestBluFullScreenIntentIfNeeded() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            if (store.bluFullScreenIntentPrompted) return
            val notificationManager = getSystemService(NotificationManager::class.java)
            if (notificationManager.canUseFullScreenIntent()) return
            // The flag is set before launching, so this settings screen is offered at most once,
            // even if the launch fails.
            store.bluFullScreenIntentPrompted = true
            runCatching {
                startActivity(Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT).apply {
                    data = Uri.parse("package:$packageName")
                })
            }
        }
    }

    private fun configureLockScreenPresentation() {
        // Below API 27 the same behaviour needs window flags instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
    }

    private fun handleLaunchIntent(intent: Intent?) {
        when (intent?.action) {
            "fr.quatania.sos.action.BLU_BUTTON_DETECTED" -> setSessionStatus("Appui Bluetooth detecte ecran eteint")
            "fr.quatania.sos.action.BLU_SAFETY_PROMPT" ->
                setBluSafetyPromptRequest(System.currentTimeMillis())
            "fr.quatania.sos.action.WKF300_LIVE" -> {
                // When the external button is disabled, this intent is ignored without any status
                // change.
                if (!store.isWkf300ExternalButtonEnabled()) return
                // When the extra is absent, the current active event is reused. A blank result
                // starts nothing.
                val eventId = intent.getStringExtra("wkf300_event_id") ?: store.activeEventId
                if (!eventId.isNullOrBlank()) {
                    store.activeEventId = eventId
                    setSessionStatus("SOS WKF300 detecte - demarrage live")
                    startLiveStream(eventId, SosSirenSource.BLUETOOTH, true)
                }
            }
        }
    }

    private fun requestBluBackgroundExecutionIfNeeded(): Boolean {
        if (store.bluButtonAddress.isNullOrBlank()) return false
        if (store.bluBatteryOptimizationPromptedV3) return false
        val powerManager = getSystemService(PowerManager::class.java)
        if (powerManager.isIgnoringBatteryOptimizations(packageName)) return false
        // The flag is set first, so the battery prompt appears once per install, whichever screen
        // ends up shown.
        store.bluBatteryOptimizationPromptedV3 = true
        val launched = runCatching {
            startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                data = Uri.parse("package:$packageName")
            })
        }.isSuccess

        // Fall back to the app details screen when the direct request cannot be shown
        if (!launched) {
            startActivity(Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", packageName, null)
            ))
        }

        // True means a settings screen was requested, not that the exemption was granted.
        return true
    }

    private fun requestBluAutoStartIfNeeded() {
        if (store.bluButtonAddress.isNullOrBlank()) return
        if (store.bluAutoStartPrompted) return
        if (!Build.MANUFACTURER.equals("Xiaomi", ignoreCase = true)) return

        val intent = Intent().apply {
            component = ComponentName(
                "com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity"
            )
        }
        // When this activity cannot be resolved, the method returns without setting the flag.
        if (intent.resolveActivity(packageManager) == null) return
        runCatching {
            Toast.makeText(this, "Activez le demarrage automatique pour FTD84 SOS", Toast.LENGTH_LONG).show()
            startActivity(intent)
            // The flag is set only after the launch succeeds, so a failed launch is retried on a
            // later call.
            store.bluAutoStartPrompted = true
        }
    }

}
