package fr.quatania.sos

import android.Manifest
import android.content.pm.PackageManager
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.mutableStateListOf
import androidx.core.app.ActivityCompat
import androidx.core.location.LocationManagerCompat
import com.google.android.gms.location.Priority
import fr.quatania.sos.location.GpsReliability
import fr.quatania.sos.network.SosApi
import fr.quatania.sos.storage.SecureDeviceStore
import fr.quatania.sos.webrtc.isLikelyEmulator
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * SupervisorJob keeps one failing launched job from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    internal lateinit var store: SecureDeviceStore

    private val locationTrail = mutableStateListOf<LocationTrailPoint>()

    internal val snackbarHostState = SnackbarHostState()

    internal fun saveContacts(jsonContacts: String) {
        val oldSharedContacts = trustedContactsForCenter(emergencyContacts)
        val syncedContacts = trustedContactsForCenter(jsonContacts)
        // Only the contacts returned by trustedContactsForCenter are compared, so edits outside
        // that subset are saved locally without any server call.
        val contactsChanged = syncedContacts != oldSharedContacts
        // The store is written before the network sync, so a failed sync still keeps the new
        // contacts and only shows a snackbar.
        store.emergencyContacts = jsonContacts
        emergencyContacts = jsonContacts
        recordHistory("CONTACT", "Contacts mis a jour")
        if (contactsChanged && store.isActivated) {
            scope.launch {
                try {
                    // If any of the !! values is null, the exception is caught below and reported
                    // as a sync failure.
                    SosApi(store.apiBaseUrl!!).updateEmergencyContacts(
                        token = store.mobileToken!!,
                        deviceId = store.deviceId!!,
                        contacts = syncedContacts
                    )
                    snackbarHostState.showSnackbar("Contacts d'urgence mis a jour")
                } catch (e: Exception) {
                    snackbarHostState.showSnackbar("Sauvegarde locale. Sync impossible: ${e.message}")
                }
            }
        }
    }

    /**
     * The callback runs only with a fresh fix. When permission is missing, the fix is null or
     * stale, or the lookup fails, it is never called.
     */
    private fun withLastLocation(callback: (Double, Double, Float?, Float?) -> Unit) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ensurePermissions()
            setGpsStatus("Permission GPS requise")
            return
        }
        fusedLocation.lastLocation
            .addOnSuccessListener { location ->
                if (location == null || !isLocationFresh(location)) {
                    setGpsAvailable(false)
                    setGpsStatus("Position GPS indisponible")
                    return@addOnSuccessListener
                }
                updateCurrentLocation(location.latitude, location.longitude, location.accuracy, location.speed)
                callback(location.latitude, location.longitude, location.accuracy, location.speed)
            }
            .addOnFailureListener { setGpsStatus("Erreur GPS: ${it.message}") }
    }

    /**
     * Unlike withLastLocation, every failure off an emulator calls onUnavailable so the caller can
     * go on. On an emulator, the callback gets the test position with null accuracy and speed.
     */
    private fun withLastLocationOrFallback(onUnavailable: (() -> Unit)? = null, callback: (Double, Double, Float?, Float?) -> Unit) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ensurePermissions()
            setGpsStatus("Permission GPS requise")
            onUnavailable?.invoke()
            return
        }
        fusedLocation.lastLocation
            .addOnSuccessListener { location ->
                if (location == null || !isLocationFresh(location)) {
                    setGpsAvailable(false)
                    // Emulators usually have no fix, so a fixed test position is used there.
                    if (isLikelyEmulator()) {
                        val lat = 43.9982
                        val lng = 4.8731
                        updateCurrentLocation(lat, lng, null, null)
                        setGpsStatus("GPS emulateur indisponible: position de test utilisee")
                        callback(lat, lng, null, null)
                    } else {
                        setGpsStatus("Position GPS indisponible")
                        // The report runs in the background, and onUnavailable is called without
                        // waiting for it.
                        scope.launch { reportLocationUnavailable() }
                        onUnavailable?.invoke()
                    }
                    return@addOnSuccessListener
                }
                updateCurrentLocation(location.latitude, location.longitude, location.accuracy, location.speed)
                callback(location.latitude, location.longitude, location.accuracy, location.speed)
            }
            .addOnFailureListener {
                setGpsAvailable(false)
                if (isLikelyEmulator()) {
                    val lat = 43.9982
                    val lng = 4.8731
                    updateCurrentLocation(lat, lng, null, null)
                    setGpsStatus("GPS emulateur en erreur: position de test utilisee")
                    callback(lat, lng, null, null)
                } else {
                    setGpsStatus("Erreur GPS: ${it.message}")
                    scope.launch {
                        reportLocationError(it)
                    }
                    onUnavailable?.invoke()
                }
            }
    }

    private fun sendGps(eventId: String) {
        withLastLocation { lat, lng, accuracy, speed ->
            scope.launch {
                sendGpsReport(eventId, lat, lng, accuracy, speed)
            }
        }
    }

    private suspend fun sendFinalEscortLocation(escortId: String) {
        // The latest escort fix is preferred over a recent peek. With neither, the heartbeat is
        // sent with null coordinates and LOST.
        val fix = criticalLocation.latestEscortFix() ?: criticalLocation.peekRecentFix()
        val reliability = fix?.reliability() ?: GpsReliability.LOST
        // runCatching swallows every failure, including null !! values, so this final heartbeat is
        // best effort.
        runCatching {
            SosApi(store.apiBaseUrl!!).sendEscortHeartbeat(
                escortId,
                null,
                fix?.latitude,
                fix?.longitude,
                fix?.accuracy,
                reliability != GpsReliability.LOST,
                fix?.speed,
                reliability.name,
                batteryLevel(),
                if (networkConnected) "CONNECTED" else "AUCUN",
                currentLocalHour(),
                store.mobileToken!!,
                1000L,
            )
        }
    }

    /**
     * This gives an hour from 0 to 23 in the device's default time zone.
     */
    private fun currentLocalHour(): Int = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY)

    companion object

    /**
     * This only updates state. Unlike withLastLocation, it never asks for permission.
     */
    private fun refreshCurrentLocation() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            setGpsAvailable(false)
            return
        }
        if (!LocationManagerCompat.isLocationEnabled(locationManager)) {
            setGpsAvailable(false)
            return
        }
        // This requests a new fix instead of the cached lastLocation.
        fusedLocation.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null)
            .addOnSuccessListener { location ->
            if (location == null || !isLocationFresh(location)) {
                setGpsAvailable(false)
                return@addOnSuccessListener
            }
            updateCurrentLocation(location.latitude, location.longitude, location.accuracy, location.speed)
            }
            .addOnFailureListener { setGpsAvailable(false) }
    }

    private var lastLocationFixAtElapsedRealtime: Long = 0L

    private fun updateCurrentLocation(latitude: Double, longitude: Double, accuracy: Float?, speed: Float?) {
        // The monotonic clock keeps the fix time unaffected by wall-clock changes.
        lastLocationFixAtElapsedRealtime = SystemClock.elapsedRealtime()
        // Availability reflects whether location services are on right now, not just that a fix
        // arrived.
        setGpsAvailable(LocationManagerCompat.isLocationEnabled(locationManager))
        setCurrentLatitude(latitude)
        setCurrentLongitude(longitude)
        setCurrentAccuracy(accuracy)
        setCurrentSpeed(speed)
        // Skip near-duplicate points and keep the trail to the last 40 entries.
        val last = locationTrail.lastOrNull()
        // A point is added only if latitude or longitude moves more than 0.00002 degrees, about 2
        // m of latitude. For example, going from 43.99820 to 43.99821 is skipped.
        if (last == null || abs(last.latitude - latitude) > 0.00002 || abs(last.longitude - longitude) > 0.00002) {
            locationTrail.add(LocationTrailPoint(latitude, longitude))
            // The oldest points are dropped from the front, so the trail never holds more than 40.
            while (locationTrail.size > 40) locationTrail.removeAt(0)
        }
    }

    /**
     * The history is reread after appending, so the shown entries match what was stored.
     */
    internal fun recordHistory(type: String, title: String, detail: String = "", session: HistorySessionRef? = null) {
        appendAppHistory(store, type, title, detail, session)
        setHistoryEntries(readAppHistory(store))
    }
}
