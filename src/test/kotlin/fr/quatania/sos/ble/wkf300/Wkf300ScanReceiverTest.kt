/*
 * Drives Wkf300ScanReceiver directly with the Intent a scan PendingIntent would carry, and checks
 * which batches of Eddystone results start the external SOS. A beacon is first associated through
 * Wkf300Repository from a frame parsed by Wkf300EddystoneParser. A later frame with the same
 * instance ID starts nothing, while one whose instance ID differs under the same four-byte prefix
 * starts SosForegroundService exactly once and becomes the stored last known instance. The address
 * and namespace are fixed in the eddystone helper, so only the instance ID varies between results.
 */
package fr.quatania.sos.ble.wkf300

import android.app.Application
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import fr.quatania.sos.SosForegroundService
import fr.quatania.sos.storage.SecureDeviceStore
import fr.quatania.sos.stubs.keystore.AndroidKeyStoreProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Wkf300ScanReceiverTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun eddystone(instance: String): ScanResult {
        val frame = byteArrayOf(0x00, 0xEE.toByte()) + hex("00717565636C696E6B00") + hex(instance) + byteArrayOf(0, 0)
        // Unlike the scanner test's record this one has no flags structure, only the 0xFEAA UUID
        // list and the service data.
        val record = byteArrayOf(3, 0x03, 0xAA.toByte(), 0xFE.toByte(), (frame.size + 3).toByte(), 0x16, 0xAA.toByte(), 0xFE.toByte()) + frame
        val device = app.getSystemService(BluetoothManager::class.java).adapter.getRemoteDevice("C4:7F:0E:11:22:33")
        return ScanResult(device, ScanRecord.parseFromBytes(record), -60, 0L)
    }

    private fun hex(value: String) = value.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    /** What the scan PendingIntent delivers. */
    private fun deliver(vararg results: ScanResult) = Wkf300ScanReceiver().onReceive(
        app,
        Intent(Wkf300BlePendingIntentScanner.ACTION_WKF300_SCAN_RESULT)
            .putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, arrayListOf(*results))
    )

    @Test
    fun pressOfAnAssociatedBeaconStartsTheExternalSos() {
        // The keystore stub is installed before the first SecureDeviceStore is built; the button
        // mode set next is the same value the started service later carries as its source.
        AndroidKeyStoreProvider.install()
        SecureDeviceStore(app).externalButtonMode = "wkf300"
        val repository = Wkf300Repository(app)
        repository.associate(Wkf300EddystoneParser.parse(eddystone("0A1B2C3D0000"))!!)

        // The frame matches the associated instance exactly, so no service is started.
        deliver(eddystone("0A1B2C3D0000"))
        assertNull(shadowOf(app).nextStartedService)

        // The changed instance arrives twice in one batch; the null check after the first started
        // service shows it is acted on only once.
        deliver(eddystone("0A1B2C3D0001"), eddystone("0A1B2C3D0001"))
        val sos = shadowOf(app).nextStartedService
        assertEquals(SosForegroundService::class.java.name, sos.component!!.className)
        assertEquals(SosForegroundService.ACTION_TRIGGER_EXTERNAL_SOS, sos.action)
        assertEquals("wkf300", sos.getStringExtra(SosForegroundService.EXTRA_EXTERNAL_SOURCE))
        assertNull(shadowOf(app).nextStartedService)
        assertEquals("0A1B2C3D0001", repository.profiles().single().lastKnownInstanceId)
    }
}
