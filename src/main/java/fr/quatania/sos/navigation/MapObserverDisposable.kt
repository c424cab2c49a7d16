/*
 * Cleanup returned from a disposable effect. On dispose it detaches the lifecycle observer from
 * the map owner and then deactivates the host.
 */
package fr.quatania.sos.navigation

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class MapObserverDisposable(
    private val mapOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val host: EscortMapHost?,
) : DisposableEffectResult {
    override fun dispose() {
        mapOwner.lifecycle.removeObserver(observer)
        // When the host is null, deactivation is skipped, but the observer has already been
        // removed.
        host?.setActive(false)
    }
}
