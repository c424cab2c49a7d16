/*
 * Tests the case's scanning, GATT monitoring, value parsing and SOS trigger using Robolectric's
 * Bluetooth shadows. Advertisements are built as raw scan records and queued on the shadow
 * scanner. The case itself is a primary FF00 service that the shadow device serves once a GATT
 * client connects. For monitoring, a scan result is associated in SafeeCaseRepository, monitoring
 * starts, the shadow reports the connection, and idling the main looper runs the callbacks. These
 * include notification setup, the reads, and later notified values. RecordingListener keeps events
 * and parsed values in separate lists, so order can be checked.
 */
package fr.quatania.sos.ble.safee

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import fr.quatania.sos.storage.SecureDeviceStore
import fr.quatania.sos.stubs.keystore.AndroidKeyStoreProvider
import java.util.UUID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothGatt

/**
 * The Safee Case is played by Robolectric's Bluetooth stack: advertisements go through
 * ShadowBluetoothLeScanner, the GATT server is a discoverable FF00 service on ShadowBluetoothGatt.
 */
@RunWith(RobolectricTestRunner::class)
class SafeeCaseBleTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var adapter: BluetoothAdapter

    @Before
    fun bluetoothOn() {
        // Scanning and connecting both need these runtime permissions, and the adapter must report
        // itself enabled.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        adapter = app.getSystemService(BluetoothManager::class.java).adapter
        shadowOf(adapter).setEnabled(true)
    }

    @Test
    fun scanListsCasesByNameOrFf00Service() {
        val found = mutableListOf<SafeeCaseScanResult>()
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        // The first case is found by its name alone, the second by FF00 alone. The third has
        // neither and must be left out.
        scanner.addScanResult(advertisement("AA:BB:CC:00:00:01", name = "Safee case", ff00 = false, rssi = -60))
        scanner.addScanResult(advertisement("AA:BB:CC:00:00:02", name = null, ff00 = true, rssi = -70))
        scanner.addScanResult(advertisement("AA:BB:CC:00:00:03", name = "Mi Band", ff00 = false, rssi = -40))

        // The results are checked with no looper idle after start(), so queued results reach the
        // callback inside start(). The error callback fails the test.
        assertTrue(SafeeCaseScanner(app, { found += it }, { throw AssertionError(it) }).start())

        val byAddress = found.associateBy { it.deviceAddress }
        assertEquals(setOf("AA:BB:CC:00:00:01", "AA:BB:CC:00:00:02"), byAddress.keys)
        with(byAddress.getValue("AA:BB:CC:00:00:01")) {
            assertEquals("Safee case", deviceName)
            assertEquals(-60, rssi)
            assertEquals(false, serviceUuidMatched)
        }
        with(byAddress.getValue("AA:BB:CC:00:00:02")) {
            // This result advertised no name, yet it is reported with a default name because its
            // FF00 service matched.
            assertEquals("Safee Case", deviceName)
            assertEquals(true, serviceUuidMatched)
        }
    }

    @Test
    fun associatedCaseConnectsSubscribesReadsAndPassesAlarmEvents() {
        val address = "AA:BB:CC:00:00:10"
        val repository = SafeeCaseRepository(app)
        // The association only needs the address; the other fields just fill in the scan result.
        repository.associate(SafeeCaseScanResult("Safee case", address, -55, true, BluetoothDevice.BOND_NONE, 1L))
        val service = caseService()
        val gatt = deviceGatt(address, service)
        val listener = RecordingListener()

        SafeeCaseBleService(app, repository, listener).startMonitoring()
        // Connecting is reported as soon as monitoring starts, before any connection callback.
        assertEquals(SafeeCaseConnectionState.CONNECTING, repository.snapshot().connectionState)
        val shadowGatt = shadowOf(gatt())
        // Monitoring must already have opened the GATT client, or gatt() finds none.
        shadowGatt.notifyConnection(address)
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf("connected", "ready"), listener.events)
        assertEquals(SafeeCaseConnectionState.CONNECTED, repository.snapshot().connectionState)
        for (uuid in listOf(SafeeCaseUuids.FF01_ALARM_EVENT, SafeeCaseUuids.FF03_BATTERY, SafeeCaseUuids.FF0F_OPTIONAL_NOTIFY)) {
            val cccd = service.getCharacteristic(uuid).getDescriptor(SafeeCaseUuids.CLIENT_CHARACTERISTIC_CONFIG)
            // Each notify characteristic has its CCCD written with the enable value. FF01 alarm
            // events depend on this write.
            assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, cccd.value)
        }
        // The reads come back in FF03, FF04, FF05, FF06 order. The firmware's trailing NUL is
        // trimmed to give 1.2.3.
        assertEquals(
            listOf(
                SafeeCaseParsedValue.Battery(SafeeCaseUuids.FF03_BATTERY, "87", 87),
                SafeeCaseParsedValue.AlarmState(SafeeCaseUuids.FF04_ALARM_STATE, "Alarm_OFF", false),
                SafeeCaseParsedValue.SilentState(SafeeCaseUuids.FF05_SILENT_STATE, "Silent_OFF", false),
                SafeeCaseParsedValue.Firmware(SafeeCaseUuids.FF06_FIRMWARE, "1.2.3"),
            ),
            listener.values,
        )

        // The case notifies FF01; SafeeCaseForegroundService hands an AlarmEvent that is on to
        // SafeeCaseSosAdapter, an off one only to the history.
        listener.values.clear()
        val ff01 = service.getCharacteristic(SafeeCaseUuids.FF01_ALARM_EVENT)
        // Calls the client callback directly, as a notification from the case would.
        shadowGatt.gattCallback.onCharacteristicChanged(gatt(), ff01, "Alarm_ON".toByteArray())
        shadowGatt.gattCallback.onCharacteristicChanged(gatt(), ff01, "Alarm_OFF".toByteArray())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(
            listOf(
                SafeeCaseParsedValue.AlarmEvent(SafeeCaseUuids.FF01_ALARM_EVENT, "Alarm_ON", true),
                SafeeCaseParsedValue.AlarmEvent(SafeeCaseUuids.FF01_ALARM_EVENT, "Alarm_OFF", false),
            ),
            listener.values,
        )
    }

    @Test
    fun foregroundServiceStoresReadsAndRaisesSosOnlyOnAlarmOn() {
        AndroidKeyStoreProvider.install()
        // Needs the keystore installed above. With the external button mode set to this case, an
        // alarm may start the external SOS.
        SecureDeviceStore(app).externalButtonMode = SecureDeviceStore.EXTERNAL_BUTTON_SAFEE
        val address = "AA:BB:CC:00:00:30"
        val repository = SafeeCaseRepository(app)
        repository.associate(SafeeCaseScanResult("Safee case", address, -55, true, BluetoothDevice.BOND_NONE, 1L))
        val service = caseService()
        val gatt = deviceGatt(address, service)
        val controller = Robolectric.buildService(SafeeCaseForegroundService::class.java)
            .withIntent(Intent(app, SafeeCaseForegroundService::class.java).setAction(SafeeCaseForegroundService.ACTION_START))
            .create().startCommand(0, 1)
        shadowOf(gatt()).notifyConnection(address)
        shadowOf(Looper.getMainLooper()).idle()

        with(repository.snapshot()) {
            assertEquals(SafeeCaseConnectionState.CONNECTED, connectionState)
            // The repository holds what the service read, so the snapshot shows the battery and
            // firmware.
            assertEquals(87, batteryPercent)
            assertEquals("1.2.3", firmwareVersion)
        }
        val ff01 = service.getCharacteristic(SafeeCaseUuids.FF01_ALARM_EVENT)
        fun notify(value: String) {
            shadowOf(gatt()).gattCallback.onCharacteristicChanged(gatt(), ff01, value.toByteArray())
            shadowOf(Looper.getMainLooper()).idle()
        }
        notify("Alarm_OFF")
        // Alarm_OFF must start no service at all.
        assertNull(shadowOf(app).nextStartedService)
        notify("Alarm_ON")
        // Only Alarm_ON starts the external SOS action.
        assertEquals("fr.quatania.sos.action.TRIGGER_EXTERNAL_SOS", shadowOf(app).nextStartedService.action)
        controller.destroy()
    }

    @Test
    fun caseWithoutFf00IsRejectedAndMissingAssociationIsReported() {
        val address = "AA:BB:CC:00:00:20"
        val repository = SafeeCaseRepository(app)
        // The scan result reports no FF00, but the rejection below comes from discovery, not from
        // this flag.
        repository.associate(SafeeCaseScanResult("Safee case", address, -55, false, BluetoothDevice.BOND_NONE, 1L))
        val gatt = deviceGatt(address, BluetoothGattService(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), 0))
        val listener = RecordingListener()

        SafeeCaseBleService(app, repository, listener).startMonitoring()
        shadowOf(gatt()).notifyConnection(address)
        shadowOf(Looper.getMainLooper()).idle()

        // SafeeCaseForegroundService forgets the case on this message instead of reconnecting.
        assertEquals(listOf("connected", "error:Service FF00 absent sur ce peripherique"), listener.events.take(2))
        // The client is closed after the rejection, not left connected.
        assertTrue(shadowOf(gatt()).isClosed)

        repository.forget()
        val unassociated = RecordingListener()
        SafeeCaseBleService(app, repository, unassociated).startMonitoring()
        // With no association, the error is reported at once, with no looper idle and no GATT
        // client.
        assertEquals(listOf("error:Aucun Safee Case associe"), unassociated.events)
        assertEquals(SafeeCaseConnectionState.NOT_ASSOCIATED, repository.snapshot().connectionState)
        repository.enabled = false
        // Disabling takes priority over the missing association in the reported state.
        assertEquals(SafeeCaseConnectionState.DISABLED, repository.snapshot().connectionState)
    }

    @Test
    fun parserReadsTheCaseAsciiValues() {
        fun parse(uuid: UUID, text: String) = SafeeCaseParser.parse(uuid, text.toByteArray(Charsets.US_ASCII))

        // Surrounding spaces and NULs are stripped before matching, so this still reads as on.
        assertEquals(true, (parse(SafeeCaseUuids.FF01_ALARM_EVENT, " Alarm_ON\u0000\u0000") as SafeeCaseParsedValue.AlarmEvent).alarmOn)
        // Matching is case-sensitive: a lowercase value is read as off, not on.
        assertEquals(false, (parse(SafeeCaseUuids.FF01_ALARM_EVENT, "alarm_on") as SafeeCaseParsedValue.AlarmEvent).alarmOn)
        // Battery is clamped to 0..100: 150 gives 100, -3 gives 0, and non-numbers give null.
        assertEquals(100, (parse(SafeeCaseUuids.FF03_BATTERY, "150") as SafeeCaseParsedValue.Battery).percent)
        assertEquals(0, (parse(SafeeCaseUuids.FF03_BATTERY, "-3") as SafeeCaseParsedValue.Battery).percent)
        assertNull((parse(SafeeCaseUuids.FF03_BATTERY, "abc") as SafeeCaseParsedValue.Battery).percent)
        assertEquals(true, (parse(SafeeCaseUuids.FF04_ALARM_STATE, "Alarm_ON") as SafeeCaseParsedValue.AlarmState).alarmOn)
        // An unrecognised state value gives null, not false.
        assertNull((parse(SafeeCaseUuids.FF04_ALARM_STATE, "Alarm") as SafeeCaseParsedValue.AlarmState).alarmOn)
        assertEquals(true, (parse(SafeeCaseUuids.FF05_SILENT_STATE, "Silent_ON") as SafeeCaseParsedValue.SilentState).silentOn)
        // FF0F values have no parsing rule and come back as Unknown.
        assertTrue(parse(SafeeCaseUuids.FF0F_OPTIONAL_NOTIFY, "x") is SafeeCaseParsedValue.Unknown)
    }

    /** The case's GATT table: FF01/FF0F notify, FF03 notify and read, FF04-FF06 read. */
    @Suppress("DEPRECATION")
    private fun caseService(): BluetoothGattService {
        val service = BluetoothGattService(SafeeCaseUuids.SERVICE_FF00, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY
        val read = BluetoothGattCharacteristic.PROPERTY_READ
        listOf(
            Triple(SafeeCaseUuids.FF01_ALARM_EVENT, notify, null),
            Triple(SafeeCaseUuids.FF03_BATTERY, notify or read, "87"),
            Triple(SafeeCaseUuids.FF04_ALARM_STATE, read, "Alarm_OFF"),
            Triple(SafeeCaseUuids.FF05_SILENT_STATE, read, "Silent_OFF"),
            Triple(SafeeCaseUuids.FF06_FIRMWARE, read, "1.2.3\u0000"),
            Triple(SafeeCaseUuids.FF0F_OPTIONAL_NOTIFY, notify, null),
        ).forEach { (uuid, properties, value) ->
            val characteristic = BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_READ)
            // Only notify characteristics get a CCCD descriptor, so only their notifications can
            // be switched on.
            if ((properties and notify) != 0) {
                characteristic.addDescriptor(
                    BluetoothGattDescriptor(SafeeCaseUuids.CLIENT_CHARACTERISTIC_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE)
                )
            }
            // The notify-only characteristics keep no value, so the expected reads cover FF03 to
            // FF06.
            value?.let { characteristic.value = it.toByteArray(Charsets.US_ASCII) }
            service.addCharacteristic(characteristic)
        }
        return service
    }

    /** Makes the device at [address] serve [service]; the returned function gives its GATT client. */
    private fun deviceGatt(address: String, service: BluetoothGattService): () -> BluetoothGatt {
        val device = adapter.getRemoteDevice(address)
        // The interceptor runs whenever a GATT client connects to this device. It exposes the
        // service and allows notifications on every notify characteristic.
        shadowOf(device).setGattConnectionInterceptor { gatt ->
            val shadowGatt = shadowOf(gatt)
            shadowGatt.addDiscoverableService(service)
            service.characteristics
                .filter { (it.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0 }
                .forEach(shadowGatt::allowCharacteristicNotification)
        }
        // A function, because the client exists only after monitoring connects. single() fails if
        // there is none or more than one.
        return { shadowOf(device).bluetoothGatts.single() }
    }

    private fun advertisement(address: String, name: String?, ff00: Boolean, rssi: Int): ScanResult {
        // Each scan-record entry is a length byte, counting the type byte and the data, then a
        // type byte, then the data.
        var bytes = byteArrayOf(2, 0x01, 0x06)
        // The name entry's length is the name's byte count plus one for the type byte. name.length
        // stands for the byte count, which holds for ASCII names.
        if (name != null) bytes += byteArrayOf((name.length + 1).toByte(), 0x09) + name.toByteArray()
        // The FF00 UUID is written low byte first, as 0x00 then 0xFF.
        if (ff00) bytes += byteArrayOf(3, 0x03, 0x00, 0xFF.toByte())
        // The trailing 0L is the scan timestamp.
        return ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(bytes), rssi, 0L)
    }

    /**
     * Extracts the shadow directly to reach notifyConnection, gattCallback and isClosed on a GATT
     * client.
     */
    private fun shadowOf(gatt: BluetoothGatt): ShadowBluetoothGatt =
        org.robolectric.shadow.api.Shadow.extract(gatt)

    /**
     * Lifecycle callbacks go into events as text, with the status or message attached. Parsed
     * values go into values, which tests may clear between phases.
     */
    private class RecordingListener : SafeeCaseBleService.Listener {
        val events = mutableListOf<String>()
        val values = mutableListOf<SafeeCaseParsedValue>()
        override fun onConnected() { events += "connected" }
        override fun onReady() { events += "ready" }
        override fun onValue(value: SafeeCaseParsedValue) { values += value }
        override fun onDisconnected(status: Int) { events += "disconnected:$status" }
        override fun onError(message: String) { events += "error:$message" }
    }
}
