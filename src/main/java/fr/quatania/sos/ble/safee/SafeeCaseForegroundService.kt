/*
 * Runs a foreground service that watches a paired Safee Case over BLE and turns callbacks from
 * SafeeCaseBleService into history entries, MobileInteractionBus updates and notification text.
 * onCreate builds the repository, store and BLE service, posts the foreground notification and
 * starts a repeating supervision check. onStartCommand then chooses between stopping, a test
 * trigger or startMonitoring. Parsed values go through handleParsedValue, and every Alarm_ON path
 * ends in handleAlarmOn, which runs SafeeCaseSosAdapter in a coroutine guarded by
 * triggerInProgress. Handler posts and coroutines here all run on the main looper.
 */
package fr.quatania.sos.ble.safee

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.content.ContextCompat
import fr.quatania.sos.MobileInteractionBus
import fr.quatania.sos.SafeeCaseUpdate
import fr.quatania.sos.appendAppHistory
import fr.quatania.sos.storage.SecureDeviceStore
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class SafeeCaseForegroundService : Service() {
    /**
     * SupervisorJob keeps one failed SOS coroutine from cancelling the scope, and Dispatchers.Main
     * means the coroutine body, including the finally that clears triggerInProgress, runs on the
     * main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Drives both the supervision loop and the delayed reconnect, so onDestroy can clear both with
     * a single removeCallbacksAndMessages(null).
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var repository: SafeeCaseRepository
    private lateinit var store: SecureDeviceStore
    private lateinit var bleService: SafeeCaseBleService
    /**
     * Kept so that scheduleReconnect can remove the pending runnable before posting a new one,
     * which leaves at most one reconnect queued.
     */
    private var reconnectRunnable: Runnable? = null
    /**
     * While true, further Alarm_ON events from any source (ff01, ff04, test) are dropped until the
     * running SOS coroutine finishes.
     */
    private var triggerInProgress = false
    /**
     * Zero means no FF01 Alarm_ON yet, so the FF04 fallback window check passes for the first FF04
     * Alarm_ON.
     */
    private var lastFf01AlarmOnAt = 0L
    /**
     * Paired with lastStateMessageAt so that publishState drops a repeated message within
     * STATE_PUBLISH_INTERVAL_MS.
     */
    private var lastStateMessage: String? = null
    private var lastStateMessageAt = 0L
    /**
     * Per-title timestamps for appendSafeeHistoryDebounced; starting at zero, the first entry of
     * each kind is always written.
     */
    private var lastConnectedHistoryAt = 0L
    private var lastDisconnectedHistoryAt = 0L
    private var lastReadyHistoryAt = 0L
    private var lastErrorHistoryAt = 0L

    /**
     * Reposts itself after each run, so the check repeats every 30 s until onDestroy removes the
     * handler callbacks.
     */
    private val supervisionRunnable = object : Runnable {
        override fun run() {
            superviseAvailability()
            handler.postDelayed(this, SUPERVISION_INTERVAL_MS)
        }
    }

    /**
     * Binding is refused; callers drive the service only through the intents sent by the companion
     * functions.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // The lateinit fields are assigned here, before any onStartCommand can read them; the
        // listener below captures repository and the debounce fields.
        repository = SafeeCaseRepository(this)
        store = SecureDeviceStore(this)
        bleService = SafeeCaseBleService(
            context = this,
            repository = repository,
            listener = object : SafeeCaseBleService.Listener {
                override fun onConnected() {
                    // Debounced to one history entry per five minutes; the notification is still
                    // refreshed on every connect.
                    appendSafeeHistoryDebounced("Safee Case connecte", repository.deviceName.orEmpty(), READY_HISTORY_INTERVAL_MS)
                    publishState("Safee Case connecte")
                    updateNotification("Bouton Safee actif")
                }

                override fun onReady() {
                    // This title matches no branch in appendSafeeHistoryDebounced, so it uses the
                    // lastReadyHistoryAt slot.
                    appendSafeeHistoryDebounced("Service FF00 pret", repository.deviceName.orEmpty(), READY_HISTORY_INTERVAL_MS)
                    publishState("Safee Case pret")
                }

                override fun onDisconnected(status: Int) {
                    // The GATT status goes into the detail text; a reconnect is then queued after
                    // RECONNECT_DELAY_MS (5 s).
                    appendSafeeHistoryDebounced("Safee Case deconnecte", "GATT $status", DISCONNECTED_HISTORY_INTERVAL_MS)
                    updateNotification("Bouton Safee: reconnexion silencieuse")
                    scheduleReconnect()
                }

                override fun onValue(value: SafeeCaseParsedValue) {
                    handleParsedValue(value)
                }

                override fun onError(message: String) {
                    // A missing FF00 service makes the device count as the wrong peripheral: the
                    // association is forgotten and the service stops, and the early return keeps
                    // the generic error path from scheduling a reconnect.
                    if (message.contains("Service FF00 absent", ignoreCase = true)) {
                        appendSafeeHistoryDebounced(
                            title = "Association Safee rejetee",
                            intervalMs = ERROR_HISTORY_INTERVAL_MS,
                            detail = "Service FF00 absent sur le peripherique associe."
                        )
                        repository.forget()
                        publishState("Safee Case non associe: service FF00 absent")
                        updateNotification("Associer un Safee Case")
                        stopSelf()
                        return
                    }
                    // Any other error keeps the association and retries through scheduleReconnect.
                    appendSafeeHistoryDebounced("Safee Case erreur", intervalMs = ERROR_HISTORY_INTERVAL_MS, detail = message)
                    publishState("Safee Case indisponible")
                    updateNotification("Bouton Safee indisponible")
                    scheduleReconnect()
                }
            }
        )
        // On API 26+ the channel has to exist before startForeground posts a notification on it.
        createNotificationChannel()
        // Called in onCreate, so startForeground runs even when onStartCommand stops the service
        // right away, which start and testTrigger need after startForegroundService.
        startSafeeForeground("Bouton Safee actif")
        // Posted without delay, so the first availability check runs as soon as the main looper is
        // free.
        handler.post(supervisionRunnable)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A disabled external button stops the service even on start or test intents; ACTION_STOP
        // is excluded only so that it reaches its own branch below.
        if (!store.isSafeeCaseExternalButtonEnabled() && intent?.action != ACTION_STOP) {
            repository.enabled = false
            stopSelf()
            return START_NOT_STICKY
        }
        // ACTION_START and a null intent, which the system passes when it restarts a sticky
        // service, both go to startMonitoring.
        when (intent?.action) {
            ACTION_STOP -> {
                stopSelf()
                return START_NOT_STICKY
            }
            ACTION_TEST_TRIGGER -> {
                appendSafeeHistory("Test declenchement Safee", "Demande utilisateur")
                handleAlarmOn("test")
            }
            else -> startMonitoring()
        }
        // Sticky only when monitoring is enabled and an address is set; for example, after
        // ACTION_TEST_TRIGGER with no associated device the result is START_NOT_STICKY.
        return if (!repository.enabled || repository.deviceAddress.isNullOrBlank()) START_NOT_STICKY else START_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        bleService.stop()
        scope.cancel()
        super.onDestroy()
    }

    /**
     * The guards run in order; only the missing-address case keeps the service alive, leaving the
     * "Associer un Safee Case" notification in place.
     */
    private fun startMonitoring() {
        if (!store.isSafeeCaseExternalButtonEnabled()) {
            repository.enabled = false
            repository.connectionState = SafeeCaseConnectionState.DISABLED
            updateNotification("Bouton Safee desactive")
            stopSelf()
            return
        }
        if (!repository.enabled) {
            repository.connectionState = SafeeCaseConnectionState.DISABLED
            updateNotification("Bouton Safee desactive")
            stopSelf()
            return
        }
        if (repository.deviceAddress.isNullOrBlank()) {
            repository.connectionState = SafeeCaseConnectionState.NOT_ASSOCIATED
            updateNotification("Associer un Safee Case")
            return
        }
        updateNotification("Bouton Safee: connexion")
        bleService.startMonitoring()
    }

    private fun handleParsedValue(value: SafeeCaseParsedValue) {
        when (value) {
            is SafeeCaseParsedValue.AlarmEvent -> {
                appendSafeeHistory(value.raw, "FF01")
                // Both the raw text and the alarmOn flag must agree. The timestamp is stored
                // before handleAlarmOn, so an FF04 Alarm_ON arriving soon after is ignored even
                // while a trigger is running.
                if (value.raw == "Alarm_ON" && value.alarmOn) {
                    lastFf01AlarmOnAt = System.currentTimeMillis()
                    handleAlarmOn("ff01")
                } else {
                    // Alarm_OFF only records state and publishes; it does not cancel an SOS
                    // already requested.
                    if (value.raw == "Alarm_OFF") {
                        repository.alarmState = value.raw
                        appendSafeeHistory("Alarm_OFF detecte", "Le SOS reste controle par SafeReturn.")
                        publish("Fin alarme bouton Safee detectee", action = "ALARM_OFF")
                    }
                }
            }
            is SafeeCaseParsedValue.Battery -> {
                val old = repository.batteryPercent
                // A null percent still overwrites the stored value, but history and the bus
                // receive only a non-null change.
                repository.batteryPercent = value.percent
                if (value.percent != null && value.percent != old) {
                    appendSafeeHistory("Batterie Safee : ${value.percent} %")
                    publish("Batterie Safee : ${value.percent} %", action = "BATTERY")
                }
            }
            is SafeeCaseParsedValue.AlarmState -> {
                // Example: FF01 Alarm_ON at t=1000 and FF04 Alarm_ON at t=3000 gives 2000 ≤ 5000,
                // so there is no second trigger; at t=7000 it gives 6000 > 5000, and it triggers
                // if the stored state was not already Alarm_ON.
                val old = repository.alarmState
                repository.alarmState = value.raw
                if (value.raw == "Alarm_OFF") {
                    appendSafeeHistory("Alarm_OFF detecte", "Etat FF04")
                    publish("Fin alarme bouton Safee detectee", action = "ALARM_OFF")
                } else if (value.raw == "Alarm_ON" &&
                    old != "Alarm_ON" &&
                    // FF04 only triggers when no FF01 Alarm_ON arrived shortly before
                    System.currentTimeMillis() - lastFf01AlarmOnAt > FF04_FALLBACK_WINDOW_MS
                ) {
                    appendSafeeHistory("Alarm_ON detecte", "Etat FF04 sans notification FF01 recente")
                    handleAlarmOn("ff04")
                }
            }
            is SafeeCaseParsedValue.SilentState -> {
                // Silent mode and firmware (below) are logged and published only when the value
                // differs from the stored one.
                if (repository.silentState != value.raw) {
                    repository.silentState = value.raw
                    appendSafeeHistory("Mode silencieux Safee", value.raw)
                    publish("Mode silencieux Safee: ${value.raw}", action="SILENT")
                }
            }
            is SafeeCaseParsedValue.Firmware -> {
                if (value.raw.isNotBlank() && repository.firmwareVersion != value.raw) {
                    repository.firmwareVersion = value.raw
                    appendSafeeHistory("Firmware Safee : ${value.raw}")
                    publish("Firmware Safee : ${value.raw}", action="FIRMWARE")
                }
            }
            is SafeeCaseParsedValue.Unknown -> Unit
        }
    }

    private fun handleAlarmOn(source: String) {
        // Without reentry: a second call while the coroutine is pending returns at once, and only
        // the finally block resets the flag.
        if (triggerInProgress) return
        triggerInProgress = true
        appendSafeeHistory("Alarm_ON recu", source)
        publish("Alarm_ON Safee recu", action = "ALARM_ON")
        scope.launch {
            try {
                val adapter = SafeeCaseSosAdapter(this@SafeeCaseForegroundService, store)
                val result = adapter.triggerFromAlarmOn()
                // Only a Requested result changes the notification; other results end here without
                // a message.
                if (result is SafeeCaseSosResult.Requested) {
                    updateNotification("Workflow SOS Safee demande")
                }
            } catch (error: Exception) {
                // A stopped service cancels the trigger; that is no SOS failure.
                if (error is CancellationException) throw error
                appendSafeeHistory("Echec SOS Safee", detail = error.message.orEmpty())
                publish("Echec SOS Safee: ${error.message}", action="SOS_FAILED")
                updateNotification("Echec SOS Safee")
            } finally {
                triggerInProgress = false
            }
        }
    }

    private fun superviseAvailability() {
        // Supervision needs an enabled, associated device that has been seen at least once
        // (lastSeenAt > 0).
        if (!repository.enabled || repository.deviceAddress.isNullOrBlank()) return
        val lastSeen = repository.lastSeenAt
        if (lastSeen <= 0L) return
        val now = System.currentTimeMillis()
        val absence = now - lastSeen
        // Example: last seen 70 s ago gives 70 000 > 60 000, so the device is marked unavailable;
        // the state check keeps later passes from repeating this until the state changes.
        if (absence > UNAVAILABLE_AFTER_MS && repository.connectionState != SafeeCaseConnectionState.UNAVAILABLE) {
            repository.markUnavailable()
            publish("Bouton Safee indisponible", action = "UNAVAILABLE")
            updateNotification("Bouton Safee indisponible")
        }
        // The long-absence message repeats at most once per 15 minutes: absent 16 min and last
        // notified 20 min ago means it is sent, and 30 s later now minus the last notice is only
        // 30 s, so it is skipped.
        if (repository.supervisionEnabled &&
            absence > LONG_ABSENCE_AFTER_MS &&
            now - repository.lastLongAbsenceNotifiedAt > LONG_ABSENCE_AFTER_MS
        ) {
            repository.lastLongAbsenceNotifiedAt = now
            appendSafeeHistory("Safee Case indisponible", "Absence superieure a 15 min")
            publish("Safee Case indisponible depuis 15 min", action = "LONG_ABSENCE")
        }
    }

    private fun scheduleReconnect(delayMs: Long = RECONNECT_DELAY_MS) {
        // No reconnect is queued for a disabled or unassociated device.
        if (!repository.enabled || repository.deviceAddress.isNullOrBlank()) return
        reconnectRunnable?.let(handler::removeCallbacks)
        reconnectRunnable = Runnable { startMonitoring() }
        handler.postDelayed(requireNotNull(reconnectRunnable), delayMs)
    }

    private fun appendSafeeHistory(title: String, detail: String = "") {
        // Every entry from this service is filed under the "SAFEE_CASE" category.
        appendAppHistory(store, "SAFEE_CASE", title, detail)
    }

    /**
     * Example with a five-minute interval: "Safee Case deconnecte" at t=0 is written, at t=2 min
     * it is skipped, and at t=6 min it is written again. Both error titles share one slot.
     */
    private fun appendSafeeHistoryDebounced(title: String, detail: String = "", intervalMs: Long) {
        val now = System.currentTimeMillis()
        val lastAt = when (title) {
            "Safee Case connecte" -> lastConnectedHistoryAt
            "Safee Case deconnecte" -> lastDisconnectedHistoryAt
            "Safee Case erreur", "Association Safee rejetee" -> lastErrorHistoryAt
            else -> lastReadyHistoryAt
        }
        if (now - lastAt < intervalMs) return
        appendSafeeHistory(title, detail)
        when (title) {
            "Safee Case connecte" -> lastConnectedHistoryAt = now
            "Safee Case deconnecte" -> lastDisconnectedHistoryAt = now
            "Safee Case erreur", "Association Safee rejetee" -> lastErrorHistoryAt = now
            else -> lastReadyHistoryAt = now
        }
    }

    private fun publishState(message: String) {
        val now = System.currentTimeMillis()
        // A different message always passes and restarts the 60 s window; only an identical
        // message within the window is dropped.
        if (message == lastStateMessage && now - lastStateMessageAt < STATE_PUBLISH_INTERVAL_MS) {
            return
        }
        lastStateMessage = message
        lastStateMessageAt = now
        publish(message)
    }

    private fun publish(message: String, action: String? = null) {
        // State messages from publishState carry a null action; events carry a tag such as
        // "ALARM_ON" or "BATTERY".
        MobileInteractionBus.publishSafeeCase(SafeeCaseUpdate(message, action))
    }

    private fun startSafeeForeground(text: String) {
        // On API 34+ the connected-device type is tried first; if that call throws, the untyped
        // startForeground is used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val started = runCatching {
                startForeground(
                    NOTIFICATION_ID,
                    notification(text),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
                )
            }
            if (started.isFailure) {
                startForeground(NOTIFICATION_ID, notification(text))
            }
        } else {
            startForeground(NOTIFICATION_ID, notification(text))
        }
    }

    private fun updateNotification(text: String) {
        // Reusing NOTIFICATION_ID replaces the foreground notification's text instead of adding a
        // new notification.
        getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, notification(text))
    }

    private fun notification(text: String): Notification {
        // An explicit intent by class name; with request code 0 and FLAG_UPDATE_CURRENT, every
        // notification reuses the same PendingIntent.
        val open = Intent().setClassName(this, "fr.quatania.sos.MainActivity")
        val pending = PendingIntent.getActivity(
            this,
            0,
            open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return notificationBuilder(CHANNEL_ID)
            .setContentTitle("Bouton Safee actif")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentIntent(pending)
            .setOngoing(true)
            .build()
    }

    private fun createNotificationChannel() {
        // Before API 26 there are no channels, and the builder below ignores the ID.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        getSystemService(NotificationManager::class.java)
            .createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Bouton Safee", NotificationManager.IMPORTANCE_LOW)
            )
    }

    private fun notificationBuilder(channelId: String): Notification.Builder {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(this, channelId)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this)
        }
    }

    companion object {
        private const val CHANNEL_ID = "safee_case"
        private const val NOTIFICATION_ID = 8461
        const val ACTION_START = "fr.quatania.sos.safee.action.START"
        const val ACTION_STOP = "fr.quatania.sos.safee.action.STOP"
        const val ACTION_TEST_TRIGGER = "fr.quatania.sos.safee.action.TEST_TRIGGER"
        private const val RECONNECT_DELAY_MS = 5_000L
        private const val SUPERVISION_INTERVAL_MS = 30_000L
        private const val UNAVAILABLE_AFTER_MS = 60_000L
        /**
         * 15 × 60 000 = 900 000 ms, the "15 min" in the long-absence history text.
         */
        private const val LONG_ABSENCE_AFTER_MS = 15 * 60_000L
        private const val FF04_FALLBACK_WINDOW_MS = 5_000L
        private const val STATE_PUBLISH_INTERVAL_MS = 60_000L
        private const val CONNECTED_HISTORY_INTERVAL_MS = 5 * 60_000L
        private const val DISCONNECTED_HISTORY_INTERVAL_MS = 5 * 60_000L
        private const val READY_HISTORY_INTERVAL_MS = 5 * 60_000L
        private const val ERROR_HISTORY_INTERVAL_MS = 15 * 60_000L

        fun start(context: Context) {
            // No-op when the external button is disabled, which avoids starting a foreground
            // service that would stop at once.
            if (!SecureDeviceStore(context).isSafeeCaseExternalButtonEnabled()) return
            ContextCompat.startForegroundService(
                context,
                Intent(context, SafeeCaseForegroundService::class.java).setAction(ACTION_START)
            )
        }

        fun stop(context: Context) {
            // Sent with plain startService and failures swallowed, so stopping is best effort; if
            // the service was not running, this creates it and then onStartCommand stops it.
            runCatching {
                context.startService(
                    Intent(context, SafeeCaseForegroundService::class.java).setAction(ACTION_STOP)
                )
            }
        }

        fun testTrigger(context: Context) {
            // Uses the same gate as start; the test goes through handleAlarmOn, so it is dropped
            // while a trigger is in progress.
            if (!SecureDeviceStore(context).isSafeeCaseExternalButtonEnabled()) return
            ContextCompat.startForegroundService(
                context,
                Intent(context, SafeeCaseForegroundService::class.java).setAction(ACTION_TEST_TRIGGER)
            )
        }
    }
}
