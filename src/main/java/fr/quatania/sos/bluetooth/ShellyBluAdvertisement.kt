package fr.quatania.sos.bluetooth

/**
 * One BTHome frame from a Shelly BLU button, as decoded by ShellyBluAdvertisementParser.
 * packetId, battery and buttonPress are null when the frame does not carry them; an encrypted
 * frame carries none of them. detectedAt is wall-clock time, lastSeenElapsedRealtimeMillis the
 * monotonic time of the sighting (used to sort the association list).
 */
data class ShellyBluAdvertisement(
    val address: String,
    val name: String,
    val rssi: Int,
    val packetId: Int?,
    val buttonPress: ShellyButtonPress?,
    val battery: Int?,
    val encrypted: Boolean,
    val detectedAt: Long,
    val lastSeenElapsedRealtimeMillis: Long,
)
