/*
 * When the disposable effect ends, reports a hold progress of zero through the callback.
 */
package fr.quatania.sos

import androidx.compose.runtime.DisposableEffectResult

internal class ResetHoldProgressOnDispose(
    private val onHoldProgressChange: (Float) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        onHoldProgressChange(0f)
    }
}
