/*
 * Holds one immutable view of the Safee Case. The defaults describe a disabled case that has never
 * been seen: no name or address, lastSeenAt 0, bondState 0, supervision on.
 */
package fr.quatania.sos.ble.safee

data class SafeeCaseSnapshot(
    val enabled: Boolean = false,
    val supervisionEnabled: Boolean = true,
    val deviceName: String? = null,
    val deviceAddress: String? = null,
    val lastSeenAt: Long = 0L,
    val bondState: Int = 0,
    val batteryPercent: Int? = null,
    val firmwareVersion: String? = null,
    val alarmState: String? = null,
    val silentState: String? = null,
    val connectionState: SafeeCaseConnectionState = SafeeCaseConnectionState.DISABLED
)
