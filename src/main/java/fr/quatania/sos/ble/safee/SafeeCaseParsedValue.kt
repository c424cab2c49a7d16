/*
 * Models one decoded read or notification from the case as a sealed set of variants, each keeping
 * the characteristic UUID and the trimmed text it came from, plus at most one interpreted field;
 * SafeeCaseParser.parse picks the variant by UUID, and a null field means the text was not
 * recognised.
 */
package fr.quatania.sos.ble.safee

import java.util.UUID

sealed class SafeeCaseParsedValue(
    open val characteristic: UUID,
    open val raw: String
    ) {
    data class Battery(
        override val characteristic: UUID,
        override val raw: String,
        val percent: Int?
    ) : SafeeCaseParsedValue(characteristic, raw)

    data class AlarmState(
        override val characteristic: UUID,
        override val raw: String,
        val alarmOn: Boolean?
    ) : SafeeCaseParsedValue(characteristic, raw)

    /**
     * Unlike AlarmState, alarmOn here is non-null: any text other than the ON token counts as
     * false.
     */
    data class AlarmEvent(
        override val characteristic: UUID,
        override val raw: String,
        val alarmOn: Boolean
    ) : SafeeCaseParsedValue(characteristic, raw)

    data class SilentState(
        override val characteristic: UUID,
        override val raw: String,
        val silentOn: Boolean?
    ) : SafeeCaseParsedValue(characteristic, raw)

    data class Firmware(
        override val characteristic: UUID,
        override val raw: String
    ) : SafeeCaseParsedValue(characteristic, raw)

    data class Unknown(
        override val characteristic: UUID,
        override val raw: String
    ) : SafeeCaseParsedValue(characteristic, raw)
}
