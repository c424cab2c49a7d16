/*
 * Runs close, then stores zone in preview; no other state holder is changed.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState
import fr.quatania.sos.network.SafeZone

internal class ReperesPreviewZoneClick(
    private val close: () -> Unit,
    private val zone: SafeZone,
    private val preview: MutableState<SafeZone?>,
) : () -> Unit {
    override fun invoke() {
        close()
        preview.value = zone
    }

}
