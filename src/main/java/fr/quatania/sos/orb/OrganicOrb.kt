package fr.quatania.sos.orb

import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/**
 * Hosts an [OrbHost] view showing the score, center availability and description.
 *
 * The orb only runs while the lifecycle is at least RESUMED. Outside the [danger]
 * state, a click on the orb calls [onDoubleTap]; in [danger] state it is not clickable.
 */
@Composable
fun OrganicOrb(
    score: Int?,
    centerAvailable: Boolean,
    description: String,
    modifier: Modifier = Modifier,
    danger: Boolean = false,
    onDoubleTap: (() -> Unit)? = null,
) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    var host by remember { mutableStateOf<OrbHost?>(null) }
    // Keyed on host too: the factory sets host only after the first composition, so the effect
    // runs again and binds the observer to the real view instead of to null.
    DisposableEffect(lifecycle, host) {
        val observer = LifecycleEventObserver { _, _ ->
            host?.setRunning(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
        }
        lifecycle.addObserver(observer)
        // Applies the current state at once instead of waiting for the next lifecycle event.
        host?.setRunning(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
        onDispose { lifecycle.removeObserver(observer) }
    }

    // onRelease clears host, which re-keys the effect and removes the observer tied to the
    // released view.
    AndroidView(
        factory = { context -> OrbHost(context).also { host = it } },
        modifier = modifier,
        onRelease = { view -> view.release(); host = null },
        update = { view ->
            view.setVisual(score, centerAvailable, description, danger)
            view.setOnClickListener(
                if (!danger && onDoubleTap != null) View.OnClickListener { onDoubleTap() }
                else null
            )
            view.isClickable = !danger && onDoubleTap != null
        },
    )
}
