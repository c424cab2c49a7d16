/*
 * Turns a raw characteristic value into a typed SafeeCaseParsedValue: the bytes are decoded as
 * US-ASCII and trimmed once, then the characteristic UUID alone chooses the variant and how that
 * text is read.
 */
package fr.quatania.sos.ble.safee

import java.util.UUID

object SafeeCaseParser {
    fun parse(characteristic: UUID, value: ByteArray): SafeeCaseParsedValue {
        val ascii = ascii(value)
        // Any UUID matching none of the branches falls through to Unknown, which still keeps its
        // text.
        return when (characteristic) {
            // The comparison is exact after trimming, so "Alarm_ON" padded with NULs gives true,
            // while "alarm_on" gives false.
            SafeeCaseUuids.FF01_ALARM_EVENT -> SafeeCaseParsedValue.AlarmEvent(
                characteristic = characteristic,
                raw = ascii,
                alarmOn = ascii == "Alarm_ON"
            )

            SafeeCaseUuids.FF03_BATTERY -> SafeeCaseParsedValue.Battery(
                characteristic = characteristic,
                raw = ascii,
                percent = ascii.toIntOrNull()?.coerceIn(0, 100)
            )

            // Only the two exact tokens map to a state, and anything else, including a different
            // letter case, gives null.
            SafeeCaseUuids.FF04_ALARM_STATE -> SafeeCaseParsedValue.AlarmState(
                characteristic = characteristic,
                raw = ascii,
                alarmOn = when (ascii) {
                    "Alarm_ON" -> true
                    "Alarm_OFF" -> false
                    else -> null
                }
            )

            SafeeCaseUuids.FF05_SILENT_STATE -> SafeeCaseParsedValue.SilentState(
                characteristic = characteristic,
                raw = ascii,
                silentOn = when (ascii) {
                    "Silent_ON" -> true
                    "Silent_OFF" -> false
                    else -> null
                }
            )

            // Firmware text is stored as received, without further interpretation.
            SafeeCaseUuids.FF06_FIRMWARE -> SafeeCaseParsedValue.Firmware(
                characteristic = characteristic,
                raw = ascii
            )

            else -> SafeeCaseParsedValue.Unknown(
                characteristic = characteristic,
                raw = ascii
            )
        }
    }

    // Strips spaces, control characters and NUL padding from both ends.
    fun ascii(value: ByteArray): String =
        value.toString(Charsets.US_ASCII)
            .trim { it <= ' ' || it == '\u0000' }
}
