/*
 * Turns the escort form's hoisted states into an EscortDraft and passes it to onStart when
 * invoked. Both coordinate strings are parsed with commas read as decimal points. If either one
 * fails to parse, or the name is blank, it returns without calling onStart.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState

internal class EscortStartAction(
    private val onStart: (EscortDraft) -> Unit,
    private val destinationLat: MutableState<String>,
    private val destinationLng: MutableState<String>,
    private val label: MutableState<String>,
    private val destinationType: MutableState<String>,
    private val address: MutableState<String>,
    private val margin: MutableState<String>,
) : () -> Unit {
    override operator fun invoke() {
        val lat = destinationLat.value.replace(',', '.').toDoubleOrNull()
        val lng = destinationLng.value.replace(',', '.').toDoubleOrNull()
        if (lat == null || lng == null || label.value.isBlank()) return

        // The name and address are trimmed, and a blank address becomes null. The margin is
        // clamped to 1 to 120 minutes, so "300" gives 120 and "0" gives 1.
        onStart(
            EscortDraft(
                destinationType = destinationType.value,
                destinationLabel = label.value.trim(),
                destinationAddress = address.value.trim().ifBlank { null },
                destinationLat = lat,
                destinationLng = lng,
                // Falls back to 10 minutes when the margin is not a number.
                safetyMarginMinutes = margin.value.toIntOrNull()?.coerceIn(1, 120) ?: 10,
            )
        )
    }
}
