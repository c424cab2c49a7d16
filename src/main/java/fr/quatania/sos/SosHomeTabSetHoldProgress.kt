package fr.quatania.sos

import androidx.compose.runtime.MutableState

internal class SosHomeTabSetHoldProgress(
    private val sosHoldProgress: MutableState<Float>,
) {
    /**
     * Stores the value as given, with no clamping to any range.
     */
    operator fun invoke(it: Float) {
        sosHoldProgress.value = it
    }
}
