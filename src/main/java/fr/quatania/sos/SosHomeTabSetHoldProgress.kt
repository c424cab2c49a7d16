/*
 * Writes the SOS hold progress into shared Compose state, so composables reading it recompose.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState

internal class SosHomeTabSetHoldProgress(
    private val sosHoldProgress: MutableState<Float>,
) : (Float) -> Unit {
    override fun invoke(progress: Float) {
        sosHoldProgress.value = progress
    }
}
