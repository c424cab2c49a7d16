package fr.quatania.sos

import android.media.AudioTrack
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

/**
 * The device's audio output under Robolectric, for the siren: a track takes every 16-bit sample written to it (the
 * stock shadow takes byte writes only, so a short write returned 0), and the tracks that took samples are kept.
 */
@Implements(AudioTrack::class)
class SirenAudioTrackShadow : ShadowAudioTrack() {
    @RealObject
    private lateinit var track: AudioTrack

    @Implementation
    protected fun native_write_short(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, format: Int, isBlocking: Boolean): Int {
        tracks += track
        return sizeInShorts
    }

    companion object {
        val tracks = mutableListOf<AudioTrack>()
    }
}
