package fr.quatania.sos

import androidx.activity.ComponentActivity
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import fr.quatania.sos.network.SosApi
import fr.quatania.sos.storage.SecureDeviceStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    lateinit var store: SecureDeviceStore
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    val snackbarHostState = SnackbarHostState()

    /**
     * Does nothing without a stored base URL and token. Network or parsing failures are swallowed,
     * so the current list stays as it was.
     */
    suspend fun refreshClientNotifications(showSystemNotification: Boolean) {
        val baseUrl = store.apiBaseUrl ?: return
        val token = store.mobileToken ?: return

        runCatching {
            SosApi(baseUrl).fetchNotifications(token)
        }.onSuccess { notifications ->
            // Ignore the result if the device token changed while fetching.
            if (store.mobileToken == token) {
                setClientNotifications(notifications)
                // Takes the first unread entry in the order the server returned.
                val latestUnread = notifications.firstOrNull { it.readAt == null }
                if (showSystemNotification && latestUnread != null) {
                    val prefs = getSharedPreferences("client-notifications", MODE_PRIVATE)
                    // The shown id is kept in SharedPreferences, so the same unread item pops up
                    // only once, even across restarts. A different first unread id triggers a new
                    // notification.
                    if (prefs.getString("last_shown_id", null) != latestUnread.id) {
                        showClientSystemNotification(latestUnread)
                        prefs.edit().putString("last_shown_id", latestUnread.id).apply()
                    }
                }
            }
        }
    }

    fun markClientNotificationRead(notificationId: String) {
        val baseUrl = store.apiBaseUrl ?: return
        val token = store.mobileToken ?: return

        scope.launch {
            runCatching {
                SosApi(baseUrl).markNotificationRead(token, notificationId)
            }.onSuccess {
                // Reloads without a system notification, so marking an item read never raises a
                // popup.
                refreshClientNotifications(showSystemNotification = false)
            }
        }
    }

    fun archiveClientNotification(notificationId: String) {
        val baseUrl = store.apiBaseUrl ?: return
        val token = store.mobileToken ?: return

        scope.launch {
            runCatching {
                SosApi(baseUrl).archiveNotification(token, notificationId)
            }.onSuccess {
                refreshClientNotifications(showSystemNotification = false)
            }
        }
    }

    fun refreshSafeZones(showErrors: Boolean = false) {
        // A deactivated device clears its zones before the URL and token are checked.
        if (!store.isActivated) {
            safeZones = emptyList()
            return
        }
        val baseUrl = store.apiBaseUrl ?: return
        val token = store.mobileToken ?: return

        scope.launch {
            setSafeZonesSyncing(true)
            runCatching {
                SosApi(baseUrl).fetchSafeZones(token, currentLatitude, currentLongitude)
            }.onSuccess { zones ->
                // Ignore the result if the device token changed while fetching.
                if (store.mobileToken == token) {
                    // System-managed zones are dropped, so they never appear in this list.
                    safeZones = zones.filterNot { it.systemManaged }
                }
            }.onFailure { err ->
                if (showErrors) {
                    // Failures are silent unless the caller asks for errors.
                    snackbarHostState.showSnackbar("Safe Zones indisponibles : ${err.message}")
                }
            }.also {
                setSafeZonesSyncing(false)
            }
        }
    }

    fun saveSafeZone(draft: SafeZoneDraft) {
        val baseUrl = store.apiBaseUrl ?: return
        val token = store.mobileToken ?: return

        scope.launch {
            setSafeZonesSyncing(true)
            runCatching {
                val api = SosApi(baseUrl)
                api.saveSafeZone(
                    token,
                    draft.zoneType,
                    draft.label,
                    draft.address,
                    draft.latitude,
                    draft.longitude,
                    draft.radiusMeters,
                    draft.id
                )
            }.onSuccess { zone ->
                // An edit replaces the zone in place; a new zone goes first, keeping at most 50.
                safeZones = if (draft.id != null) {
                    // If the edited id is not in the list, the list is left unchanged.
                    safeZones.map { if (it.id == zone.id) zone else it }
                } else {
                    (listOf(zone) + safeZones.filterNot { it.id == zone.id }).take(50)
                }
                snackbarHostState.showSnackbar(
                    if (draft.id == null) "Lieu sûr ajouté" else "Lieu sûr modifié"
                )
            }.onFailure { err ->
                snackbarHostState.showSnackbar(
                    "Enregistrement impossible : ${err.message}",
                    duration = SnackbarDuration.Long
                )
            }.also {
                // Runs after either outcome. showSnackbar suspends until the snackbar is
                // dismissed, so the syncing flag stays set while the message is on screen.
                setSafeZonesSyncing(false)
            }
        }
    }

    companion object
}
