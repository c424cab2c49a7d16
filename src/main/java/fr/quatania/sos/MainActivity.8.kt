package fr.quatania.sos

import android.os.Build
import androidx.activity.ComponentActivity
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import fr.quatania.sos.network.SosApi
import fr.quatania.sos.storage.SecureDeviceStore
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

class MainActivity : ComponentActivity() {
  companion object {
    private const val CLIENT_NOTIFICATION_POPUP_REFRESH_MS = 15_000L
  }

  lateinit var store: SecureDeviceStore
  /**
   * SupervisorJob keeps one failed child from cancelling the others.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

  private var notificationRefreshJob: Job? = null

  val chatMessages: SnapshotStateList<MobileChatMessage> = mutableStateListOf()

  val snackbarHostState = SnackbarHostState()

  fun activateFromPayload(rawPayload: String) {
    scope.launch {
      try {
        val payload = parseActivation(rawPayload)
        val api = SosApi(payload.apiBaseUrl)
        val activation = api.activate(payload.activationCode, Build.MODEL)
        // The store is written only after activate succeeds, so a failed activation leaves earlier
        // values untouched.
        store.apiBaseUrl = payload.apiBaseUrl
        store.deviceId = activation.deviceId
        store.mobileToken = activation.token
        store.activatedAt = System.currentTimeMillis()
        refreshAccountCapabilities()
        syncDeviceConfig()
        syncProfilePhoto()
        startNotificationRefresh()
        refreshSafeZones()
        sessionStatus = "Telephone active: ${activation.deviceId}"
        recordHistory("ACTIVATION", "Application activee", "Telephone rattache au centre de protection.")
        snackbarHostState.showSnackbar("Activation reussie")
      } catch (error: Exception) {
        sessionStatus = "Activation impossible: ${error.message}"
        snackbarHostState.showSnackbar("Erreur: ${error.message}")
      }
    }
  }

  fun refreshAccountCapabilities() {
    val baseUrl = store.apiBaseUrl ?: "https://sos.example"
    // A base URL that is not HTTPS skips the capability refresh.
    if (!baseUrl.startsWith("https://")) return
    scope.launch {
      refreshAccountCapabilities(baseUrl, store)
    }
  }

  fun logoutMobileAccount() {
    // This blocks repeated logouts. The finally block resets the flag on success and on failure.
    if (accountLogoutInProgress) return
    val logoutKey = store.accountLogoutKey ?: return
    val apiBaseUrl = store.apiBaseUrl ?: return
    accountLogoutInProgress = true
    scope.launch {
      try {
        val occurredAt = Instant.now()
        val pendingPayload = JSONObject()
          .put("occurred_at", occurredAt.toString())
        criticalLocation.lastKnownForLogout()?.let { fix ->
          val capturedAt = Instant.now().minusMillis(fix.ageMillis()).coerceAtMost(occurredAt)
          pendingPayload.put(
            "position",
            JSONObject()
              .put("lat", fix.latitude)
              .put("lng", fix.longitude)
              .put("accuracy", fix.accuracy)
              .put("captured_at", capturedAt.toString()),
          )
        }
        val pending = JSONObject()
          .put("url", apiBaseUrl)
          .put("key", logoutKey)
          .put("event", pendingPayload)
        // Archive the pending logout event locally before wiping the account.
        check(store.clearActivation(pending.toString())) { "Archivage local indisponible" }
        clearLocalAccount("Compte déconnecté")
        MobileLogoutJob.schedule(this@MainActivity)
        if (networkConnected) {
          // Cleanup runs in its own coroutine, so the finally block does not wait for it.
          scope.launch {
            logoutMobileAccountCleanup(this@MainActivity)
          }
        }
      } catch (failure: Exception) {
        // Cancellation is rethrown so that a cancelled scope does not show up as a logout error in
        // the snackbar.
        if (failure is CancellationException) throw failure
        snackbarHostState.showSnackbar(failure.message ?: "Déconnexion impossible")
      } finally {
        accountLogoutInProgress = false
      }
    }
  }

  fun clearLocalAccount(status: String) {
    stopLiveStream()
    stopSosForegroundService()
    stopEscortForegroundService()
    criticalLocation.stopEscortTracking()
    clearHelpFlow()
    clearActiveEscortState(store)
    activeEscortId = null
    escortCompletionSummary = null
    escortFavorites = emptyList()
    mobileSiaConfig = null
    mobileSiaLastResult = null
    chatOpen = false
    chatMessages.clear()
    safeZones = emptyList()
    historyEntries = emptyList()
    notificationRefreshJob?.cancel()
    clientNotifications = emptyList()
    profilePhotoFile().delete()
    profilePhotoVersion += 1
    showAccountLogout = false
    sessionStatus = status
    refreshAccountCapabilities()
  }

  fun startNotificationRefresh() {
    // The old job is cancelled first, so only one polling loop ever runs.
    notificationRefreshJob?.cancel()
    if (!store.isActivated) {
      clientNotifications = emptyList()
      return
    }
    notificationRefreshJob = scope.launch {
      // The loop stops once the store is no longer activated, polling every 15 s.
      while (isActive && store.isActivated) {
        refreshClientNotifications(true)
        delay(CLIENT_NOTIFICATION_POPUP_REFRESH_MS)
      }
    }
  }

}
