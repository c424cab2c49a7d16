/*
 * Result of one record call: frame novelty, smoothed RSSI, interval.
 */
package fr.quatania.sos.bluetooth

data class ShellyBluPresenceUpdate(
    val isNewPacket: Boolean,
    val smoothedRssi: Int,
    val intervalMs: Long?
)
