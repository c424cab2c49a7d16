/*
 * Builds a VideoView that plays the bundled onboarding clip once and places it in a shared
 * one-slot holder. VideoViewDisposer later stops it through that same slot. The finishOnce
 * callback runs when playback ends or fails.
 */
package fr.quatania.sos

import android.content.Context
import android.net.Uri
import android.widget.VideoView

internal class VideoViewFactory(
    private val videoViewHolder: Array<VideoView?>,
    private val finishOnce: () -> Unit,
) : (Context) -> VideoView {
    override fun invoke(context: Context): VideoView {
        val videoView = VideoView(context)
        // Slot 0 is the slot VideoViewDisposer stops and clears, so it must hold the view before
        // playback can begin.
        videoViewHolder[0] = videoView

        val uri = Uri.parse("android.resource://${context.packageName}/${R.raw.safereturn_onboarding}")

        videoView.setVideoURI(uri)

        // Playback starts only once the media is prepared. Turning looping off lets the completion
        // listener fire.
        videoView.setOnPreparedListener { mediaPlayer ->
            mediaPlayer.isLooping = false
            videoView.start()
        }

        videoView.setOnCompletionListener {
            finishOnce()
        }

        // Returning true marks the error as handled, so Android does not also call the completion
        // listener.
        videoView.setOnErrorListener { _, _, _ ->
            finishOnce()
            true
        }

        return videoView
    }
}
