package fr.quatania.sos

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.core.content.ContextCompat
import fr.quatania.sos.bluetooth.ShellyButtonPress
import fr.quatania.sos.network.MobileNotification
import fr.quatania.sos.network.SosApi
import fr.quatania.sos.storage.SecureDeviceStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * SupervisorJob keeps one failed launch from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    internal val snackbarHostState = SnackbarHostState()
    lateinit var store: SecureDeviceStore
        private set

    internal fun deleteSafeZone(safeZoneId: String) {
        val baseUrl = store.apiBaseUrl ?: return
        val token = store.mobileToken ?: return
        scope.launch {
            safeZonesSyncing = true
            runCatching {
                SosApi(baseUrl).deleteSafeZone(token, safeZoneId)
            }.onSuccess {
                // The local list changes only after the server confirms the deletion.
                safeZones = safeZones.filterNot { it.id == safeZoneId }
                snackbarHostState.showSnackbar("Safe Zone supprimee")
            }.onFailure { error ->
                snackbarHostState.showSnackbar("Suppression impossible : ${error.message}")
            }
            // Reached after both success and failure, so the syncing flag never stays set.
            safeZonesSyncing = false
        }
    }

    private fun showClientSystemNotification(item: MobileNotification) {
        // From Android 13, posting needs the POST_NOTIFICATIONS grant; without it the item is
        // dropped with no notification shown.
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        val manager = getSystemService(NotificationManager::class.java)
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request code 0 means every notification shares one PendingIntent, and
        // FLAG_UPDATE_CURRENT rewrites it each time.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = AppNotificationSound.CENTER.builder(
            this,
            store
        )
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(item.title)
            .setContentText(item.message)
            .setStyle(Notification.BigTextStyle().bigText(item.message))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setCategory(Notification.CATEGORY_MESSAGE)
            .build()
        // The notification id is the hash of the item id, so a repeat of the same item replaces
        // its notification instead of stacking a second one.
        manager.notify(item.id.hashCode(), notification)
    }

    internal fun dissociatePhone() {
        // Dissociation is refused while an event or escort is active.
        if (store.activeEventId != null || store.activeEscortId != null) {
            scope.launch {
                snackbarHostState.showSnackbar(
                    message = "Impossible de dissocier le téléphone pendant une protection active.",
                    duration = SnackbarDuration.Long
                )
            }
            return
        }
        val baseUrl = store.apiBaseUrl ?: return
        val token = store.mobileToken ?: return
        scope.launch {
            dissociatePhoneRequest(baseUrl, token, this@MainActivity)
        }
    }

    internal fun saveEscortFavorite(favorite: EscortFavoriteAddress) {
        // Match by id first, then by an entry at nearly the same coordinates.
        val previous = escortFavorites.firstOrNull { it.id == favorite.id } ?: escortFavorites.firstOrNull {
            // 0.00001 degrees of latitude is about 1.1 m.
            kotlin.math.abs(it.latitude - favorite.latitude) < 0.00001 && kotlin.math.abs(it.longitude - favorite.longitude) < 0.00001
        }
        escortFavorites = if (previous == null) {
            (listOf(favorite) + escortFavorites).take(12)
        } else {
            // The entry keeps the stored id; pinned comes from the new value only on an id match,
            // so a coordinate match keeps the old pin.
            val merged = favorite.copy(
                id = previous.id,
                pinned = if (previous.id == favorite.id) favorite.pinned else previous.pinned
            )
            escortFavorites.map { item -> if (item.id == previous.id) merged else item }
        }
        store.escortFavoriteAddresses = encodeEscortFavorites(escortFavorites)
        val message = if (previous == null) "Destination ajout\u00e9e" else "Destination mise \u00e0 jour"
        scope.launch { snackbarHostState.showSnackbar(message) }
    }

    internal fun deleteEscortFavorite(favoriteId: String) {
        escortFavorites = escortFavorites.filterNot { it.id == favoriteId }
        store.escortFavoriteAddresses = encodeEscortFavorites(escortFavorites)
        // Clear any button binding to this favorite before reloading button state.
        store.clearBluButtonFavorite(favoriteId)
        refreshBluButtonState()
        scope.launch { snackbarHostState.showSnackbar("Adresse retiree des favoris") }
    }

    private fun refreshBluButtonState() {
        bluButtonAddress = store.bluButtonAddress
        bluButtonName = store.bluButtonName
        externalButtonMode = store.externalButtonMode
        mobileAppMode = store.mobileAppMode
        bluButtonActionConfigs = ShellyButtonPress.entries.associateWith { action -> store.getBluButtonActionConfig(action) }
        bluButtonLastDetectedAt = store.bluButtonLastDetectedAt
        bluButtonBattery = store.bluButtonBattery
        bluButtonRssi = store.bluButtonRssi
    }

    companion object
}
