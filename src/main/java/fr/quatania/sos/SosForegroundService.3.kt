package fr.quatania.sos

import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.SensorEventListener
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import fr.quatania.sos.network.EscortRealtimeConnection
import fr.quatania.sos.storage.SecureDeviceStore
import fr.quatania.sos.webrtc.MobileWebRtcSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class SosForegroundService : Service(), SensorEventListener {
    companion object {
        private const val NOTIFICATION_ID = 84

        private const val ESCORT_CHECKIN_ALERT_NOTIFICATION_ID = 8405
    }

    private lateinit var store: SecureDeviceStore
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val handler = Handler(Looper.getMainLooper())
    private val bluSystemReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            startBluetoothMonitoring()
        }
    }

    private var lastWebRtcDiagnosticMessage: String? = null
    private var lastWebRtcDiagnosticAt = 0L

    private var liveEventId: String? = null
    private var liveJob: Job? = null
    private var liveSession: MobileWebRtcSession? = null
    private var liveRetryAttempts = 0
    private var liveRetryRunnable: Runnable? = null
    private var escortPolling = false
    private var escortPollRunnable: Runnable? = null
    private var escortSnapshotJob: Job? = null
    private var escortHeartbeatJob: Job? = null
    private var escortFallbackSiaJob: Job? = null
    private var escortRealtime: EscortRealtimeConnection? = null

    private var localCommunicationLost = false
    private var consecutiveEscortHeartbeatFailures = 0
    private var consecutiveEscortHeartbeatSuccesses = 0
    private var lastSuccessfulEscortHeartbeatAt = 0L
    private var firstFailedEscortHeartbeatAt = 0L
    private var checkInNotificationShown = false

    private var timeoutWarningSent = false
    private var timeoutLiveStarted = false

    override fun onTaskRemoved(rootIntent: Intent?) {
        // The restart is scheduled only when a BLU button is paired.
        val hasBluHardware = !store.bluButtonAddress.isNullOrBlank()
        if (hasBluHardware) {
            SosServiceRestarter.schedule(this, "task_removed")
            processPendingBluAdvertisement()
            startBluetoothMonitoring()
            updateNotification("Bouton Bluetooth surveille en arriere-plan")
        }
        super.onTaskRemoved(rootIntent)
    }
    override fun onDestroy() {
        // Un bouton BLU appaire demande un redemarrage planifie du service.
        if (::store.isInitialized && !store.bluButtonAddress.isNullOrBlank()) {
            SosServiceRestarter.schedule(this, "service_destroyed")
        }
        // unregisterReceiver throws when the receiver is not registered, so the failure is
        // swallowed.
        runCatching { unregisterReceiver(bluSystemReceiver) }
        stopBluetoothMonitoring()
        stopSosLocationRefinement()
        stopSosDeterrenceAudio()
        stopTerminalTelemetry()
        stopEscortPolling()
        stopLive()
        sensorManager.unregisterListener(this)
        // Cancelled after the stop calls so their own cleanup runs before the scope's jobs are
        // cancelled.
        scope.cancel()
        super.onDestroy()
    }
    private fun startLive(eventId: String?) {
        // Ignores a second start while a session exists or a start job is still running.
        if (eventId.isNullOrBlank() || liveSession != null || liveJob?.isActive == true) {
            return
        }
        val baseUrl = store.apiBaseUrl
        val token = store.mobileToken
        if (baseUrl.isNullOrBlank()) {
            return
        }
        if (token.isNullOrBlank()) {
            return
        }

        Log.i("SosWebRtc", "Demarrage service live WebRTC event=$eventId")
        // Set before launching so a scheduled retry can match it against its own event.
        liveEventId = eventId
        clearLiveRetry()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val types = foregroundServiceTypes()
            // A failed promotion only changes the notification text; the live job is still
            // launched below.
            runCatching {
                startForeground(NOTIFICATION_ID, notification("Live audio/video en cours"), types)
            }.onFailure { error ->
                Log.w("SosWebRtc", "Promotion foreground live impossible event=$eventId: ${error.message}", error)
                updateNotification("Live WebRTC: permissions service a verifier")
            }
        } else {
            updateNotification("Live audio/video en cours")
        }
        liveJob = scope.launch {
            startLiveLoop(
                eventId = eventId,
                service = this@SosForegroundService,
                baseUrl = baseUrl,
                token = token,
            )
        }
    }

    private fun stopLive() {
        stopSosLocationRefinement()
        stopSosDeterrenceAudio()
        clearLiveRetry()
        liveJob?.cancel()
        liveJob = null
        liveSession?.stop()
        liveSession = null
        liveEventId = null
        // Resets the retry budget so the next event gets all six attempts.
        liveRetryAttempts = 0
    }

    /** Le centre distant a clos la demande d'aide. */
    private fun handleHelpRequestClosed(eventId: String) {
        // Ignores a closure for an event that is no longer the current help request.
        if (store.helpRequestEventId != eventId) {
            return
        }
        // Read before the store fields are cleared below.
        val historySessionId = store.helpHistorySessionId ?: eventId
        store.helpRequestEventId = null
        store.helpFlowState = HelpFlowState.NORMAL
        store.helpFlowStartedAt = 0L
        store.helpHistorySessionId = null
        appendAppHistory(
            store,
            "HELP",
            "Demande d’aide clôturée",
            "Clôture confirmée par le centre.",
            HistorySessionRef.sos(historySessionId, HistorySessionStage.FINISHED),
        )

        MobileInteractionBus.publishHelpRequestClosed(eventId)
        stopLive()
        // The service stops only when no event, escort or paired BLU button still needs it.
        if (store.activeEventId == null && store.activeEscortId == null && store.bluButtonAddress.isNullOrBlank()) {
            stopSelf()
        } else {
            updateNotification("Demande d'aide clôturée par le centre")
        }
    }

    private fun scheduleLiveRetry(eventId: String) {
        // At most one pending retry, and none while a session exists.
        if (liveSession != null || liveRetryRunnable != null) {
            return
        }
        if (liveRetryAttempts >= 6) {
            updateNotification("Live WebRTC indisponible - nouvel essai manuel requis")
            return
        }
        liveRetryAttempts += 1
        // Linear backoff capped at 10 s: attempts 1 to 6 wait 2, 4, 6, 8, 10 and 10 seconds. After
        // the sixth attempt no more retries are scheduled until stopLive resets the counter.
        val delayMs = (2_000L * liveRetryAttempts).coerceAtMost(10_000L)
        liveRetryRunnable = Runnable {
            // Cleared before starting, so a failure of this new attempt can schedule the next one;
            // the guard above otherwise refuses while a runnable is pending.
            liveRetryRunnable = null
            // Skips the restart when stopLive ran meanwhile (liveEventId is null) or a different
            // event is now live.
            if (liveSession == null && liveEventId == eventId) {
                updateNotification("Nouvelle tentative live WebRTC...")
                startLive(eventId)
            }
        }.also {
            handler.postDelayed(it, delayMs)
        }
    }

    private fun clearLiveRetry() {
        liveRetryRunnable?.let(handler::removeCallbacks)
        liveRetryRunnable = null
    }

    /**
     * Remonte au serveur les erreurs WebRTC significatives, en ignorant un meme message
     * repete dans les 30 secondes.
     */
    private fun reportWebRtcDiagnostic(eventId: String, message: String) {
        val relevant = listOf(
            "WebRTC impossible",
            "WebRTC indisponible",
            "Signalisation WebRTC en erreur",
            "Audio WebRTC indisponible",
            "Video WebRTC indisponible",
            "Camera indisponible",
            "Aucun media local WebRTC",
        ).any { message.contains(it, ignoreCase = true) }
        if (!relevant) {
            return
        }

        // Monotonic clock, so wall clock changes cannot shorten or stretch the 30 s window. A
        // different message resets the window, so alternating messages are all sent.
        val now = SystemClock.elapsedRealtime()
        if (message == lastWebRtcDiagnosticMessage &&
            now - lastWebRtcDiagnosticAt < 30_000L
        ) {
            return
        }
        // Recorded before the URL and token checks, so a message dropped for lack of credentials
        // is still suppressed for 30 s.
        lastWebRtcDiagnosticMessage = message
        lastWebRtcDiagnosticAt = now
        val baseUrl = store.apiBaseUrl ?: return
        val token = store.mobileToken ?: return
        scope.launch {
            postWebRtcDiagnostic(baseUrl, token, eventId, message)
        }
    }

    private fun startEscortPolling(escortSessionId: String?) {
        if (escortSessionId.isNullOrBlank() || escortPolling) {
            return
        }
        escortPolling = true
        prepareEscortMediaForeground()
        scope.launch { refreshMobileDeviceConfigForService() }
        // Counts heartbeat age from the start of polling rather than from zero.
        lastSuccessfulEscortHeartbeatAt = SystemClock.elapsedRealtime()
        firstFailedEscortHeartbeatAt = 0L
        consecutiveEscortHeartbeatFailures = 0
        consecutiveEscortHeartbeatSuccesses = 0
        // Restored per escort session from the store, so a restarted service does not resend the
        // warning or relaunch the live.
        timeoutWarningSent = store.escortTimeoutWarningSentFor == escortSessionId
        timeoutLiveStarted = store.escortTimeoutLiveStartedFor == escortSessionId
        criticalLocation.startEscortTracking()
        updateNotification("Escorte en cours — vous n’êtes pas seul")
        startEscortRealtime(escortSessionId)
        val task = object : Runnable {
            override fun run() {
                // Stops rescheduling itself once polling is stopped or the active escort changes;
                // stopEscortPolling also removes the pending callback.
                if (!escortPolling || store.activeEscortId != escortSessionId) {
                    return
                }
                sendEscortHeartbeat(escortSessionId)
                monitorEscortSiaFallback(escortSessionId)
                handler.postDelayed(this, 15000L)
            }
        }
        // First heartbeat runs right away, then every 15 s.
        handler.post(task)
        escortPollRunnable = task
    }

    private fun stopEscortPolling() {
        // Cleared first so a run already dequeued by the handler returns without rescheduling.
        escortPolling = false
        escortRealtime?.close()
        escortRealtime = null
        escortSnapshotJob?.cancel()
        escortSnapshotJob = null
        checkInNotificationShown = false
        getSystemService(NotificationManager::class.java).cancel(ESCORT_CHECKIN_ALERT_NOTIFICATION_ID)
        escortPollRunnable?.let(handler::removeCallbacks)
        escortPollRunnable = null
        escortHeartbeatJob?.cancel()
        escortHeartbeatJob = null
        escortFallbackSiaJob?.cancel()
        escortFallbackSiaJob = null
        criticalLocation.stopEscortTracking()
        localCommunicationLost = false
        firstFailedEscortHeartbeatAt = 0L
        consecutiveEscortHeartbeatFailures = 0
        consecutiveEscortHeartbeatSuccesses = 0
    }

}
