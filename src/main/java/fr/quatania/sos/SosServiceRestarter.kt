/*
 * Decides whether any external SOS button monitor (Shelly BLU, WKF300 or Safee case) is
 * configured, and then either starts the matching foreground services at once or sets an
 * AlarmManager broadcast to SosServiceRestartReceiver that will try the restart later. startNow,
 * schedule and scheduleWatchdog each read SecureDeviceStore again and do nothing when no monitor
 * qualifies. Every alarm uses the same PendingIntent identity, so a new schedule or watchdog
 * replaces the one already pending, and cancel removes it whatever reason it carried. On the
 * receiving side, reason() reads the stored extra back.
 */
package fr.quatania.sos

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.util.Log
import androidx.core.content.ContextCompat
import fr.quatania.sos.ble.safee.SafeeCaseForegroundService
import fr.quatania.sos.ble.safee.SafeeCaseRepository
import fr.quatania.sos.ble.wkf300.Wkf300BleForegroundService
import fr.quatania.sos.ble.wkf300.Wkf300Repository
import fr.quatania.sos.bluetooth.ShellyCompanionDevice
import fr.quatania.sos.storage.SecureDeviceStore

internal object SosServiceRestarter {
    private const val LOG_TAG = "SosServiceRestarter"
    private const val ACTION_RESTART_SERVICE = "fr.quatania.sos.action.RESTART_SERVICE"
    private const val EXTRA_REASON = "restart_reason"
    /**
     * With the action and the receiver class, this request code identifies the single restart
     * alarm; extras are not part of PendingIntent matching.
     */
    private const val RESTART_REQUEST_CODE = 8407
    /**
     * Default delay of 10 seconds for schedule when the caller gives none.
     */
    private const val RESTART_DELAY_MS = 10_000L
    // Delais du watchdog: court quand une protection est active, long au repos.
    private const val ACTIVE_WATCHDOG_DELAY_MS = 5L * 60L * 1000L
    private const val IDLE_WATCHDOG_DELAY_MS = 60L * 60L * 1000L

    fun startNow(context: Context, reason: String): Boolean {
        // If the store cannot be built, nothing starts and the result is false.
        val store = runCatching { SecureDeviceStore(context) }.getOrNull() ?: return false
        // BLU counts only when it is enabled and has a non-blank address; WKF300 and Safee also
        // need their repository checks below.
        val hasBlu = store.isShellyExternalButtonEnabled && !store.bluButtonAddress.isNullOrBlank()
        val hasWkf300 = store.isWkf300ExternalButtonEnabled() && hasWkf300Monitor(context)
        val hasSafee = store.isSafeeCaseExternalButtonEnabled() && hasSafeeCaseMonitor(context)
        if (!hasBlu && !hasWkf300 && !hasSafee) return false

        // Each start is tried on its own, so a failure is logged without blocking the others; the
        // result is true if at least one start returned without throwing.
        var startedAtLeastOne = false
        if (hasBlu) {
            // This call sits outside runCatching, so anything it throws is not caught here.
            ShellyCompanionDevice.startObserving(context, store.bluButtonAddress)
            runCatching {
                val intent = Intent(context, SosForegroundService::class.java).apply {
                    action = SosForegroundService.ACTION_START_BLU_MONITOR
                    putExtra(EXTRA_REASON, reason)
                }
                ContextCompat.startForegroundService(context, intent)
                true
            }.onFailure { throwable ->
                Log.e(LOG_TAG, "Echec du redemarrage protection Bluetooth: $reason", throwable)
            }.onSuccess { startedAtLeastOne = true }
        }

        if (hasWkf300) {
            runCatching {
                Wkf300BleForegroundService.start(context)
                true
            }.onFailure { throwable ->
                Log.e(LOG_TAG, "Echec du redemarrage WKF300: $reason", throwable)
            }.onSuccess { startedAtLeastOne = true }
        }

        if (hasSafee) {
            runCatching {
                SafeeCaseForegroundService.start(context)
                true
            }.onFailure { throwable ->
                Log.e(LOG_TAG, "Echec du redemarrage Safee: $reason", throwable)
            }.onSuccess { startedAtLeastOne = true }
        }

        if (startedAtLeastOne) Log.i(LOG_TAG, "Service de protection demarre: $reason")
        return startedAtLeastOne
    }

    fun schedule(context: Context, reason: String, delayMs: Long = RESTART_DELAY_MS) {
        val store = runCatching { SecureDeviceStore(context) }.getOrNull() ?: return
        val hasBlu = store.isShellyExternalButtonEnabled && !store.bluButtonAddress.isNullOrBlank()
        val hasWkf300 = store.isWkf300ExternalButtonEnabled() && hasWkf300Monitor(context)
        val hasSafee = store.isSafeeCaseExternalButtonEnabled() && hasSafeeCaseMonitor(context)
        if (!hasBlu && !hasWkf300 && !hasSafee) return

        val alarmManager = context.getSystemService(AlarmManager::class.java)
        // Elapsed realtime keeps counting in deep sleep and ignores wall-clock changes; with the
        // default, the alarm fires about 10000 ms from now.
        val triggerAtMillis = SystemClock.elapsedRealtime() + delayMs
        // A wakeup alarm allowed while idle can still fire in Doze, though its timing is not
        // exact.
        alarmManager.setAndAllowWhileIdle(
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            triggerAtMillis,
            restartPendingIntent(context, reason)
        )
        Log.i(LOG_TAG, "Relance de protection programmee: $reason")
    }

    fun scheduleWatchdog(context: Context) {
        val store = runCatching { SecureDeviceStore(context) }.getOrNull() ?: return
        val hasBlu = store.isShellyExternalButtonEnabled && !store.bluButtonAddress.isNullOrBlank()
        val hasWkf300 = store.isWkf300ExternalButtonEnabled() && hasWkf300Monitor(context)
        val hasSafee = store.isSafeeCaseExternalButtonEnabled() && hasSafeeCaseMonitor(context)
        if (!hasBlu && !hasWkf300 && !hasSafee) return

        // An active event or escort counts as protection in progress, giving a 5-minute watchdog
        // instead of 60 minutes.
        val active = store.activeEventId != null || store.activeEscortId != null
        val delay = if (active) ACTIVE_WATCHDOG_DELAY_MS else IDLE_WATCHDOG_DELAY_MS
        val alarmManager = context.getSystemService(AlarmManager::class.java)
        val trigger = SystemClock.elapsedRealtime() + delay
        alarmManager.apply {
            // En repos, utiliser une alarme inexacte evite de reveiller le SoC a heure fixe.
            val watchdogIntent = restartPendingIntent(context, "watchdog")
            // In the idle branch, ELAPSED_REALTIME does not wake the device; the alarm is
            // delivered only once the device is awake for another reason.
            if (active) setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, trigger, watchdogIntent)
            else set(AlarmManager.ELAPSED_REALTIME, trigger, watchdogIntent)
        }
        Log.i(LOG_TAG, "Watchdog protection programme: ${if (active) "actif" else "repos basse consommation"}")
    }

    fun cancel(context: Context) {
        // The "cancelled" reason does not matter: the match ignores extras, so this cancels
        // whatever restart alarm is pending.
        context.getSystemService(AlarmManager::class.java)
            .cancel(restartPendingIntent(context, "cancelled"))
    }

    /**
     * Falls back to "alarm" when the broadcast carries no reason extra.
     */
    fun reason(intent: Intent): String = intent.getStringExtra(EXTRA_REASON) ?: "alarm"

    private fun restartPendingIntent(context: Context, reason: String): PendingIntent {
        val intent = Intent(context, SosServiceRestartReceiver::class.java).apply {
            action = ACTION_RESTART_SERVICE
            putExtra(EXTRA_REASON, reason)
        }
        // FLAG_UPDATE_CURRENT overwrites the extras of an existing matching PendingIntent, so the
        // latest reason wins.
        return PendingIntent.getBroadcast(
            context,
            RESTART_REQUEST_CODE,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Needs the store flag, the repository enabled and at least one enabled profile; any exception
     * while building or reading them counts as false.
     */
    private fun hasWkf300Monitor(context: Context): Boolean =
        runCatching {
            val repository = Wkf300Repository(context)
            SecureDeviceStore(context).isWkf300ExternalButtonEnabled() &&
                repository.enabled && repository.profiles().any { it.enabled }
        }.getOrDefault(false)

    /**
     * Needs the store flag, the repository enabled and a non-blank device address; any exception
     * counts as false.
     */
    private fun hasSafeeCaseMonitor(context: Context): Boolean =
        runCatching {
            val repository = SafeeCaseRepository(context)
            SecureDeviceStore(context).isSafeeCaseExternalButtonEnabled() &&
                repository.enabled && !repository.deviceAddress.isNullOrBlank()
        }.getOrDefault(false)
}
