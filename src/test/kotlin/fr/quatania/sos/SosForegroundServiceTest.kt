/*
 * Starts SosForegroundService through a ServiceController with the intents it handles. It then
 * checks what reaches BackendStandIn, the SIA receiver, the notification manager and
 * SecureDeviceStore. activate installs the keystore provider, resets CriticalLocationManager,
 * grants fine location with GPS on, starts both servers, and activates a device through SosApi,
 * writing its URL, id and token into the store. send creates the service once and gives each
 * intent a new start id. stop clears the bus listeners, destroys the service and shuts both
 * servers down.
 */
package fr.quatania.sos

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import fr.quatania.sos.ble.safee.SafeeCaseSosAdapter
import fr.quatania.sos.bluetooth.BluButtonAction
import fr.quatania.sos.bluetooth.BluButtonActionConfig
import fr.quatania.sos.bluetooth.ShellyBluScanReceiver
import fr.quatania.sos.bluetooth.ShellyButtonPress
import fr.quatania.sos.location.CriticalLocationManager
import fr.quatania.sos.network.EscortResult
import fr.quatania.sos.network.SosApi
import fr.quatania.sos.storage.SecureDeviceStore
import fr.quatania.sos.stubs.backend.BackendStandIn
import fr.quatania.sos.stubs.backend.Escort
import fr.quatania.sos.stubs.keystore.AndroidKeyStoreProvider
import fr.quatania.sos.stubs.sia.SiaReceiverStub
import java.time.Instant
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * The foreground service, started with the intents the app and the system send it, against the
 * backend and SIA receiver stand-ins. Time moves with the paused main looper; network calls run
 * on real threads, so each check waits for its answer.
 */
@RunWith(RobolectricTestRunner::class)
class SosForegroundServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A getter for the main looper's shadow, which await and the tests idle by hand.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private lateinit var backend: BackendStandIn
    private lateinit var sia: SiaReceiverStub
    private lateinit var store: SecureDeviceStore
    private lateinit var deviceId: String
    /**
     * Stays null until the first send creates the service, and stop destroys it only if it was
     * created.
     */
    private var service: ServiceController<SosForegroundService>? = null
    /**
     * Raised by each send, so each onStartCommand gets a new start id.
     */
    private var startId = 0
    /**
     * Bluetooth address of the external button in the button tests.
     */
    private val button = "A4:C1:38:12:34:56"

    @Before
    fun activate() = runBlocking<Unit> {
        // Installed before SecureDeviceStore is built below.
        AndroidKeyStoreProvider.install()
        freshLocationManager()
        // Fine location granted, with location and GPS turned on, so the service can take fixes
        // from the shadow location manager.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).apply {
            setLocationEnabled(true)
            setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        }
        sia = SiaReceiverStub()
        backend = BackendStandIn().start()
        // SIA frames the backend assigns to the app go to this receiver.
        backend.siaReceiver = sia.host to sia.port
        val payload = JSONObject(backend.activationPayload("CODE-SVC"))
        val baseUrl = payload.getString("api_base_url")
        // Activation goes through the app's own SosApi against the URL from the payload. The
        // returned id and token are then written into the store as an activated app holds them.
        val activation = SosApi(baseUrl).activate(payload.getString("activation_code"), "Pixel test")
        deviceId = activation.deviceId
        store = SecureDeviceStore(app).apply {
            apiBaseUrl = baseUrl
            this.deviceId = activation.deviceId
            mobileToken = activation.token
        }
    }

    /** CriticalLocationManager keeps one instance per process: a fresh one reads this test's positions. */
    private fun freshLocationManager() =
        CriticalLocationManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)

    @After
    fun stop() {
        // Reset again so the next test does not read this test's positions.
        freshLocationManager()
        // These listeners live on a shared object and outlive the test unless cleared.
        MobileInteractionBus.siaFallbackListener = null
        MobileInteractionBus.safeeCaseListener = null
        service?.destroy()
        backend.shutdown()
        sia.close()
    }

    private fun send(intent: Intent): SosForegroundService {
        // The service is created once per test, and later sends reuse that instance.
        val controller = service ?: Robolectric.buildService(SosForegroundService::class.java).create().also { service = it }
        // onStartCommand is called with flags 0 and the next start id. get returns the service for
        // shadow checks.
        return controller.withIntent(intent).startCommand(0, ++startId).get()
    }

    private fun command(action: String) = Intent(app, SosForegroundService::class.java).setAction(action)

    /**
     * Runs the main looper until [done], giving the network threads real time; with [advance] the
     * clock moves one second a turn, so timers (heartbeats, fallback delay) come due.
     */
    private fun await(what: String, advance: Boolean = false, done: () -> Boolean) {
        // The deadline is 15 s of wall-clock time, and check fails with the awaited name once it
        // passes.
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "no $what" }
            // idleFor moves the paused clock one second. idle only runs tasks already due.
            if (advance) looper.idleFor(1, TimeUnit.SECONDS) else looper.idle()
            // The sleep gives the network threads real time to answer between turns.
            Thread.sleep(20)
        }
    }

    /**
     * The types of the signals the backend recorded for the event, such as live-started.
     */
    private fun signals(eventId: String) = backend.signalsFrom(eventId).map { it.optString("type") }

    /**
     * Heartbeats are counted as the positions carrying gps_valid, across all of the device's
     * positions.
     */
    private fun heartbeats() = backend.positionsOf(deviceId).count { it.has("gps_valid") }

    /**
     * getValue throws if the backend has no escort with this id. The block runs under the
     * backend's lock.
     */
    private fun <T> escort(id: String, use: (Escort) -> T): T = synchronized(backend.lock) { use(backend.escorts.getValue(id)) }

    /**
     * Starts an escort through ProtectionWorkflow, then sends ACTION_START_ESCORT with its session
     * id so that the service follows that escort.
     */
    private fun startEscort(): EscortResult = runBlocking {
        ProtectionWorkflow(store).startEscort(
            "CUSTOM", "Maison", "3 rue des Lilas", 48.8606, 2.3376,
            48.8566, 2.3522, 8f, "RELIABLE", 80, "WIFI", 21, 20, 10,
        )
    }.also { send(command(SosForegroundService.ACTION_START_ESCORT).putExtra("escort_session_id", it.escortSessionId)) }

    @Test
    fun sosGoesLiveAndSendsARefinedFixWhileAConfirmedEventGetsNoSiaFrame() {
        // The SOS carries no position: latitude, longitude and accuracy are null.
        val eventId = runBlocking { ProtectionWorkflow(store).triggerSos(null, null, null, "LOST", 80) }.eventId
        // The event is marked OPERATOR_OPENED before the service starts. This is the confirmed
        // case in which no SIA frame may leave.
        backend.setEventStatus(eventId, "OPERATOR_OPENED")
        send(command(SosForegroundService.ACTION_START_SOS).putExtra("event_id", eventId))

        await("live session") { "live-started" in signals(eventId) }
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        await("refined fix at the centre") {
            // Each turn moves the clock and feeds a fresh GPS fix with 9 m accuracy, until the
            // backend holds a position for this event.
            looper.idleFor(1, TimeUnit.SECONDS)
            locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 48.8566
                longitude = 2.3522
                accuracy = 9f
                time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            backend.positionsOf(deviceId).any { it.optString("event_id") == eventId }
        }
        // Ten more seconds of clock, then 25 short turns, give any pending SIA send the time to
        // happen before the receiver is checked.
        looper.idleFor(10, TimeUnit.SECONDS)
        repeat(25) { looper.idle(); Thread.sleep(20) }
        assertTrue(sia.received.isEmpty())
    }

    @Test
    fun unconfirmedSosIsSentOnceToTheSiaReceiverAndTheResultStoredAndPublished() {
        val published = mutableListOf<SiaFallbackUpdate>()
        // Collects each SiaFallbackUpdate the service publishes.
        MobileInteractionBus.siaFallbackListener = { published += it }
        val eventId = runBlocking { ProtectionWorkflow(store).triggerSos(48.85, 2.35, 12f, "RELIABLE", 80) }.eventId
        send(command(SosForegroundService.ACTION_START_SOS).putExtra("event_id", eventId))
        // The clock advances so that the fallback delay elapses. The store names the event once
        // the frame's result is stored.
        await("stored result", advance = true) { store.mobileSiaFallbackSentForEventId == eventId }
        // A second start for the same event must not send another frame.
        send(command(SosForegroundService.ACTION_START_SOS).putExtra("event_id", eventId))
        looper.idleFor(6, TimeUnit.SECONDS)
        repeat(25) { looper.idle(); Thread.sleep(20) }
        assertEquals(1, sia.received.size)
        // The frame's payload contains ADM-CID.
        assertTrue(sia.received.single().payload!!.contains("ADM-CID"))
        // The stored result's status must be ACK.
        assertEquals("ACK", JSONObject(store.mobileSiaLastResultJson!!).optString("status"))
        assertTrue(published.last().message, published.last().message.contains("acquitté"))
    }

    @Test
    fun unconfirmedSosRefusedByThePrimaryReceiverReachesTheSecondary() = SiaReceiverStub(accounts = emptySet()).use { primary ->
        backend.siaReceiver = primary.host to primary.port
        backend.siaSecondaryReceiver = sia.host to sia.port
        val eventId = runBlocking { ProtectionWorkflow(store).triggerSos(48.85, 2.35, 12f, "RELIABLE", 80) }.eventId
        send(command(SosForegroundService.ACTION_START_SOS).putExtra("event_id", eventId))
        await("stored result", advance = true) { store.mobileSiaFallbackSentForEventId == eventId }
        assertEquals(listOf("NAK"), primary.received.map { it.answer })
        assertEquals(listOf("ACK"), sia.received.map { it.answer })
        // The stored result names the secondary endpoint.
        assertEquals("secondary", JSONObject(store.mobileSiaLastResultJson!!).optString("endpoint"))
    }

    @Test
    fun escortHeartbeatsThenTimeoutGoesLiveWithTheSirenThenClosedCompletes() {
        val started = startEscort()
        // The first heartbeat arrives without moving the clock. The second needs timer time.
        await("first heartbeat") { heartbeats() == 1 }
        await("second heartbeat", advance = true) { heartbeats() == 2 }

        // Moving the deadline one second into the past makes the service's next check see a
        // timeout.
        escort(started.escortSessionId) { it.deadline = Instant.now().minusSeconds(1) }
        await("live after the timeout", advance = true) { "live-started" in signals(started.eventId) }
        // The siren key names the escort timeout and its event.
        assertEquals("ESCORT_TIMEOUT:${started.eventId}", store.activeSirenKey)

        // Once the backend reports CLOSED, the service must clear activeEscortId and post the
        // completion notification.
        escort(started.escortSessionId) { it.status = "CLOSED" }
        await("completion", advance = true) { store.activeEscortId == null }
        // single fails unless exactly one notification has this title.
        val completion = notifications.allNotifications.single { it.extras.getString("android.title") == "Escorte terminee" }
        assertTrue(completion.extras.getString("android.text")!!.isNotBlank())
        assertTrue(store.escortCompletionSummaryJson.contains("Maison"))
    }

    @Test
    fun checkInHelpActionReachesTheCentre() {
        val started = startEscort()
        await("first heartbeat") { heartbeats() == 1 }
        // The backend asks for a check-in in its next update for this escort.
        backend.pushEscortUpdate(started.escortSessionId, requestCheckIn = true)
        await("check-in notification", advance = true) { notifications.getNotification(8405) != null }

        // The BESOIN D'AIDE action is taken from the check-in notification.
        val help = notifications.getNotification(8405).actions.single { it.title == "BESOIN D'AIDE" }
        // The action's PendingIntent is unwrapped to its saved intent and sent to the service, as
        // a tap would deliver it.
        send(shadowOf(help.actionIntent).savedIntent)
        await("check-in answer") { escort(started.escortSessionId) { it.checkInRespondedAt != null } }
        // The answer asked for help.
        assertEquals(50, escort(started.escortSessionId) { it.riskScore })
    }

    @Test
    fun bluLongPressConfiguredAsSosRaisesAnSos() {
        // The address and a long-press SOS action are stored before the advertisement arrives, so
        // the receiver acts on it.
        store.bluButtonAddress = button
        store.setBluButtonActionConfig(ShellyButtonPress.LONG_PRESS, BluButtonActionConfig(BluButtonAction.SOS))
        // A BTHome v2 frame: packet id 9, button event 0x04 (long press).
        val data = intArrayOf(0x40, 0x00, 9, 0x3A, 0x04)
        val bytes = listOf(0x02, 0x01, 0x06, data.size + 3, 0x16, 0xD2, 0xFC) + data.toList()
        // ScanRecord.parseFromBytes builds, from these bytes, the record a scan would deliver.
        val record = ScanRecord.parseFromBytes(ByteArray(bytes.size) { bytes[it].toByte() })
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        // An RSSI of -55 and the current elapsed time complete the scan result for the configured
        // address.
        val result = ScanResult(adapter.getRemoteDevice(button), record, -55, SystemClock.elapsedRealtimeNanos())
        // The receiver is called directly with the batched scan-results extra.
        ShellyBluScanReceiver().onReceive(app, Intent().putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, arrayListOf(result)))

        // The receiver started the service. That intent is taken from the shadow and delivered.
        send(shadowOf(app).nextStartedService)
        await("SOS at the centre") { backend.eventIds().isNotEmpty() }
        await("active event") { store.activeEventId != null }
        assertEquals(backend.eventIds().single(), store.activeEventId)
        // The pending advertisement is cleared once it has been handled.
        assertNull(store.pendingBluAdvertisement())
    }

    @Test
    fun safeeCaseAlarmRaisesAnExternalSos() {
        val updates = mutableListOf<SafeeCaseUpdate>()
        MobileInteractionBus.safeeCaseListener = { updates += it }
        // The adapter is driven as on an alarm-on report, and it starts the service.
        runBlocking { SafeeCaseSosAdapter(app, store).triggerFromAlarmOn() }

        send(shadowOf(app).nextStartedService)
        // The SOS_TRIGGERED update carries the event id that the backend and the store must share.
        await("SOS published") { updates.any { it.action == "SOS_TRIGGERED" } }
        assertEquals(backend.eventIds().single(), updates.last().eventId)
        assertEquals(updates.last().eventId, store.activeEventId)
    }

    @Test
    fun telemetryReachesTheCentre() {
        // An event is made active before the service starts.
        store.activeEventId = runBlocking { ProtectionWorkflow(store).triggerSos(null, null, null, "LOST", 80) }.eventId
        // ACTION_SET_SPEAKER starts the service, and the test then waits for telemetry on the
        // device.
        send(command(SosForegroundService.ACTION_SET_SPEAKER).putExtra("speaker_enabled", true))
        fun telemetry() = synchronized(backend.lock) { backend.devices.single { it.id == deviceId }.telemetry }
        await("telemetry") { telemetry() != null }
        // Only fine location is granted, and it is reported as WHILE_IN_USE.
        assertEquals("WHILE_IN_USE", telemetry()!!.getJSONObject("permissions").getString("location"))
        assertTrue(telemetry()!!.has("network_type") && telemetry()!!.has("battery_charging"))
    }

    @Test
    fun scheduledRestartStartsTheServiceAgain() {
        // A button address is stored, and the restart then asks for ACTION_START_BLU_MONITOR.
        store.bluButtonAddress = button
        SosServiceRestarter.schedule(app, "test")
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        // The scheduled alarm's PendingIntent is fired by hand, and idling the looper lets its
        // start reach the shadow.
        alarm.operation!!.send()
        looper.idle()

        val restart = shadowOf(app).nextStartedService
        assertEquals(SosForegroundService::class.java.name, restart.component!!.className)
        assertEquals(SosForegroundService.ACTION_START_BLU_MONITOR, restart.action)
        // Delivering the restart intent must put the service in the foreground with a
        // notification.
        assertNotNull(shadowOf(send(restart)).lastForegroundNotification)
    }
}
