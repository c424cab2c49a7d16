package fr.quatania.sos

import android.Manifest
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.core.app.ActivityCompat
import fr.quatania.sos.storage.SecureDeviceStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.sqrt

// This file shows one part of the SosForegroundService class. This part covers the
// foreground service types, the Bluetooth wake lock, movement sensor tracking, siren
// audio and terminal telemetry. The members it uses from other parts are:
//   private fun getDeterrenceAudio(): SosDeterrenceAudio
//   private fun getSensorManager(): SensorManager
//   private fun stopLive()
//   private fun stopEscortPolling()
//   private fun startBluetoothMonitoring()
//   private fun monitorEscortSiaFallback(escortSessionId: String)
//   internal fun updateNotification(text: String)
//   private fun notification(text: String): Notification
class SosForegroundService : Service(), SensorEventListener{

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    internal lateinit var store: SecureDeviceStore
    private var sosLocationJob: Job? = null

    private var liveEventId: String? = null

    internal var escortPolling = false

    private var consecutiveEscortHeartbeatFailures = 0

    private var consecutiveEscortHeartbeatSuccesses = 0

    private var firstFailedEscortHeartbeatAt = 0L

    private var lastSuccessfulEscortHeartbeatAt = 0L

    internal var checkInNotificationShown = false

    private var localCommunicationLost = false

    internal var terminalTelemetryJob: Job? = null

    private var bluWakeLock: PowerManager.WakeLock? = null

    private var lastShockAt: Long? = null

    private var movementStatus: String? = null

    private fun handleCenterClosedPendingSafety(eventType: String) {

        store.pendingSafetyConfirmationType = eventType

        checkInNotificationShown = false

        getSystemService(NotificationManager::class.java).cancel(8405)

        MobileInteractionBus.clearEscortRisk()

        // Clearing the key before stopping audio makes activeSiren() return null from here on.
        store.activeSirenKey = null

        stopSosDeterrenceAudio()

        stopEscortPolling()

        stopLive()

        MobileInteractionBus.publishProtectionPurged(eventType)

        if (store.bluButtonAddress.isNullOrBlank()) {

            updateNotification("Traitement centre clôturé - confirmation de sécurité attendue")

        } else {

            updateNotification("Traitement clôturé - bouton Bluetooth surveillé")

            startBluetoothMonitoring()

        }

    }

    override fun onSensorChanged(event: SensorEvent) {

        if (event.sensor.type != Sensor.TYPE_ACCELEROMETER || event.values.size < 3) return

        // Acceleration magnitude in units of g: a phone at rest reads about 9.81 m/s², so gForce
        // is about 1.0 and deviation is about 0; a reading of 27.5 m/s² gives about 2.8 g.
        val gForce = sqrt(
            event.values[0] * event.values[0] + event.values[1] * event.values[1] + event.values[2] * event.values[2],

        ) / SensorManager.GRAVITY_EARTH

        val deviation = abs(gForce - 1f)
        // SHOCK is tested first, on absolute g rather than deviation, and is the only branch that
        // records lastShockAt. Free fall (gForce near 0) gives deviation about 1 and reports HIGH.
        movementStatus =

            if (gForce >= 2.8f) { lastShockAt = System.currentTimeMillis(); "SHOCK" }

            else if (deviation >= 0.9f) "HIGH"

            else if (deviation >= 0.35f) "MODERATE"

            else if (deviation >= 0.1f) "LOW"

            else "IMMOBILE"

    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

    private fun isProtectionActive(): Boolean =

        store.activeEventId != null || store.activeEscortId != null

    private fun updateMovementSensorMonitoring() {

        // Unregistering first means repeated calls never stack listeners, and ending protection
        // stops sensor updates.
        getSensorManager().unregisterListener(this)

        if (!isProtectionActive()) { movementStatus = "UNKNOWN"; return }

        getSensorManager().getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

            ?.let { getSensorManager().registerListener( this, it, SensorManager.SENSOR_DELAY_NORMAL,) }

    }

    private fun startRequestedSiren(intent: Intent, eventId: String?) {

        // No siren without an event id; an unknown or missing source name is ignored silently.
        if (eventId.isNullOrBlank()) return

        val source = SosSirenSource.entries.find {

            it.name == intent.getStringExtra("siren_source")

        } ?: return

        startSosDeterrenceAudio(eventId, source)

    }

    // The active siren key is stored as "<SOURCE>:<eventId>".
    private fun activeSiren(): Pair<String, SosSirenSource>? {

        val eventId = store.activeEventId ?: return null

        val key = store.activeSirenKey ?: return null

        val source = SosSirenSource.entries.find {

            // Must match the format written by startSosDeterrenceAudio; a key left from an earlier
            // event will not match the current eventId and gives null.
            key == "${it.name}:$eventId"

        } ?: return null

        return eventId to source

    }

    internal fun startSosDeterrenceAudio(eventId: String, source: SosSirenSource) {

        // When refused, no key is recorded; if the audio start fails, the key is still set.
        if (!store.canPlaySiren(source)) return

        store.activeSirenKey = "${source.name}:$eventId"

        runCatching { getDeterrenceAudio().start() }

    }

    private fun foregroundServiceTypes(): Int {

        var type = 0

        // The location type is added only while location work runs and a location permission is
        // granted, so startForeground is never asked for a type without its permission.
        if (escortPolling || sosLocationJob?.isActive == true) {

            val hasLocation = listOf(

                Manifest.permission.ACCESS_FINE_LOCATION,

                Manifest.permission.ACCESS_COARSE_LOCATION,

            ).any {

                ActivityCompat.checkSelfPermission(

                    this,

                    it,

                ) == PackageManager.PERMISSION_GRANTED

            }

            if (hasLocation) type = type or ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION

        }

        if (!store.bluButtonAddress.isNullOrBlank() && Build.VERSION.SDK_INT >= 34) {

            type = type or ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE

        }

        // Both permissions are required because camera and microphone types are always added
        // together.
        val hasMedia = listOf(

            Manifest.permission.CAMERA,

            Manifest.permission.RECORD_AUDIO,

        ).all {

            ActivityCompat.checkSelfPermission(this,

                it) == PackageManager.PERMISSION_GRANTED

        }

        if ((store.activeEscortId != null || store.activeEventId != null || liveEventId != null) && hasMedia) {

            type = type or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE

        }

        return type

    }

    /**
     * The store may not be assigned yet; without the isInitialized check, reading it would throw.
     */
    private fun initialForegroundServiceTypes(): Int =

        if (Build.VERSION.SDK_INT >= 34 && ::store.isInitialized && !store.bluButtonAddress.isNullOrBlank())

            ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE else 0

    private fun prepareEscortMediaForeground() {

        refreshForegroundForCurrentModes("Escorte en cours — vous n’êtes pas seul")

    }

    private fun refreshForegroundForCurrentModes(text: String) {

        // Below API 34 the notification text changes but the service types are not re-applied.
        if (Build.VERSION.SDK_INT < 34) {

            updateNotification(text)

            return

        }

        runCatching {

            val type = foregroundServiceTypes()

            // With no type, the overload without types is used.
            if (type == 0) startForeground(NOTIFICATION_ID, notification(text))

            else startForeground(NOTIFICATION_ID, notification(text), type)

        }.onFailure { updateNotification(text) }

    }

    private fun vibrate(pattern: LongArray) {

        val vibrator: Vibrator = if (Build.VERSION.SDK_INT >= 31)

            getSystemService(VibratorManager::class.java).defaultVibrator

        else getSystemService("vibrator") as Vibrator

        if (!vibrator.hasVibrator()) return

        if (Build.VERSION.SDK_INT >= 26) {

            // A repeat index of -1 plays the pattern once.
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1))

        } else {

            @Suppress("DEPRECATION") vibrator.vibrate(pattern, -1)
        }

    }

    private fun handleEscortHeartbeatFailure(escortSessionId: String) {

        // Set only on the first failure of a run; later failures keep the original time.
        if (firstFailedEscortHeartbeatAt <= 0L) {

            firstFailedEscortHeartbeatAt = SystemClock.elapsedRealtime()

        }

        consecutiveEscortHeartbeatFailures += 1

        consecutiveEscortHeartbeatSuccesses = 0

        // If no success has been recorded (0), elapsed is the whole time since boot.
        val elapsed = SystemClock.elapsedRealtime() - lastSuccessfulEscortHeartbeatAt

        // The outage alert needs at least 4 consecutive failures and 60 s without success, and
        // fires once while localCommunicationLost stays true.
        if (!localCommunicationLost &&
            consecutiveEscortHeartbeatFailures >= 4 &&
            elapsed >= ESCORT_HEARTBEAT_OUTAGE_DELAY_MS
        ) {

            localCommunicationLost = true

            updateNotification("Connexion cloud perdue - secours local actif")

            MobileInteractionBus.publishEscortConnectivity(
                true,

                "Connexion cloud perdue depuis 60 secondes. Reconnexion automatique en cours.",

            )

        }

        // The fallback check runs on every failure, not only after the outage alert.
        monitorEscortSiaFallback(escortSessionId)

    }

    private fun acquireBluWakeLock() {

        // The lock is not reference counted, so one release frees it, and the 15 s timeout
        // releases it on its own if nothing else does.
        if (bluWakeLock?.isHeld == true) return

        val manager = getSystemService(Context.POWER_SERVICE)as PowerManager

        bluWakeLock = manager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,

            "FTD84::ShellyBlu",

        ).apply { setReferenceCounted(false); acquire(15_000L) }

    }

    private fun releaseBluWakeLock() {

        // isHeld is checked because the 15 s timeout may already have released the lock.
        runCatching { bluWakeLock?.let {

            if (it.isHeld) it.release() } } ; bluWakeLock = null

    }

    private fun stopSosDeterrenceAudio() {

        runCatching { getDeterrenceAudio().stop() }

    }

    private fun startTerminalTelemetry() {
        // Keeps a single telemetry loop running.
        if (terminalTelemetryJob?.isActive == true) return

        // Telemetry starts only when both the API URL and the token are present.
        val apiBaseUrl = store.apiBaseUrl ?: return

        val token = store.mobileToken ?: return

        terminalTelemetryJob = scope.launch { terminalTelemetryRun( apiBaseUrl, this@SosForegroundService,

            token, ) }

    }

    private fun stopTerminalTelemetry() {

        terminalTelemetryJob?.cancel() ; terminalTelemetryJob = null

    }

    companion object {

        private const val NOTIFICATION_ID = 84

        private const val ESCORT_HEARTBEAT_OUTAGE_DELAY_MS = 60_000L

    }

}
