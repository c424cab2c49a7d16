/*
 * Builds session references for history entries, choosing the session kind from the factory used.
 */
package fr.quatania.sos

data class HistorySessionRef(
    val id: String,
    val kind: HistorySessionKind,
    val stage: HistorySessionStage,
    val destination: String? = null,
) {
    companion object {
        /**
         * SOS references carry no destination.
         */
        fun sos(id: String, stage: HistorySessionStage) =
            HistorySessionRef(id = id, kind = HistorySessionKind.SOS, stage = stage)

        fun escort(
            id: String,
            destinationType: String?,
            stage: HistorySessionStage,
            destination: String?,
        ): HistorySessionRef {
            // Matches case-insensitively, so "vigilance" gives VIGILANCE; null or any other type
            // gives ESCORT.
            val kind = if (destinationType.equals("VIGILANCE", true)) {
                HistorySessionKind.VIGILANCE
            } else {
                HistorySessionKind.ESCORT
            }
            return HistorySessionRef(id, kind, stage, destination)
        }
    }
}
