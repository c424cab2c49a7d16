/*
 * Callback that clears the previewed safe zone by setting the shared preview state to null.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState
import fr.quatania.sos.network.SafeZone

internal class ReperesTabClearPreviewAction(
    private val previewState: MutableState<SafeZone?>,
) : () -> Unit {
    override fun invoke() {
        previewState.value = null
    }
}
