/*
 * Immutable record of one remembered WKF300 beacon: its address and names, Eddystone namespace and
 * instance prefix, enabled flag, signal strength, and last-seen and missing timestamps.
 */
package fr.quatania.sos.ble.wkf300

data class Wkf300DeviceProfile(
    val id: String,
    val type: String = "wkf300",
    val deviceAddress: String,
    val deviceName: String,
    val namespace: String,
    val instancePrefix: String,
    val lastKnownInstanceId: String,
    val lastSeenAt: Long,
    val customName: String,
    val enabled: Boolean = true,
    val rssi: Int? = null,
    val lastEventAt: Long = 0,
    val missingSince: Long = 0,
    val lastMissingHistoryAt: Long = 0,
    val lastCriticalMissingHistoryAt: Long = 0
)
