package fr.quatania.sos.ble.wkf300

/**
 * One Eddystone-UID advertisement as parsed by [Wkf300EddystoneParser]. Identifiers are upper-case
 * hex; instancePrefix is the first 8 hex characters of instanceId and timestamp is the wall-clock
 * time of the sighting.
 */
data class Wkf300ScanResult(
    val deviceAddress: String,
    val deviceName: String,
    val namespace: String,
    val instanceId: String,
    val instancePrefix: String,
    val txPower: Byte,
    val reservedBytes: String,
    val rssi: Int,
    val timestamp: Long
)
