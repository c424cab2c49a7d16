/*
 * When disposed, stops any video in the shared one-slot holder and empties the slot, so no stopped
 * view stays referenced.
 */
package fr.quatania.sos

import android.widget.VideoView
import androidx.compose.runtime.DisposableEffectResult

internal class VideoViewDisposer(private val videoViewHolder: Array<VideoView?>) : DisposableEffectResult {
    override fun dispose() {
        videoViewHolder[0]?.stopPlayback()
        videoViewHolder[0] = null
    }
}
