package fr.quatania.sos.bluetooth

import android.os.SystemClock

/**
 * Decodes BTHome v2 service data (UUID 0xFCD2). The first byte is the device information:
 * bit 0 is the encryption flag and bits 5-7 the BTHome version. Then come objects, each an id
 * byte followed by a value whose length the id fixes, in ascending id order.
 */
object ShellyBluAdvertisementParser {
    private const val ENCRYPTED_FLAG = 0x01
    private const val BTHOME_VERSION = 2
    private const val OBJECT_PACKET_ID = 0x00
    private const val OBJECT_BATTERY = 0x01
    private const val OBJECT_BUTTON = 0x3A

    /**
     * Returns null for a frame that is not BTHome v2. An encrypted frame gives an advertisement
     * with encrypted set and no decoded values, since the app holds no key.
     */
    fun parse(
        address: String,
        name: String?,
        rssi: Int,
        serviceData: ByteArray,
        detectedAt: Long = System.currentTimeMillis(),
    ): ShellyBluAdvertisement? {
        if (serviceData.isEmpty()) return null
        val info = serviceData[0].toInt() and 0xFF
        if ((info shr 5) != BTHOME_VERSION) return null
        val encrypted = (info and ENCRYPTED_FLAG) != 0
        var packetId: Int? = null
        var battery: Int? = null
        var press: ShellyButtonPress? = null
        var index = 1
        while (!encrypted && index < serviceData.size) {
            val id = serviceData[index].toInt() and 0xFF
            // An id of unknown length ends decoding; what was read before it is kept.
            val length = valueLength(id) ?: break
            if (index + 1 + length > serviceData.size) break
            val value = serviceData[index + 1].toInt() and 0xFF
            when (id) {
                OBJECT_PACKET_ID -> packetId = value
                OBJECT_BATTERY -> battery = value
                // Multi-button devices send one event per button; the first press counts.
                OBJECT_BUTTON -> if (press == null) press = buttonPress(value)
            }
            index += 1 + length
        }
        return ShellyBluAdvertisement(
            address = address,
            name = name.orEmpty(),
            rssi = rssi,
            packetId = packetId,
            buttonPress = press,
            battery = battery,
            encrypted = encrypted,
            detectedAt = detectedAt,
            lastSeenElapsedRealtimeMillis = SystemClock.elapsedRealtime(),
        )
    }

    /** Shelly BLU buttons advertise names starting with SBBT, or their product name. */
    fun isShellyBluButton(name: String?): Boolean =
        name != null && (name.startsWith("SBBT", ignoreCase = true) || name.contains("Shelly", ignoreCase = true))

    /** BTHome event codes 1 to 4; 0 (no event) and the long multi-press codes give null. */
    private fun buttonPress(code: Int): ShellyButtonPress? = when (code) {
        0x01 -> ShellyButtonPress.SINGLE_PRESS
        0x02 -> ShellyButtonPress.DOUBLE_PRESS
        0x03 -> ShellyButtonPress.TRIPLE_PRESS
        0x04 -> ShellyButtonPress.LONG_PRESS
        else -> null
    }

    /** Value lengths of the BTHome v2 objects up to the button event (ids are sorted). */
    private fun valueLength(id: Int): Int? = when (id) {
        0x00, 0x01, 0x09, in 0x0F..0x11, in 0x15..0x2F, OBJECT_BUTTON -> 1
        0x02, 0x03, in 0x06..0x08, in 0x0C..0x0E, in 0x12..0x14 -> 2
        0x04, 0x05, 0x0A, 0x0B -> 3
        else -> null
    }
}
