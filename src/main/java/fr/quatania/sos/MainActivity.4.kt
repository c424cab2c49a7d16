package fr.quatania.sos

import android.content.SharedPreferences
import android.location.LocationManager
import android.net.ConnectivityManager
import androidx.activity.ComponentActivity
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import fr.quatania.sos.location.CriticalLocationManager
import fr.quatania.sos.network.MobileNotification
import fr.quatania.sos.network.SafeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * SupervisorJob stops one failed child, such as a snackbar, from cancelling the others; Main
     * lets children update Compose state.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    internal val snackbarHostState = SnackbarHostState()

    /**
     * Lazy because these calls need the attached context, which a field initializer runs before;
     * the same holds for the services below.
     */
    private val permissionOnboardingPrefs: SharedPreferences by lazy {
        getSharedPreferences("permission_onboarding", MODE_PRIVATE)
    }
    private val fusedLocation: FusedLocationProviderClient by lazy { LocationServices.getFusedLocationProviderClient(this) }
    private val criticalLocation: CriticalLocationManager by lazy { CriticalLocationManager(this, fusedLocation) }
    private val connectivityManager: ConnectivityManager by lazy { getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager }
    private val locationManager: LocationManager by lazy { getSystemService(LOCATION_SERVICE) as LocationManager }

    /**
     * Holds a live start waiting for camera and microphone grants. A denial keeps it, so a later
     * grant still starts the stream.
     */
    private var pendingLiveStart: PendingLiveStart? = null

    internal var clientNotifications by mutableStateOf<List<MobileNotification>>(emptyList())
        private set

    internal var emergencyContacts by mutableStateOf("")

    internal var safeZones by mutableStateOf<List<SafeZone>>(emptyList())

    internal var safeZonesSyncing by mutableStateOf(false)
        private set

    internal var onboardingPermissionState by mutableStateOf(OnboardingPermissionState())
        private set

    internal var permissionOnboardingVisible by mutableStateOf(false)

    internal var permissionOnboardingInitialStep by mutableStateOf(PermissionOnboardingStep.Location)
        private set

    internal var permissionOnboardingCorrectionMode by mutableStateOf(false)
        private set

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != RC_PERMS) return
        // Runs before the pending check so onboarding state follows every result, even when no
        // live start is waiting.
        refreshPermissionOnboarding(autoShow = false)
        val pending = pendingLiveStart ?: return
        if (hasMediaPermissions()) {
            // Cleared before starting, so a repeated result cannot start the same stream twice.
            pendingLiveStart = null
            startLiveStream(pending.eventId, pending.sirenSource)
        } else {
            setSessionStatus("Camera et micro requis pour le live")
            // showSnackbar suspends until it is dismissed, so it runs in its own coroutine.
            scope.launch {
                snackbarHostState.showSnackbar(
                    message = "Autorisez la camera et le micro pour transmettre le live au centre.",
                    duration = SnackbarDuration.Long,
                )
            }
        }
    }

    companion object {
        private const val RC_PERMS = 84
    }
}
