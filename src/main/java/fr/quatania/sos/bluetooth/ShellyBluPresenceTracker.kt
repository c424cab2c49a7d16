/*
 * Keeps the presence picture of the associated BLU button in SecureDeviceStore up to date from
 * each decoded advertisement, and turns the stored values into state and proximity labels. record
 * drops repeated frames, smooths the beacon interval and RSSI, and keeps the latest detection
 * time, the battery level and the first known name. state then compares the age of the last
 * sighting with windows scaled from that smoothed interval. shouldRecord decides beforehand
 * whether an advertisement is recorded at all.
 */
package fr.quatania.sos.bluetooth

import fr.quatania.sos.storage.SecureDeviceStore
import kotlin.math.roundToInt

object ShellyBluPresenceTracker {
    private const val MIN_BEACON_INTERVAL_MS = 2_000L
    private const val MAX_BEACON_INTERVAL_MS = 600_000L
    private const val DEFAULT_CONNECTED_WINDOW_MS = 120_000L
    private const val DEFAULT_DEGRADED_WINDOW_MS = 300_000L
    private const val MIN_CONNECTED_WINDOW_MS = 30_000L
    private const val MAX_CONNECTED_WINDOW_MS = 300_000L
    private const val MIN_DEGRADED_WINDOW_MS = 120_000L
    private const val MAX_DEGRADED_WINDOW_MS = 900_000L
    // Fenetre de deduplication des trames sans packetId.
    private const val NO_PACKET_ID_WINDOW_MS = 2_000L

    fun shouldRecord(beaconEnabled: Boolean, advertisement: ShellyBluAdvertisement): Boolean {
        // Button presses are recorded even when beacon tracking is off.
        return beaconEnabled || advertisement.buttonPress != null
    }

    fun record(store: SecureDeviceStore, advertisement: ShellyBluAdvertisement): ShellyBluPresenceUpdate {
        val previousPacketId = store.bluButtonLastBeaconPacketId
        val previousPacketAt = store.bluButtonLastBeaconPacketAt
        // With a packetId, any change counts as a new frame; without one, a frame within 2 s of
        // the last one is a repeat, e.g. last at 10_000 and detected at 11_500 gives 1_500 ms, so
        // it is not new.
        val isNewPacket = if (advertisement.packetId != null) {
            previousPacketId == null || advertisement.packetId != previousPacketId
        } else {
            previousPacketAt <= 0L || advertisement.detectedAt - previousPacketAt >= NO_PACKET_ID_WINDOW_MS
        }

        if (isNewPacket) {
            if (previousPacketAt > 0L) {
                val interval = advertisement.detectedAt - previousPacketAt
                // Only gaps of 2 s to 10 min update the interval, so missed beacons do not skew
                // it; a stored 10_000 and a gap of 14_000 give 11_000.
                if (interval in MIN_BEACON_INTERVAL_MS..MAX_BEACON_INTERVAL_MS) {
                    store.bluButtonBeaconIntervalMs = smoothInterval(store.bluButtonBeaconIntervalMs, interval)
                }
            }
            store.bluButtonLastBeaconPacketId = advertisement.packetId
            store.bluButtonLastBeaconPacketAt = advertisement.detectedAt
        }
        // Keeps the last-detected time from moving backwards when frames arrive out of order.
        if (advertisement.detectedAt >= store.bluButtonLastDetectedAt) {
            store.bluButtonLastDetectedAt = advertisement.detectedAt
        }
        advertisement.battery?.let { store.bluButtonBattery = it }
        store.bluButtonRssi = smoothRssi(store.bluButtonRssi, advertisement.rssi)
        if (store.bluButtonName.isNullOrBlank()) {
            store.bluButtonName = advertisement.name
        }
        return ShellyBluPresenceUpdate(
            isNewPacket = isNewPacket,
            smoothedRssi = store.bluButtonRssi ?: advertisement.rssi,
            intervalMs = store.bluButtonBeaconIntervalMs
        )
    }

    fun state(
        associated: Boolean,
        bluetoothEnabled: Boolean,
        lastSeenAt: Long,
        intervalMs: Long?,
        now: Long = System.currentTimeMillis()
    ): String {
        if (!associated) return "UNKNOWN"
        if (!bluetoothEnabled) return "DISCONNECTED"
        if (lastSeenAt <= 0L) return "UNKNOWN"
        val ageMs = (now - lastSeenAt).coerceAtLeast(0L)
        // The windows are three and eight times the interval, clamped: 10_000 ms gives 30_000 and
        // 120_000 ms (both minimums), 60_000 ms gives 180_000 and 480_000 ms.
        val connectedWindow = intervalMs?.let { (it * 3).coerceIn(MIN_CONNECTED_WINDOW_MS, MAX_CONNECTED_WINDOW_MS) }
            ?: DEFAULT_CONNECTED_WINDOW_MS
        val degradedWindow = intervalMs?.let { (it * 8).coerceIn(MIN_DEGRADED_WINDOW_MS, MAX_DEGRADED_WINDOW_MS) }
            ?: DEFAULT_DEGRADED_WINDOW_MS
        return when {
            ageMs <= connectedWindow -> "CONNECTED"
            ageMs <= degradedWindow -> "DEGRADED"
            else -> "OUT_OF_RANGE"
        }
    }

    fun proximity(rssi: Int?): String {
        return when {
            rssi == null -> "UNKNOWN"
            rssi >= -60 -> "NEAR"
            rssi >= -75 -> "MEDIUM"
            else -> "FAR"
        }
    }

    fun smoothRssi(previous: Int?, current: Int): Int {
        // The previous value weighs 75 percent, so a previous -70 and a current -50 give -65.
        return if (previous == null) current else ((previous * 0.75) + (current * 0.25)).roundToInt()
    }

    fun smoothInterval(previous: Long?, current: Long): Long {
        return if (previous == null) current else ((previous * 0.75) + (current * 0.25)).toLong()
    }
}
