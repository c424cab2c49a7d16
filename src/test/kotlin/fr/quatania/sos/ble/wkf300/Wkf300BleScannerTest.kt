/*
 * Feeds two simulated Eddystone-UID advertisements through the Robolectric Bluetooth LE scanner
 * shadow and checks that Wkf300BleScanner reports only the one whose namespace it accepts. The
 * eddystone helper builds raw advertising bytes, parses them with ScanRecord and wraps them in a
 * ScanResult for a remote device with RSSI -61. Both results are queued before start() is called,
 * and found is already filled when start() returns, so delivery happens during start. The reported
 * device is then handed to Wkf300Repository, whose snapshot must show it associated and detected.
 */
package fr.quatania.sos.ble.wkf300

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothLeScanner

@RunWith(RobolectricTestRunner::class)
class Wkf300BleScannerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** An Eddystone-UID advertisement: flags, service UUID list 0xFEAA, UID service data, optional name. */
    private fun eddystone(address: String, namespace: String, instance: String, name: String? = null): ScanResult {
        // The UID frame is 2 header bytes, a 10-byte namespace, a 6-byte instance and 2 trailing
        // bytes, 20 in all, so the service data length byte below is 23: the AD type, the two UUID
        // bytes and the frame.
        val frame = byteArrayOf(0x00, 0xEE.toByte()) + hex(namespace) + hex(instance) + byteArrayOf(0, 0)
        // Each advertising structure starts with a length that counts its type byte, hence the
        // name size plus one; with no name nothing is appended.
        val name = name?.toByteArray()?.let { byteArrayOf((it.size + 1).toByte(), 0x09) + it } ?: ByteArray(0)
        val record = byteArrayOf(2, 0x01, 0x06, 3, 0x03, 0xAA.toByte(), 0xFE.toByte()) +
            byteArrayOf((frame.size + 3).toByte(), 0x16, 0xAA.toByte(), 0xFE.toByte()) + frame + name
        val device = app.getSystemService(BluetoothManager::class.java).adapter.getRemoteDevice(address)
        return ScanResult(device, ScanRecord.parseFromBytes(record), -61, 0L)
    }

    /**
     * Reads the string two hex digits at a time, so "0A1B" gives the bytes 0x0A and 0x1B.
     */
    private fun hex(value: String) = value.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    @Test
    fun wkf300FrameIsListedAndAssociatedAndAnotherNamespaceIgnored() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        shadowOf(adapter).setEnabled(true)
        val le = Shadow.extract<ShadowBluetoothLeScanner>(adapter.bluetoothLeScanner)
        le.addScanResult(eddystone("C4:7F:0E:11:22:33", "00717565636C696E6B00", "0A1B2C3D4E5F"))
        // Same builder but another namespace and a name: the scanner must drop it, which
        // found.single() checks.
        le.addScanResult(eddystone("C4:7F:0E:44:55:66", "EDD1EBEAC04E5DEFA017", "000000000001", name = "Beacon"))

        val found = mutableListOf<Wkf300ScanResult>()
        val scanner = Wkf300BleScanner(app, onDevice = { found += it }, onError = { fail(it) })
        assertTrue(scanner.start())

        val device = found.single()
        assertEquals("C4:7F:0E:11:22:33", device.deviceAddress)
        assertEquals("00717565636C696E6B00", device.namespace)
        assertEquals("0A1B2C3D4E5F", device.instanceId)
        // The prefix is the first four bytes, eight hex digits, of the six-byte instance ID.
        assertEquals("0A1B2C3D", device.instancePrefix)
        assertEquals(-61, device.rssi)

        val repository = Wkf300Repository(app)
        repository.associate(device)
        val snapshot = repository.snapshot()
        assertEquals(Wkf300ConnectionState.DETECTED, snapshot.connectionState)
        assertEquals("0A1B2C3D", snapshot.profiles.single().instancePrefix)
    }
}
