/*
 * Turns a BLE scan result into a Wkf300ScanResult by reading the Eddystone service data, accepting
 * only UID frames and hex-encoding their namespace and instance bytes. Any record it can't use
 * yields null rather than an exception. Callers can then take an instance prefix or ask whether
 * the beacon looks like a WKF300.
 */
package fr.quatania.sos.ble.wkf300

import android.bluetooth.le.ScanResult
import android.os.ParcelUuid
import java.util.Locale

object Wkf300EddystoneParser {
    val EDDYSTONE_PARCEL_UUID: ParcelUuid = ParcelUuid(Wkf300Uuids.EDDYSTONE_SERVICE_UUID)

    fun parse(result: ScanResult): Wkf300ScanResult? {
        val scanRecord = result.scanRecord ?: return null
        val serviceData = scanRecord.getServiceData(EDDYSTONE_PARCEL_UUID) ?: return null
        // The 18-byte minimum covers type, tx power, namespace and instance; the two reserved
        // bytes are optional.
        if (serviceData.size < UID_FRAME_LENGTH) return null

        // UID frame: [0] frame type, [1] tx power, [2..11] namespace, [12..17] instance, [18..19] reserved
        val frameType = serviceData[0].toInt() and 0xff
        if (frameType != UID_FRAME_TYPE) return null

        val namespace = serviceData.copyOfRange(2, 12).toHex()
        val instanceId = serviceData.copyOfRange(12, 18).toHex()
        if (namespace.isBlank() || instanceId.length != INSTANCE_ID_HEX_LENGTH) return null

        // Reserved bytes are hex-encoded only when present; shorter frames get an empty string.
        val reservedBytes = if (serviceData.size >= 20) serviceData.copyOfRange(18, 20).toHex() else ""
        val instanceIdPrefix = instancePrefix(instanceId)
        val txPower = serviceData[1]
        // Blank advertised names become empty.
        val deviceName = scanRecord.deviceName?.takeIf { it.isNotBlank() } ?: ""

        return Wkf300ScanResult(
            deviceAddress = result.device.address,
            deviceName = deviceName,
            namespace = namespace,
            instanceId = instanceId,
            instancePrefix = instanceIdPrefix,
            txPower = txPower,
            reservedBytes = reservedBytes,
            rssi = result.rssi,
            timestamp = System.currentTimeMillis()
        )
    }

    /**
     * First 8 hex characters, so the first 4 instance bytes: "A1B2C3D4E5F6" gives "A1B2C3D4".
     */
    fun instancePrefix(instanceId: String): String =
        instanceId.take(8)

    /**
     * Matches either the model name in any letter case or one fixed namespace.
     */
    fun isLikelyWkf300(scan: Wkf300ScanResult): Boolean =
        scan.deviceName.uppercase(Locale.US).contains("WKF300") ||
            scan.namespace == "00717565636C696E6B00"

    /**
     * Masking with 0xff keeps negative signed bytes in range: byte -1 becomes "FF".
     */
    private fun ByteArray.toHex(): String =
        joinToString("") { "%02X".format(it.toInt() and 0xff) }

    private const val UID_FRAME_TYPE = 0x00
    private const val UID_FRAME_LENGTH = 18
    private const val INSTANCE_ID_HEX_LENGTH = 12
}
