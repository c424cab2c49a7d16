package fr.quatania.sos

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

import androidx.activity.ComponentActivity
import androidx.compose.material3.SnackbarHostState
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import fr.quatania.sos.network.SosApi
import fr.quatania.sos.storage.SecureDeviceStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import org.json.JSONObject

class MainActivity : ComponentActivity() {
    lateinit var store: SecureDeviceStore
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    val handler = Handler(Looper.getMainLooper())

    private var locationReceiverRegistered = false
    private var connectivityCallbackRegistered = false
    private var centerReachabilityJob: Job? = null
    private var centerReachabilitySuccesses = 0
    private var centerReachabilityFailures = 0
    private var lastLocationFixAtElapsedRealtime = 0L

    val snackbarHostState = SnackbarHostState()

    private val connectivityCallback =
        object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                refreshConnectivityFromSystem()
            }

            override fun onLost(network: Network) {
                refreshConnectivityFromSystem()
            }
        }

    private val locationProvidersReceiver =
        object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                refreshGpsAvailability()
            }
        }

    fun batteryLevel(): Int? {
        val batteryManager = getSystemService(BATTERY_SERVICE) as BatteryManager
        val level = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        // Values outside 0..100, as returned when the property is unsupported, become null.
        return level.takeIf { it in 0..100 }
    }

    private fun isNetworkConnected(): Boolean {
        val capabilities =
            connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork) ?: return false
        // Requiring VALIDATED treats networks without verified internet access, such as captive
        // portals, as disconnected, although the callback request asks only for INTERNET.
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    private fun registerConnectivityMonitoring() {
        if (connectivityCallbackRegistered) return
        runCatching {
            val request =
                NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build()
            connectivityManager.registerNetworkCallback(request, connectivityCallback)
            // Set only if registration did not throw, so a later call retries after a failure.
            connectivityCallbackRegistered = true
        }
    }

    private fun refreshConnectivityFromSystem() {
        // Network callbacks do not arrive on the main thread. Posting keeps these state writes on
        // the main looper, like the polling coroutine.
        handler.post {
            val connected = runCatching { isNetworkConnected() }.getOrDefault(false)
            networkConnected = connected
            // Outside an escort, losing the network marks the centre unreachable at once. During
            // an escort, only the two-failure rule in the polling loop may clear it.
            if (!connected && activeEscortId == null) {
                centerReachable = false
            }
            if (connected && activeEscortId == null) {
                escortConnectivityLost = false
            }
        }
    }

    private fun startCenterReachabilityMonitoring() {
        // Does nothing while a loop is already running or before store is assigned.
        if (centerReachabilityJob?.isActive == true || !this::store.isInitialized) return
        centerReachabilityJob =
            scope.launch {
                while (isActive) {
                    val reachable =
                        if (!store.isActivated || !networkConnected) {
                            false
                        } else {
                            runCatching {
                                SosApi(store.apiBaseUrl ?: "https://sos.example")
                                    .testCenterConnection()
                            }.getOrDefault(false)
                        }

                    // During an escort, two consecutive results are needed before the state changes.
                    if (reachable) {
                        centerReachabilitySuccesses += 1
                        centerReachabilityFailures = 0

                        // During an escort a single result never flips centerReachable: with two
                        // consecutive successes needed, one success after a failure is held back
                        // and re-polled in 30 s. Outside an escort, one result is enough.
                        if (activeEscortId != null && centerReachabilitySuccesses < 2) {
                            delay(30_000)
                            // Skips the shared delay below, so every poll is still 30 s apart.
                            continue
                        }

                        centerReachable = true

                        // The SIA fallback is cleared only when there is neither an active event
                        // nor an escort.
                        if (store.activeEventId == null && activeEscortId == null) {
                            MobileInteractionBus.clearSiaFallback()
                        }

                        if (escortConnectivityLost) {
                            escortConnectivityLost = false
                            snackbarHostState.currentSnackbarData?.dismiss()
                        }
                    } else {
                        centerReachabilityFailures += 1
                        // Each result resets the opposite counter, so only unbroken runs count
                        // towards the two needed.
                        centerReachabilitySuccesses = 0

                        if (activeEscortId != null && centerReachabilityFailures < 2) {
                            delay(30_000)
                            continue
                        }

                        centerReachable = false
                    }

                    delay(30_000)
                }
            }
    }

    private fun registerLocationProviderMonitoring() {
        if (locationReceiverRegistered) return
        val filter =
            IntentFilter().apply {
                addAction(LocationManager.PROVIDERS_CHANGED_ACTION)
                // MODE_CHANGED_ACTION exists only from API 28.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    addAction(LocationManager.MODE_CHANGED_ACTION)
                }
            }
        ContextCompat.registerReceiver(
            this,
            locationProvidersReceiver,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        locationReceiverRegistered = true
    }

    private fun refreshGpsAvailability() {
        val locationEnabled = isLocationServiceEnabled()
        val latestFixRecent =
            lastLocationFixAtElapsedRealtime > 0 &&
                SystemClock.elapsedRealtime() - lastLocationFixAtElapsedRealtime <=
                GPS_FIX_STALE_AFTER_MILLIS
        gpsAvailable = locationEnabled && latestFixRecent
        // gpsStatus is only overwritten when location is off. Otherwise it keeps its previous
        // text.
        if (!locationEnabled) {
            gpsStatus = "GPS désactivé"
        }
    }

    private fun isLocationServiceEnabled(): Boolean =
        runCatching { LocationManagerCompat.isLocationEnabled(locationManager) }
            .getOrDefault(false)

    private fun isLocationFresh(location: Location): Boolean {
        val ageNanos =
            SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos
        // Converts the limit to nanoseconds: 120_000 ms × 1_000_000 = 1.2e11 ns. A negative age,
        // with the fix timestamp after now, also counts as not fresh.
        return ageNanos in 0..GPS_FIX_STALE_AFTER_MILLIS * 1_000_000
    }

    private fun vibrate(pattern: LongArray) {
        val vibrator =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (getSystemService(VibratorManager::class.java)).defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                getSystemService("vibrator") as Vibrator
            }
        if (!vibrator.hasVibrator()) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A repeat index of -1 plays the pattern once.
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1))
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(pattern, -1)
        }
    }

    private fun ensurePermissions() {
        val permissions =
            buildList {
                add(Manifest.permission.ACCESS_FINE_LOCATION)
                add(Manifest.permission.ACCESS_COARSE_LOCATION)
                add(Manifest.permission.CAMERA)
                add(Manifest.permission.RECORD_AUDIO)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    add(Manifest.permission.POST_NOTIFICATIONS)
                }
            }
                .toTypedArray()

        val missing =
            permissions.filter {
                ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
            }
        // Only permissions not yet granted are requested. If all are granted, no prompt appears.
        if (missing.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, missing.toTypedArray(), REQUEST_PERMISSIONS)
        }
    }

    private fun parseActivation(rawPayload: String): ActivationPayload {
        val trimmed = rawPayload.trim()
        return if (trimmed.startsWith("{")) {
            // getString throws if either key is missing. Text not starting with "{" is taken whole
            // as the activation code.
            val json = JSONObject(trimmed)
            ActivationPayload(
                json.getString("activation_code"),
                json.getString("api_base_url")
            )
        } else {
            ActivationPayload(
                trimmed,
                store.apiBaseUrl ?: "https://sos.example"
            )
        }
    }

    companion object {
        private const val GPS_FIX_STALE_AFTER_MILLIS = 120_000L
        private const val REQUEST_PERMISSIONS = 84
    }
}
