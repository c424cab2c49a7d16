/*
 * Plays a looping alarm sound at the highest volume the device allows, and puts the device's sound
 * settings back afterwards. start() first records the ringer mode, the Do Not Disturb filter and
 * the stream volumes, then raises them, takes exclusive audio focus and a partial wake lock. It
 * then plays the raw WAV through MediaPlayer. If that throws, it falls back to an AudioTrack fed
 * with the parsed WAV, or with a synthesized siren when parsing fails. stop() undoes these steps
 * in reverse and restores the recorded snapshot, which is taken only once per start/stop cycle.
 */
package fr.quatania.sos

import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.StandardCharsets
import kotlin.math.sin

/**
 * Son continu de dissuasion pour l'alerte. Le fichier raw est joue par MediaPlayer ;
 * en secours, AudioTrack le rejoue, ou une sirene synthetisee si l'asset est illisible.
 */
class SosDeterrenceAudio(context: Context) {
    private val appContext = context.applicationContext
    private val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * At most one of audioTrack and mediaPlayer is set at a time, because stopPlayback() clears
     * both before either playback path begins.
     */
    private var audioTrack: AudioTrack? = null
    private var mediaPlayer: MediaPlayer? = null
    private var wakeLock: PowerManager.WakeLock? = null
    private var focusRequest: AudioFocusRequest? = null
    /**
     * Non-null between the first start() and the matching stop(). Repeated start() calls keep the
     * first snapshot, so restoring returns to the state from before the alert.
     */
    private var outputSnapshot: AudioOutputSnapshot? = null

    /**
     * Safe to call repeatedly: the output, focus and wake-lock steps run on every call, but
     * playback is not restarted while a player or track is already playing.
     */
    fun start() {
        maximizeAllowedOutput()
        requestAlarmFocus()
        acquireWakeLock()
        if (mediaPlayer?.isPlaying == true || audioTrack?.playState == AudioTrack.PLAYSTATE_PLAYING) {
            return
        }
        runCatching {
            // Frees a player or track that exists but is no longer playing, so the new MediaPlayer
            // never coexists with a stale one.
            stopPlayback()
            startMediaPlayer()
        }.onFailure { error ->
            Log.w(TAG, "MediaPlayer alerte indisponible, fallback AudioTrack: ${error.message}", error)
            // Reached when the resource cannot be opened, or when MediaPlayer setup or prepare()
            // throws. The fallback handles its own failures and only logs them, so start() never
            // throws from playback.
            startAudioTrackFallback()
        }
    }

    /**
     * Releases focus and the wake lock before restoring the snapshot. Calling stop() without a
     * prior start() is harmless, since each step checks for its own state.
     */
    fun stop() {
        stopPlayback()
        abandonAlarmFocus()
        releaseWakeLock()
        restoreOutput()
    }

    /** Memorise l'etat de sortie, puis leve le mode silencieux et amene
     * chaque flux au volume maximal permis par Android. */
    private fun maximizeAllowedOutput() {
        // Must run before any setting is changed, otherwise the snapshot would record the raised
        // values.
        captureOutputSnapshot()
        runCatching {
            val notificationManager = appContext.getSystemService(NotificationManager::class.java)
            // Without notification policy access, changing the interruption filter would be
            // refused, so Do Not Disturb is left as it is.
            if (notificationManager.isNotificationPolicyAccessGranted) {
                notificationManager.setInterruptionFilter(
                    NotificationManager.INTERRUPTION_FILTER_ALL,
                )
            }
        }
        runCatching { audioManager.ringerMode = AudioManager.RINGER_MODE_NORMAL }
        VOLUME_STREAMS.forEach { stream ->
            runCatching {
                // On devices with fixed volume, no stream is unmuted or raised. Each stream is
                // wrapped separately, so a failure on one stream does not skip the others.
                if (!audioManager.isVolumeFixed) {
                    audioManager.adjustStreamVolume(stream, AudioManager.ADJUST_UNMUTE, 0)
                    audioManager.setStreamVolume(
                        stream,
                        audioManager.getStreamMaxVolume(stream),
                        0,
                    )
                }
            }.onFailure { error ->
                Log.w(TAG, "Volume stream $stream non modifiable: ${error.message}")
            }
        }
    }

    private fun captureOutputSnapshot() {
        if (outputSnapshot != null) return
        val interruptionFilter = runCatching {
            val nm = appContext.getSystemService(NotificationManager::class.java)
            // Null when access is missing or the read fails. restoreOutput() then leaves the
            // filter untouched.
            if (nm.isNotificationPolicyAccessGranted) nm.currentInterruptionFilter else null
        }.getOrNull()
        // Every field is nullable, and each value that could not be read is simply skipped on
        // restore instead of aborting the whole snapshot.
        outputSnapshot = AudioOutputSnapshot(
            ringerMode = runCatching { audioManager.ringerMode }.getOrNull(),
            interruptionFilter = interruptionFilter,
            streamVolumes = VOLUME_STREAMS.associateWith { stream ->
                runCatching { audioManager.getStreamVolume(stream) }.getOrNull()
            },
        )
    }

    private fun restoreOutput() {
        val snapshot = outputSnapshot ?: return
        // Cleared first, so that the next start() captures a fresh snapshot even if a restore step
        // fails.
        outputSnapshot = null
        if (!audioManager.isVolumeFixed) {
            snapshot.streamVolumes.forEach { (stream, volume) ->
                volume?.let {
                    runCatching {
                        val max = audioManager.getStreamMaxVolume(stream)
                        // Clamped to the current maximum. For example, a recorded value of 9 on a
                        // stream whose maximum is now 7 is restored as 7.
                        audioManager.setStreamVolume(stream, it.coerceIn(0, max), 0)
                    }.onFailure { error ->
                        Log.w(TAG, "Volume stream $stream non restaure: ${error.message}")
                    }
                }
            }
        }
        // The ringer mode is restored after the volumes, and the Do Not Disturb filter last.
        snapshot.ringerMode?.let { mode -> runCatching { audioManager.ringerMode = mode } }
        snapshot.interruptionFilter?.let { filter ->
            runCatching {
                val nm = appContext.getSystemService(NotificationManager::class.java)
                if (nm.isNotificationPolicyAccessGranted) nm.setInterruptionFilter(filter)
            }
        }
    }

    private fun requestAlarmFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Exclusive transient focus asks other apps to stop their audio entirely, rather than
            // just lower it, for the length of the alert.
            val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                .setAudioAttributes(alarmAttributes())
                .setAcceptsDelayedFocusGain(false)
                .setOnAudioFocusChangeListener({ }, Handler(Looper.getMainLooper()))
                .build()
            runCatching { audioManager.requestAudioFocus(request) }
            // Stored even when the request fails, because abandonAlarmFocus() needs this same
            // object to release the focus.
            focusRequest = request
        } else {
            @Suppress("DEPRECATION")
            runCatching {
                audioManager.requestAudioFocus(
                    null,
                    AudioManager.STREAM_ALARM,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT,
                )
            }
        }
    }

    private fun abandonAlarmFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            focusRequest?.let { request -> runCatching { audioManager.abandonAudioFocusRequest(request) } }
            focusRequest = null
        } else {
            @Suppress("DEPRECATION")
            runCatching {
                // Matches the null listener passed to requestAudioFocus on older releases.
                audioManager.abandonAudioFocus(null)
            }
        }
    }

    /** Garde le processeur eveille pour que le son continue ecran verrouille. */
    private fun acquireWakeLock() {
        // Returns only while the lock is still held. Once the timeout has expired, isHeld is false
        // and a new lock is created.
        if (wakeLock?.isHeld == true) return
        val powerManager = appContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "FTD84::SosDeterrenceAudio",
        ).apply {
            // Without reference counting, the single release() in releaseWakeLock() frees the lock
            // however many times it was acquired.
            setReferenceCounted(false)
            // 60 × 60,000 = 3,600,000 ms, so the CPU is released after one hour even if stop() is
            // never called.
            acquire(AUDIO_WAKE_LOCK_TIMEOUT_MS)
        }
    }

    private fun releaseWakeLock() {
        runCatching {
            wakeLock?.takeIf { it.isHeld }?.release()
        }
        wakeLock = null
    }

    private fun stopPlayback() {
        // stop() and release() are wrapped separately, so a stop() that throws in a bad player
        // state still lets release() run.
        mediaPlayer?.let { player ->
            runCatching { player.stop() }
            runCatching { player.release() }
        }
        mediaPlayer = null
        audioTrack?.apply {
            runCatching { pause() }
            runCatching { flush() }
            runCatching { release() }
        }
        audioTrack = null
    }

    private fun startMediaPlayer() {
        // Opening the resource throws when it cannot be read, and start() then switches to the
        // AudioTrack path.
        val descriptor = appContext.resources.openRawResourceFd(R.raw.safereturn_panic_final)
            ?: throw IllegalStateException("Asset audio indisponible")
        // The descriptor is closed when this block ends, after prepare() has already loaded the
        // data source.
        descriptor.use { afd ->
            val player = MediaPlayer()
            try {
                player.setAudioAttributes(alarmAttributes())
                player.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                player.isLooping = true
                player.setVolume(1f, 1f)
                player.prepare()
                player.start()
                // Assigned only after start() succeeds, so a failed setup never leaves a
                // half-built player in the field.
                mediaPlayer = player
            } catch (error: Exception) {
                // The player is released before the error is rethrown, so the fallback does not
                // leak a native player.
                runCatching { player.release() }
                throw error
            }
        }
    }

    /**
     * The alarm usage routes the sound through the alarm stream, which is one of the streams
     * raised in maximizeAllowedOutput().
     */
    private fun alarmAttributes(): AudioAttributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ALARM)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()

    /**
     * Lecture en mode statique en boucle infinie. Si le bouclage est refuse,
     * seul un avertissement est journalise.
     */
    private fun startAudioTrackFallback() {
        runCatching {
            stopPlayback()
            // Reads the same raw resource again, but with a hand-written WAV parser. Parse errors
            // fall back to the siren instead of failing.
            val alarmAudio = loadDeterrenceAudio()
            val track = AudioTrack.Builder()
                .setAudioAttributes(alarmAttributes())
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(alarmAudio.sampleRate)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build(),
                )
                .setTransferMode(AudioTrack.MODE_STATIC)
                .setBufferSizeInBytes(alarmAudio.samples.size * BYTES_PER_SAMPLE)
                .build()
            // A static track waits in STATE_NO_STATIC_DATA until its samples are written below.
            if (track.state == AudioTrack.STATE_UNINITIALIZED) {
                track.release()
                throw IllegalStateException("AudioTrack non initialise")
            }
            // A static track plays only what was written before play(), so a partial write is treated
            // as a failure, and the track that will not play is released.
            val written = track.write(alarmAudio.samples, 0, alarmAudio.samples.size)
            if (written != alarmAudio.samples.size) {
                track.release()
                throw IllegalStateException("Buffer audio incomplet")
            }
            // Loop points are counted in frames. For mono audio a frame is one sample, so 0 to
            // samples.size covers the whole clip, and -1 repeats it indefinitely.
            val loop = track.setLoopPoints(0, alarmAudio.samples.size, -1)
            if (loop != AudioTrack.SUCCESS) {
                Log.w(TAG, "Boucle alerte sonore non garantie: $loop")
            }
            track.play()
            // Stored only after play(), so start() detects the running fallback through playState.
            audioTrack = track
        }.onFailure { error ->
            Log.w(TAG, "Alerte sonore indisponible: ${error.message}", error)
        }
    }

    private fun loadDeterrenceAudio(): PcmAudio {
        val loaded = runCatching { readRawWav(R.raw.safereturn_panic_final) }
            .onFailure { error ->
                Log.w(TAG, "Fichier alerte sonore indisponible, fallback synthese: ${error.message}")
            }
            .getOrNull()
        // A null result, meaning any read or format error, selects the 2-second synthetic siren.
        return loaded ?: buildFallbackSirenPcm()
    }

    private fun readRawWav(resourceId: Int): PcmAudio {
        val bytes = appContext.resources.openRawResource(resourceId).use { it.readBytes() }
        // The WAV must be longer than the 44-byte canonical header to hold any audio at all.
        if (bytes.size <= WAV_HEADER_MIN_BYTES) {
            throw IllegalStateException("WAV trop court")
        }
        if (ascii(bytes, 0) != "RIFF" || ascii(bytes, 8) != "WAVE") {
            throw IllegalStateException("Format WAV invalide")
        }

        // Chunks start after the 12-byte RIFF header: "RIFF", then a 4-byte size, then "WAVE".
        var offset = 12
        // Keeps this default when no "fmt " chunk is found, but such a file is then rejected
        // anyway because channels and bits stay 0.
        var sampleRate = SAMPLE_RATE_HZ
        var channels = 0
        var bits = 0
        var dataOffset = -1
        var dataSize = 0
        while (offset + 8 <= bytes.size) {
            val chunkId = ascii(bytes, offset)
            val chunkSize = littleInt(bytes, offset + 4)
            val payloadOffset = offset + 8
            // A chunk that claims more bytes than remain ends the scan. The data and format found
            // so far are still used.
            if (payloadOffset + chunkSize > bytes.size) break
            when (chunkId) {
                "fmt " -> {
                    if (chunkSize < 16) throw IllegalStateException("Chunk fmt WAV invalide")
                    // Standard fmt layout: format at offset 0, channels at 2, sample rate at 4,
                    // bits per sample at 14. Format 1 means uncompressed PCM.
                    val format = littleShort(bytes, payloadOffset).toInt()
                    channels = littleShort(bytes, payloadOffset + 2).toInt()
                    sampleRate = littleInt(bytes, payloadOffset + 4)
                    bits = littleShort(bytes, payloadOffset + 14).toInt()
                    if (format != 1) throw IllegalStateException("WAV non PCM")
                }
                "data" -> {
                    dataOffset = payloadOffset
                    dataSize = chunkSize
                }
            }
            // Les chunks RIFF sont alignes sur un nombre pair d'octets.
            offset = payloadOffset + chunkSize + (chunkSize and 1)
        }
        // Only 16-bit mono PCM with a non-empty data chunk is accepted, which matches the mono
        // 16-bit format the AudioTrack is built with.
        if (channels != 1 || bits != 16 || dataOffset < 0 || dataSize <= 0) {
            throw IllegalStateException("WAV attendu: PCM mono 16 bits")
        }
        // Two bytes per sample. With an odd data size, the last byte is dropped: for example, 7
        // bytes give 3 samples.
        val samples = ShortArray(dataSize / 2)
        ByteBuffer.wrap(bytes, dataOffset, dataSize)
            .order(ByteOrder.LITTLE_ENDIAN)
            .asShortBuffer()
            .get(samples)
        return PcmAudio(samples, sampleRate)
    }

    private fun buildFallbackSirenPcm(): PcmAudio {
        // 44,100 × 2 = 88,200 samples, which makes a 176,400-byte static buffer in the fallback.
        val sampleCount = SAMPLE_RATE_HZ * SIREN_SECONDS
        val samples = ShortArray(sampleCount)
        var phase = 0.0
        repeat(samples.size) { index ->
            val t = index.toDouble() / SAMPLE_RATE_HZ
            // Oscillates between 0 and 1 about 1.7 times per second.
            val sweep = (sin(t * 2.0 * Math.PI * 1.7) + 1.0) / 2.0
            // Sweeps the pitch from 820 Hz (sweep 0) up to 1,800 Hz (sweep 1).
            val freq = 820.0 + 980.0 * sweep
            // Alternates amplitude every 1/9 s. For example, t = 0.05 gives 0.45, which truncates
            // to 0, so the gate is 1.0. t = 0.15 gives 1.35, which truncates to 1, so the gate is
            // 0.58.
            val gate = if ((t * 9.0).toInt() % 2 == 0) 1.0 else 0.58
            // Phase is accumulated instead of computed as freq × t, so the waveform stays
            // continuous while the frequency changes and does not click.
            phase += 2.0 * Math.PI * freq / SAMPLE_RATE_HZ
            // The peak is about 32,767 × 0.94 ≈ 30,800, which leaves headroom below the 16-bit
            // limit.
            samples[index] = (sin(phase) * Short.MAX_VALUE * 0.94 * gate).toInt().toShort()
        }
        return PcmAudio(samples, SAMPLE_RATE_HZ)
    }

    /**
     * Reads the 4-character identifiers used by RIFF headers and chunk IDs, such as "RIFF",
     * "WAVE", "fmt " and "data".
     */
    private fun ascii(bytes: ByteArray, offset: Int): String =
        String(bytes, offset, 4, StandardCharsets.US_ASCII)

    private fun littleInt(bytes: ByteArray, offset: Int): Int =
        ByteBuffer.wrap(bytes, offset, 4).order(ByteOrder.LITTLE_ENDIAN).int

    private fun littleShort(bytes: ByteArray, offset: Int): Short =
        ByteBuffer.wrap(bytes, offset, 2).order(ByteOrder.LITTLE_ENDIAN).short

    /**
     * The sample rate travels with the samples, so the AudioTrack is built at the WAV's own rate,
     * or at 44,100 Hz for the siren.
     */
    private data class PcmAudio(
        val samples: ShortArray,
        val sampleRate: Int,
    )

    /**
     * A null field means the value could not be read, and restoreOutput() leaves that setting
     * unchanged.
     */
    private data class AudioOutputSnapshot(
        val ringerMode: Int?,
        val interruptionFilter: Int?,
        val streamVolumes: Map<Int, Int?>,
    )

    private companion object {
        const val TAG = "SosDeterrenceAudio"
        // Duree maximale du wake lock audio : une heure.
        const val AUDIO_WAKE_LOCK_TIMEOUT_MS = 60 * 60_000L
        const val SAMPLE_RATE_HZ = 44_100
        const val SIREN_SECONDS = 2
        const val BYTES_PER_SAMPLE = 2
        const val WAV_HEADER_MIN_BYTES = 44
        /**
         * Shared by capture, maximize and restore, so the snapshot's map keys are exactly the
         * streams that get raised.
         */
        val VOLUME_STREAMS = listOf(
            AudioManager.STREAM_ALARM,
            AudioManager.STREAM_MUSIC,
            AudioManager.STREAM_NOTIFICATION,
        )
    }
}
