package fr.quatania.sos

import android.app.Service
import android.hardware.SensorEventListener
import fr.quatania.sos.sia.MobileSiaSendResult
import fr.quatania.sos.storage.SecureDeviceStore
import java.time.Instant
import java.time.OffsetDateTime
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class SosForegroundService : Service(), SensorEventListener {
  private lateinit var store: SecureDeviceStore
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
  private var localEscortSyncInProgress = false

  companion object

  private suspend fun sendEscortSiaEvent(
    eventId: String?,
    kind: String,
    reason: String,
    send: suspend (Int) -> MobileSiaSendResult
  ) {
    try {
      // A new sequence number is taken before sending, even if the send later fails.
      val mobileSequence = store.nextMobileSiaSequence()
      val mobileSend = send(mobileSequence)
      store.mobileSiaLastResultJson = mobileSend.toJson().toString()
      appendAppHistory(
        store,
        "SIA_MOBILE",
        if (mobileSend.acknowledged) "$kind ACK" else "$kind non acquitte",
        "$reason - ${mobileSend.endpoint ?: "receiver"} - ${mobileSend.status}"
      )
      // The fallback report needs an event id to refer to
      if (!eventId.isNullOrBlank()) {
        reportMobileSiaFallback(eventId, reason, mobileSend, kind)
      }
    } catch (err: Throwable) {
      // Failures are only logged, and the caller never sees them.
      appendAppHistory(store, "SIA_MOBILE", "$kind impossible", err.message ?: "Erreur sender SIA")
    }
  }

  private fun detectLocalEscortArrival(escortSessionId: String): Boolean {
    if (store.escortDestinationType.equals("VIGILANCE", ignoreCase = true)) {
      return false
    }
    val destinationLat = store.escortDestinationLat ?: return false
    val destinationLng = store.escortDestinationLng ?: return false
    val fix = criticalLocation.latestEscortFix()
      ?: criticalLocation.peekRecentFix()
      ?: return false
    val deltaMeters = distanceMetersLocal(fix.latitude, fix.longitude, destinationLat, destinationLng)
    // Radius is 1.5× the fix accuracy, never below 45 m. A null accuracy counts as 0, giving 45 m,
    // and an accuracy of 40 m gives 60 m.
    val radiusMeters = maxOf(45.0, (fix.accuracy ?: 0f).toDouble() * 1.5)
    // A missing speed counts as stationary. Above 1.5 m/s the user is treated as passing through.
    val likelyArrived = deltaMeters <= radiusMeters && (fix.speed ?: 0f) <= 1.5f
    // Any fix outside the radius or too fast clears the pending candidate, so the 20 s dwell
    // restarts from scratch.
    if (!likelyArrived) {
      store.mobileSiaEscortArrivalCandidateAt = 0L
      return false
    }
    val now = System.currentTimeMillis()
    val candidateAt = store.mobileSiaEscortArrivalCandidateAt
    // 0 means no candidate yet. The first qualifying fix only records its time.
    if (candidateAt <= 0L) {
      store.mobileSiaEscortArrivalCandidateAt = now
      return false
    }
    // Arrival needs qualifying fixes at least 20 s after the first one.
    if ((now - candidateAt) < 20_000L) {
      return false
    }
    markLocalEscortArrived(escortSessionId)
    return true
  }

  private fun markLocalEscortArrived(escortSessionId: String) {
    // Runs once per session id, so repeated detections do not re-notify or re-sync.
    if (store.mobileSiaEscortArrivedLocallyFor == escortSessionId) {
      return
    }
    store.mobileSiaEscortArrivedLocallyFor = escortSessionId
    store.mobileSiaEscortFallbackActiveFor = null
    store.mobileSiaEscortArrivalCandidateAt = 0L
    val summary = buildEscortCompletionSummary(store)
    store.escortCompletionSummaryJson = encodeEscortCompletionSummary(summary)
    val title = if (summary.destinationType == "VIGILANCE") "Vigilance terminee" else "Escorte terminee"
    val message = escortCompletionMessage(destinationType = summary.destinationType)
    appendAppHistory(
      store,
      "ESCORT_COMPLETED_LOCAL",
      "Arrivee locale detectee",
      "$message Synchronisation en attente.",
      HistorySessionRef.escort(escortSessionId, summary.destinationType, HistorySessionStage.LOCAL_ARRIVAL, summary.destinationLabel),
      summary.arrivedAt
    )
    EscortCompletionNotifier.notify(this, message, title)
    MobileInteractionBus.publishEscortCompleted(summary)
    updateNotification("Arrivee detectee - synchronisation en attente")
    syncLocalEscortArrival(escortSessionId)
  }

  private fun syncLocalEscortArrival(escortSessionId: String) {
    // The flag stays unset when the URL or token is missing, so a later call can still start the
    // sync.
    if (localEscortSyncInProgress) return
    val baseUrl = store.apiBaseUrl ?: return
    val token = store.mobileToken ?: return
    localEscortSyncInProgress = true
    scope.launch {
      runLocalEscortSync(baseUrl, token, escortSessionId, this@SosForegroundService)
    }
  }

  /**
   * A missing or unparseable deadline never counts as exceeded.
   */
  private fun isEscortDeadlineExceeded(nowMillis: Long): Boolean {
    val dueAt = parseInstantMillis(store.escortSafetyDeadlineAt) ?: return false
    return nowMillis > dueAt
  }

  private fun parseInstantMillis(raw: String?): Long? {
    if (raw.isNullOrBlank()) return null
    // Instant.parse takes only the UTC "Z" form, and OffsetDateTime covers explicit offsets such
    // as +02:00.
    return try {
      Instant.parse(raw).toEpochMilli()
    } catch (_: Throwable) {
      try {
        OffsetDateTime.parse(raw).toInstant().toEpochMilli()
      } catch (_: Throwable) {
        null
      }
    }
  }

  /**
   * Haversine great-circle distance in metres, using the mean Earth radius.
   */
  private fun distanceMetersLocal(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    val earthRadius = 6371000.0
    val dLat = Math.toRadians(lat2 - lat1)
    val dLng = Math.toRadians(lng2 - lng1)
    val sinLat = sin(dLat / 2.0)
    val sinLng = sin(dLng / 2.0)
    val h = sinLat * sinLat + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sinLng * sinLng
    return 2.0 * earthRadius * asin(sqrt(h))
  }

}
