/*
 * Checks the Shelly BLU button path end to end under Robolectric: the foreground ShellyBluScanner,
 * the BTHome service data parser, the background PendingIntent scanner with its receiver, and the
 * companion device association. The frame helper builds advertisements with flags, optional 0xFCD2
 * service data and a local name, which tests either queue on the scanner shadow, push into a
 * captured ScanCallback or send through the scan PendingIntent. SecureDeviceStore is shared state
 * across the path: it holds the button address, the last alerted packet ID and any pending
 * advertisement. Frames from other addresses, BTHome v1 data or no service data must never produce
 * an advertisement, a service start or a notification.
 */
package fr.quatania.sos.bluetooth

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.companion.CompanionDeviceManager
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import fr.quatania.sos.storage.SecureDeviceStore
import fr.quatania.sos.stubs.keystore.AndroidKeyStoreProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothLeScanner

@RunWith(RobolectricTestRunner::class)
class ShellyBluScannerTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * Lazy, so the adapter and its scanner shadow are first read in setUp or a test rather than
     * when the instance is built.
     */
    private val adapter by lazy { context.getSystemService(BluetoothManager::class.java).adapter }
    private val leScanner by lazy { Shadow.extract<ShadowBluetoothLeScanner>(adapter.bluetoothLeScanner) }
    private val button = "A4:C1:38:12:34:56"

    @Before
    fun setUp() {
        AndroidKeyStoreProvider.install()
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(context.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        shadowOf(adapter).setEnabled(true)
    }

    /** An advertisement with flags, BTHome service data (0xFCD2) unless null, and a local name. */
    private fun frame(address: String, serviceData: IntArray?, rssi: Int = -60, name: String = "SBBT-002C"): ScanResult {
        // Bytes are held as Ints so values above 0x7F can be written plainly and narrowed only
        // when the array is built.
        val bytes = mutableListOf(0x02, 0x01, 0x06)
        // The length counts the AD type and the two UUID bytes, so it is the data size plus 3;
        // 0xD2 0xFC is 0xFCD2 in little-endian order.
        serviceData?.let { bytes += listOf(it.size + 3, 0x16, 0xD2, 0xFC) + it.toList() }
        bytes += listOf(name.length + 1, 0x09) + name.map { it.code }
        val record = ScanRecord.parseFromBytes(ByteArray(bytes.size) { bytes[it].toByte() })
        // The timestamp comes from the shadowed elapsed-realtime clock.
        return ScanResult(adapter.getRemoteDevice(address), record, rssi, SystemClock.elapsedRealtimeNanos())
    }

    private fun startScanner(onAdvertisement: (ShellyBluAdvertisement) -> Unit): ShellyBluScanner {
        // The scan filters come from bthomeScanFilters for the button address, and any reported
        // error fails the test.
        val scanner = ShellyBluScanner(context, onAdvertisement, { fail(it) }, ShellyBluScanner.bthomeScanFilters(button))
        assertTrue(scanner.start())
        return scanner
    }

    @Test
    fun pressFromTheAssociatedButtonIsParsedAndOtherFramesAreIgnored() {
        // By the assertions below, 0x00 precedes packet ID 42, 0x01 precedes battery level 95, and
        // 0x3A precedes the button event, where 0x02 gives DOUBLE_PRESS.
        val press = intArrayOf(0x44, 0x00, 42, 0x01, 95, 0x3A, 0x02)
        leScanner.addScanResult(frame(button, press))
        // The same press from another address must not be reported.
        leScanner.addScanResult(frame("11:22:33:44:55:66", press))
        // From the button, but not BTHome: v1 device byte, and no 0xFCD2 service data at all.
        leScanner.addScanResult(frame(button, intArrayOf(0x02, 0x00, 43, 0x3A, 0x01), rssi = -61))
        leScanner.addScanResult(frame(button, null, rssi = -62))
        val seen = mutableListOf<ShellyBluAdvertisement>()

        // Queued results are delivered while start runs, so seen can be checked as soon as it
        // returns.
        val scanner = startScanner { seen += it }

        val advertisement = seen.single()
        assertEquals(button, advertisement.address)
        assertEquals("SBBT-002C", advertisement.name)
        assertEquals(ShellyButtonPress.DOUBLE_PRESS, advertisement.buttonPress)
        assertEquals(42, advertisement.packetId)
        assertEquals(95, advertisement.battery)
        assertEquals(-60, advertisement.rssi)
        assertFalse(advertisement.encrypted)
        assertTrue(scanner.isScanning())
        scanner.stop()
        assertFalse(scanner.isScanning())
        // Stopping must unregister the callback from the shadow, not just clear the scanning flag.
        assertTrue(leScanner.scanCallbacks.isEmpty())
    }

    @Test
    fun repeatedPacketIdIsAlertedAndCountedOnce() {
        val store = SecureDeviceStore(context)
        val outcomes = mutableListOf<Pair<Boolean, Boolean>>()
        // Each advertisement records whether the presence tracker sees a new packet and whether
        // the lock-screen alert fires, both reading and writing the same store.
        startScanner { outcomes += ShellyBluPresenceTracker.record(store, it).isNewPacket to BluButtonLockScreenAlert.notifyOnce(context, it) }
        // The registered callback is captured so frames can be delivered one at a time, in a known
        // order.
        val callback: ScanCallback = leScanner.scanCallbacks.single()

        // The button repeats each frame several times; packet 7 arrives twice, then packet 8.
        callback.onScanResult(1, frame(button, intArrayOf(0x40, 0x00, 7, 0x3A, 0x02), rssi = -50))
        callback.onScanResult(1, frame(button, intArrayOf(0x40, 0x00, 7, 0x3A, 0x02), rssi = -52))
        // Packet 8 carries event 0x04, the long press whose text ends up in the single
        // notification.
        callback.onScanResult(1, frame(button, intArrayOf(0x40, 0x00, 8, 0x3A, 0x04), rssi = -51))

        // The repeat of packet 7 gives false for both, despite its different RSSI; the last
        // alerted packet ID then follows to 8.
        assertEquals(listOf(true to true, false to false, true to true), outcomes)
        assertEquals(8, store.bluButtonLastAlertPacketId)
        // Two alerts fired yet one notification remains, holding packet 8's text, so the second
        // one replaced the first.
        val posted = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Appui long détecté", posted.extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun scanReceiverIgnoresOtherFramesAndAlertsARepeatedPacketOnce() {
        // The button address is saved in the store as well as passed to the background scanner.
        val store = SecureDeviceStore(context).apply { bluButtonAddress = button }
        assertTrue(ShellyBluBackgroundScanner(context, button) { fail(it) }.start())
        // The background scanner registers a PendingIntent scan rather than a callback; that
        // intent is reused to deliver results as the system would.
        val scanIntent = leScanner.activeScans.single().pendingIntent()!!
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        fun deliver(vararg results: ScanResult) {
            scanIntent.send(context, 0, Intent().putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, arrayListOf(*results)))
            // The delivered broadcast runs on the main looper, so it is idled after each send
            // before anything is checked.
            shadowOf(Looper.getMainLooper()).idle()
        }
        val press = intArrayOf(0x40, 0x00, 21, 0x3A, 0x01)

        // An unrelated address, a v1 frame from the button and a frame without BTHome data: none
        // may start the service, store a pending advertisement or post a notification.
        deliver(frame("11:22:33:44:55:66", press), frame(button, intArrayOf(0x02, 0x00, 21, 0x3A, 0x01)), frame(button, null))
        assertNull(shadowOf(context).nextStartedService)
        assertNull(store.pendingBluAdvertisement())
        assertTrue(notifications.allNotifications.isEmpty())

        deliver(frame(button, press))
        // A valid press starts the service with the advertisement action, records packet 21 as
        // alerted and posts one notification.
        assertEquals("fr.quatania.sos.action.BLU_ADVERTISEMENT", shadowOf(context).nextStartedService.action)
        assertEquals(21, store.bluButtonLastAlertPacketId)
        assertEquals(1, notifications.allNotifications.size)
        context.getSystemService(NotificationManager::class.java).cancelAll()
        // After cancelAll, a repeat of packet 21 with another RSSI posts nothing, so repeats are
        // recognised by packet ID and not by the whole frame.
        deliver(frame(button, press, rssi = -58))
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun bthomeFramesDecode() {
        // Arguments are the address, no name, an RSSI of -70 and the raw service data bytes.
        fun parse(vararg data: Int) = ShellyBluAdvertisementParser.parse(button, null, -70, ByteArray(data.size) { data[it].toByte() })

        // Objects of other lengths before the button event (illuminance, 3 bytes; window, 1 byte).
        val long = parse(0x40, 0x00, 9, 0x01, 80, 0x05, 0x10, 0x27, 0x00, 0x2D, 0x01, 0x3A, 0x04)!!
        assertEquals(Triple(9, 80, ShellyButtonPress.LONG_PRESS), Triple(long.packetId, long.battery, long.buttonPress))
        // A beacon (event 0) and a truncated frame keep the values read before.
        assertNull(parse(0x40, 0x00, 10, 0x3A, 0x00)!!.buttonPress)
        // The 0x3A object has no event byte left, yet a result is still returned with packet 11
        // read before it.
        assertEquals(11, parse(0x40, 0x00, 11, 0x3A)!!.packetId)
        // An encrypted frame: flag only, nothing decoded from the ciphertext.
        val encrypted = parse(0x41, 0x00, 0x3A, 0x01, 0x12, 0x34, 0x56, 0x78, 0x9A, 0xBC, 0xDE, 0xF0)!!
        assertTrue(encrypted.encrypted)
        // Both are null, since ?: only falls through to packetId when buttonPress is null.
        assertNull(encrypted.buttonPress ?: encrypted.packetId)
        // Not BTHome v2.
        assertNull(parse())
        // An empty array and a leading 0x02 byte both give null rather than a partial result.
        assertNull(parse(0x02, 0x00, 12, 0x3A, 0x01))
        // The button is recognised by its advertised name, so an unrelated device name is
        // rejected.
        assertTrue(ShellyBluAdvertisementParser.isShellyBluButton("SBBT-002C"))
        assertFalse(ShellyBluAdvertisementParser.isShellyBluButton("Pixel Buds"))
    }

    @Test
    fun companionPresenceIsObservedOnlyForTheAssociatedButton() {
        // The companion device feature must be present for observation to be attempted.
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_COMPANION_DEVICE_SETUP, true)
        val manager = shadowOf(context.getSystemService(CompanionDeviceManager::class.java))
        manager.addAssociation(button)

        // The association was added in upper case and observation asked for in lower case; it
        // still succeeds and records the lower-case address.
        assertTrue(ShellyCompanionDevice.startObserving(context, button.lowercase()))
        assertEquals(button.lowercase(), manager.lastObservingDevicePresenceDeviceAddress)
        // An address with no association is refused.
        assertFalse(ShellyCompanionDevice.startObserving(context, "11:22:33:44:55:66"))
        ShellyCompanionDevice.removeAssociation(context, button)
        assertFalse(ShellyCompanionDevice.isAssociated(context, button))
    }
}
