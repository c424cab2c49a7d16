/*
 * Streams the phone's microphone and camera to a remote operator over WebRTC, using JSON messages
 * on a WebSocket for signaling, operator questions and chat. start hands the work to a dedicated
 * handler thread, which opens the socket, attaches a process-wide factory and EGL context, routes
 * audio, and builds the peer connection with local tracks. When the socket opens or a viewer is
 * ready, an offer goes out; answers and ICE candidates come back through handleSignal. Callbacks
 * from OkHttp and WebRTC threads are re-posted onto the session thread with postToSession, and
 * listener calls are posted to the main thread. stop tears everything down once, guarded by
 * released, and then quits the thread.
 */
package fr.quatania.sos.webrtc

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import fr.quatania.sos.network.IceServerConfig
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.CapturerObserver
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpParameters
import org.webrtc.RtpReceiver
import org.webrtc.RtpSender
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoFrame
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * One instance serves a single event and is used once: after stop, released stays true, so every
 * later post is dropped and start cannot run again because started is only reset, never reopened.
 * The three trailing values are mutable copies of the caller's audio preferences. They are
 * re-applied each time the route or the operator track changes.
 */
class MobileWebRtcSession(
    private val context: Context,
    internal val eventId: String,
    private val websocketUrl: String,
    private val iceServerConfigs: List<IceServerConfig>,
    private val listener: Listener,
    private var speakerphoneEnabled: Boolean = true,
    private var appAudioMuted: Boolean = false,
    @Volatile private var operatorVolume: Double = 1.0
) {
    /**
     * Every method is invoked through mainHandler, so implementations run on the main thread and
     * may touch UI directly.
     */
    interface Listener {
        fun onStatus(message: String)
        fun onEventStatus(status: String)
        fun onCanSpeakRequest(requestId: String, question: String)
        fun onChatOpened()
        fun onChatMessage(messageId: String, sender: String, text: String, sentAt: String)
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The thread starts as soon as the object is built, even if start is never called. The
     * session-thread check in stop compares against its looper.
     */
    private val sessionThread = HandlerThread("SosWebRtcSession-$eventId").apply { start() }
    private val sessionHandler = Handler(sessionThread.looper)
    /**
     * Each session owns its client, so stopInternal can shut down this client's dispatcher without
     * affecting other sessions. The 20-second ping makes OkHttp fail the socket when pongs stop
     * arriving, which then leads to the reconnect path.
     */
    private val client = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .build()

    /**
     * The factory and EGL context are borrowed from the shared companion runtime and never
     * disposed here; the session only keeps and later drops references.
     */
    private var factory: PeerConnectionFactory? = null
    private var eglBase: EglBase? = null
    internal var peerConnection: PeerConnection? = null
    private var audioSource: AudioSource? = null
    private var audioTrack: AudioTrack? = null
    internal var videoSource: VideoSource? = null
    private var videoTrack: VideoTrack? = null
    /**
     * The remote track received from the operator. It is kept so volume and mute changes can be
     * applied after it arrives.
     */
    private var operatorAudioTrack: AudioTrack? = null
    internal var videoCapturer: VideoCapturer? = null
    internal var surfaceTextureHelper: SurfaceTextureHelper? = null
    private var audioManager: AudioManager? = null
    /**
     * Volatile because OkHttp listener threads, WebRTC observer threads and the session thread all
     * read or replace it.
     */
    @Volatile
    private var webSocket: WebSocket? = null
    /**
     * started gates start to a single run; released marks teardown as done and is checked by
     * postToSession, reconnect scheduling and the socket callbacks.
     */
    private val started = AtomicBoolean(false)
    private val released = AtomicBoolean(false)
    /**
     * Remote candidates received before the answer has been applied. The list is only touched on
     * the session thread, so it needs no lock.
     */
    private val pendingCandidates = mutableListOf<IceCandidate>()
    /**
     * signalingReconnectAttempts sets the backoff delay and is reset when a socket opens. The
     * scheduled flag keeps at most one reconnect timer pending.
     */
    private var signalingReconnectAttempts = 0
    private var signalingReconnectScheduled = false
    // Bumped whenever capture is restarted or torn down so stale camera callbacks are ignored.
    internal var cameraGeneration = 0
    /**
     * When true, a camera failure does not trigger another recovery. startVideoCapturer resets it
     * to false for each new capture, and closePeerResources sets it to true so callbacks arriving
     * during teardown are ignored.
     */
    internal var cameraRecoveryAttempted = false

    /**
     * Only the first call does anything. Failures inside startInternal's media setup are reported
     * there, so the catch below mainly sees errors from opening the signaling socket; it then
     * releases everything without sending live-ended and quits the thread.
     */
    fun start() {
        if (!started.compareAndSet(false, true)) return
        postToSession {
            try {
                startInternal()
            } catch (error: Throwable) {
                notifyStatus("Live WebRTC impossible: ${error.message ?: error::class.java.simpleName}")
                stopInternal(sendEnded = false, finalStatus = null)
                releaseSessionThread()
            }
        }
    }

    fun stop() {
        // Returns early only when the session is neither running nor un-released. Calling stop
        // before start therefore still runs teardown and quits the thread, while a second stop
        // after a completed teardown returns at once.
        if (!started.getAndSet(false) && released.get()) return
        val done = CountDownLatch(1)
        val run = {
            try {
                stopInternal(sendEnded = true, finalStatus = "Live WebRTC arrete")
                releaseSessionThread()
            } finally {
                done.countDown()
            }
        }
        // When stop is already on the session thread, cleanup runs inline. Posting it and then
        // waiting on the latch would block the thread that has to run it until the two-second
        // timeout.
        if (Looper.myLooper() == sessionThread.looper) {
            run()
        } else if (!sessionHandler.post(run)) {
            done.countDown()
        }
        // Wait briefly for the cleanup running on the session thread.
        runCatching { done.await(2, TimeUnit.SECONDS) }
    }

    /**
     * Runs on the caller's thread, not the session thread; the audio route is rebuilt at once from
     * the new flag.
     */
    fun setSpeakerphoneEnabled(enabled: Boolean) {
        speakerphoneEnabled = enabled
        configureAudioRoute()
    }

    fun setOperatorVolume(volume: Double) {
        // The volume is clamped before it is stored, so 1.4 becomes 1.0 and -0.2 becomes 0.0. The
        // stored value is also what onAddTrack applies to an operator track that arrives later.
        operatorVolume = volume.coerceIn(0.0, 1.0)
        postToSession {
            runCatching { operatorAudioTrack?.setVolume(operatorVolume) }
        }
    }

    fun setAppAudioMuted(enabled: Boolean) {
        appAudioMuted = enabled
        // When no operator track has arrived yet, this is a no-op. The flag is applied when
        // onAddTrack runs.
        runCatching { operatorAudioTrack?.setEnabled(!appAudioMuted) }
        configureAudioRoute()
    }

    /**
     * The answer carries both a boolean and a YES/NO string plus a millisecond timestamp. sendJson
     * adds the sender field, and the message is dropped if no socket is open.
     */
    fun sendCanSpeakResponse(requestId: String, canSpeak: Boolean) {
        postToSession {
            sendJson(
                JSONObject()
                    .put("type", "can-speak-response")
                    .put("request_id", requestId)
                    .put("can_speak", canSpeak)
                    .put("answer", if (canSpeak) "YES" else "NO")
                    .put("answered_at", System.currentTimeMillis())
            )
            notifyStatus(if (canSpeak) "Reponse envoyee: peut parler" else "Reponse envoyee: ne peut pas parler")
        }
    }

    fun sendChatMessage(messageId: String, text: String) {
        // Surrounding whitespace is trimmed before the 500-character cut. A 620-character message
        // sends only its first 500 characters, and whitespace-only input returns without posting
        // anything.
        val clean = text.trim().take(500)
        if (clean.isBlank()) return

        postToSession {
            sendJson(
                JSONObject()
                    .put("type", "chat-message")
                    .put("message_id", messageId)
                    .put("text", clean)
                    .put("sent_at", System.currentTimeMillis())
            )
            notifyStatus("Message tchat envoye")
        }
    }

    private fun startInternal() {
        // Signaling is opened first and outside the try, so media failures below are only reported
        // and the socket stays usable for status, questions and chat. Because this runs on the
        // session thread, the work posted by onOpen cannot start until this method returns with
        // the factory attached.
        openSignaling()
        try {
            // Initialisation happens before attachSharedRuntime. It is idempotent, so the second
            // call made inside sharedRuntime returns immediately.
            initializeFactory(context.applicationContext)
            configureAudioRoute()
            attachSharedRuntime()
            ensureLocalMediaReady()
            notifyStatus("Live WebRTC pret")
        } catch (error: Throwable) {
            notifyStatus("Media WebRTC indisponible: ${error.message ?: error::class.java.simpleName}")
        }
    }

    private fun stopInternal(sendEnded: Boolean, finalStatus: String?) {
        // The compare-and-set makes teardown run once, whether it is reached from stop or from a
        // failed start. Setting released first also makes postToSession drop any work still
        // queued.
        if (!released.compareAndSet(false, true)) return

        if (sendEnded) {
            // live-ended is sent before the socket reference is cleared below, because sendJson
            // writes to whatever socket is current.
            runCatching {
                sendJson(JSONObject().put("type", "live-ended"))
            }
        }

        pendingCandidates.clear()
        // 1000 is the WebSocket normal-closure code. When the close callback later fires, the
        // field is null and released is true, so no reconnect is scheduled.
        runCatching { webSocket?.close(1000, "live stopped") }
        webSocket = null

        closePeerResources()

        releaseAudioRoute()
        // The shared factory and EGL context stay alive in the companion for later sessions; only
        // this session's references are dropped.
        factory = null
        eglBase = null
        // The socket's call is left to end with its close handshake: cancelling it would drop the
        // live-ended and close frames still queued on it.
        runCatching { client.connectionPool.evictAll() }
        // ExecutorService.shutdown lets tasks already running finish and refuses new ones; the
        // client is never used again after teardown.
        runCatching { client.dispatcher.executorService.shutdown() }
        finalStatus?.let(::notifyStatus)
    }

    /**
     * Called on teardown, on a failed ICE connection, on viewer-left, and when
     * ensureLocalMediaReady finds incomplete state. Every step is wrapped in runCatching, so one
     * failing dispose does not leave the later resources alive.
     */
    private fun closePeerResources() {
        pendingCandidates.clear()
        // Setting the recovery flag here blocks any camera recovery until startVideoCapturer
        // starts a fresh capture and clears it.
        cameraGeneration++
        cameraRecoveryAttempted = true
        // The connection is closed and disposed before the capturer, helper, tracks and sources it
        // uses. The capturer is stopped before its texture helper is disposed, and tracks are
        // disposed before the sources they were built from.
        runCatching { peerConnection?.close() }
        runCatching { peerConnection?.dispose() }
        peerConnection = null
        runCatching { videoCapturer?.stopCapture() }
        runCatching { videoCapturer?.dispose() }
        videoCapturer = null
        runCatching { surfaceTextureHelper?.dispose() }
        surfaceTextureHelper = null
        MobileWebRtcPreview.clear(eventId)
        runCatching { videoTrack?.dispose() }
        videoTrack = null
        runCatching { audioTrack?.dispose() }
        audioTrack = null
        // The operator track came from the connection's receiver, so it is only disabled here, not
        // disposed, and the reference is dropped.
        runCatching { operatorAudioTrack?.setEnabled(false) }
        operatorAudioTrack = null
        runCatching { videoSource?.dispose() }
        videoSource = null
        runCatching { audioSource?.dispose() }
        audioSource = null
    }

    /**
     * The AudioManager is fetched lazily and cached until releaseAudioRoute clears it. The speaker
     * is used only when it is enabled and operator audio is not muted; with both flags true, the
     * route is cleared and the status says the operator audio is muted.
     */
    private fun configureAudioRoute() {
        runCatching {
            val manager = audioManager ?: context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            audioManager = manager
            manager.mode = AudioManager.MODE_IN_COMMUNICATION
            val shouldUseSpeaker = speakerphoneEnabled && !appAudioMuted
            // On API 31 and later, routing goes through the communication-device API. If no
            // built-in speaker is listed, nothing is set. Older releases use the deprecated
            // speakerphone flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (shouldUseSpeaker) {
                    manager.availableCommunicationDevices
                        .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                        ?.let(manager::setCommunicationDevice)
                } else {
                    manager.clearCommunicationDevice()
                }
            } else {
                @Suppress("DEPRECATION")
                manager.isSpeakerphoneOn = shouldUseSpeaker
            }
            // The status follows a fixed order: muted wins over speaker, and the normal-output
            // message shows only when both flags are off.
            notifyStatus(
                when {
                    appAudioMuted -> "Audio operateur neutralise"
                    speakerphoneEnabled -> "Haut-parleur telephone actif"
                    else -> "Sortie audio telephone normale"
                }
            )
        }
    }

    /**
     * Reverses configureAudioRoute: the communication device or speaker flag is cleared, then the
     * mode returns to normal. Clearing the cached manager makes a later configure fetch it again.
     */
    private fun releaseAudioRoute() {
        runCatching {
            audioManager?.let { manager ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    manager.clearCommunicationDevice()
                } else {
                    @Suppress("DEPRECATION")
                    manager.isSpeakerphoneOn = false
                }
                manager.mode = AudioManager.MODE_NORMAL
            }
        }
        audioManager = null
    }

    /**
     * Blocks on the companion lock if another thread, such as prewarm, is still building the
     * runtime.
     */
    private fun attachSharedRuntime() {
        val runtime = sharedRuntime(context.applicationContext)
        eglBase = runtime.eglBase
        factory = runtime.factory
    }

    private data class SharedRuntime(
        val eglBase: EglBase,
        val factory: PeerConnectionFactory
    )

    /**
     * An empty server list falls back to a single public STUN server. Blank usernames or
     * credentials are not set on the builder.
     */
    private fun createPeerConnection() {
        val serverConfigs = if (iceServerConfigs.isEmpty()) {
            listOf(IceServerConfig(listOf("stun:stun.l.google.com:19302"), null, null))
        } else {
            iceServerConfigs
        }
        val iceServers = serverConfigs.map { config ->
            PeerConnection.IceServer.builder(config.urls).apply {
                if (!config.username.isNullOrBlank()) setUsername(config.username)
                if (!config.credential.isNullOrBlank()) setPassword(config.credential)
            }.createIceServer()
        }

        /**
         * Unified Plan matches the per-track addTrack calls below. TCP candidates are allowed, and
         * gathering continues after the first pass so candidates from later network changes are
         * still sent. Two candidates are pre-gathered in the pool.
         */
        val config = PeerConnection.RTCConfiguration(iceServers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
            iceCandidatePoolSize = 2
            enableDscp = true
            audioJitterBufferFastAccelerate = true
        }

        /**
         * Throws when the factory is missing or creation returns null. Callers such as
         * restartPeerConnectionForOffer catch this and report it.
         */
        peerConnection = factory?.createPeerConnection(
            config,
            object : PeerConnection.Observer {
                // Runs on a WebRTC thread and sends through sendJson directly; each local
                // candidate is forwarded to the operator as soon as it is found.
                override fun onIceCandidate(candidate: IceCandidate?) {
                    candidate?.let(::sendCandidate)
                }

                override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {
                    notifyStatus("WebRTC ICE: $state")
                    if (state == PeerConnection.IceConnectionState.FAILED) {
                        // Observer callbacks come from a WebRTC thread. The failed connection is
                        // released, and the fresh one with its media and offer is built, on the
                        // session thread.
                        postToSession { closePeerResources(); restartPeerConnectionForOffer() }
                    }
                }

                // Only audio tracks from the operator are kept; remote video is ignored. The
                // stored volume and mute state are applied at once, and the route is rebuilt now
                // that operator audio exists.
                override fun onAddTrack(receiver: RtpReceiver?, mediaStreams: Array<out MediaStream>?) {
                    val track = receiver?.track()
                    if (track is AudioTrack) {
                        operatorAudioTrack = track
                        track.setVolume(operatorVolume)
                        track.setEnabled(!appAudioMuted)
                        configureAudioRoute()
                        notifyStatus(if (appAudioMuted) "Audio operateur neutralise" else "Audio operateur actif")
                    }
                }

                override fun onDataChannel(dataChannel: DataChannel?) = Unit
                override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) = Unit
                override fun onAddStream(stream: MediaStream?) = Unit
                override fun onRemoveStream(stream: MediaStream?) = Unit
                override fun onRenegotiationNeeded() = Unit
                override fun onSignalingChange(state: PeerConnection.SignalingState?) = Unit
                override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) = Unit
                override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
            }
        ) ?: error("Creation PeerConnection impossible")
    }

    /**
     * Audio and video are set up in separate runCatching blocks, so one can fail while the other
     * proceeds. If audio fails but the camera works, the session continues with video only; the
     * check at the end throws only when neither track was added.
     */
    private fun startLocalMedia() {
        val connection = checkNotNull(peerConnection) { "PeerConnection absente" }
        val peerFactory = checkNotNull(factory) { "Factory WebRTC absente" }
        val base = checkNotNull(eglBase) { "Contexte EGL absent" }
        // Both tracks are added under the same stream id, so the receiving side sees them as one
        // stream for this event.
        val streamIds = listOf("sos-$eventId")
        var hasMediaTrack = false

        val audioConstraints = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("googEchoCancellation", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("googNoiseSuppression", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("googAutoGainControl", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("googHighpassFilter", "true"))
        }
        runCatching {
            audioSource = peerFactory.createAudioSource(audioConstraints)
            audioTrack = peerFactory.createAudioTrack("audio-$eventId", audioSource).apply { setEnabled(true) }
            configureAudioSender(connection.addTrack(audioTrack, streamIds))
            hasMediaTrack = true
        }.onFailure { error ->
            notifyStatus("Audio WebRTC indisponible: ${error.message ?: error::class.java.simpleName}")
        }

        runCatching {
            // The nanosecond suffix gives every rebuilt helper its own thread name, even when
            // several are created within one session.
            val cameraThreadName = "SosCameraThread-$eventId-${System.nanoTime()}"
            val helper = SurfaceTextureHelper.create(cameraThreadName, base.eglBaseContext)
                ?: error("SurfaceTextureHelper absent")
            surfaceTextureHelper = helper
            // false marks the source as camera content rather than a screencast.
            val source = peerFactory.createVideoSource(false)
            videoSource = source
            // The capturer is started before the track is created and added. startCapturer records
            // it in videoCapturer, so the return value is not needed here.
            startVideoCapturer(helper, source)
            videoTrack = peerFactory.createVideoTrack("video-$eventId", source).apply { setEnabled(true) }
            configureVideoSender(connection.addTrack(videoTrack, streamIds))
            hasMediaTrack = true
        }.onFailure { error ->
            notifyStatus("Video WebRTC indisponible: ${error.message ?: error::class.java.simpleName}")
        }
        check(hasMediaTrack) { "Aucun media local WebRTC disponible" }
    }

    /**
     * Returns early only when the connection, both tracks and the capturer all exist. If any of
     * them is missing, for example after an audio failure or a viewer-left, leftover pieces are
     * torn down and everything is rebuilt from scratch.
     */
    private fun ensureLocalMediaReady() {
        val mediaReady = peerConnection != null &&
            audioTrack != null &&
            videoTrack != null &&
            videoCapturer != null
        if (mediaReady) return

        val hasPartialState = peerConnection != null ||
            audioTrack != null ||
            videoTrack != null ||
            videoCapturer != null ||
            videoSource != null ||
            audioSource != null
        if (hasPartialState) {
            closePeerResources()
        }
        createPeerConnection()
        startLocalMedia()
        Log.i(WEBRTC_LOG_TAG, "Media locale WebRTC prete event=$eventId")
    }

    /**
     * Every audio encoding gets the higher bitrate and network priorities and a 24 to 64 kbps
     * range. A rejected setParameters is only reported, and the sender keeps its defaults.
     */
    private fun configureAudioSender(sender: RtpSender?) {
        if (sender == null) return
        val parameters = sender.parameters ?: return
        parameters.encodings.forEach { encoding ->
            encoding.bitratePriority = AUDIO_BITRATE_PRIORITY
            encoding.networkPriority = NETWORK_PRIORITY_HIGH
            encoding.minBitrateBps = AUDIO_MIN_BITRATE_BPS
            encoding.maxBitrateBps = AUDIO_MAX_BITRATE_BPS
            encoding.adaptiveAudioPacketTime = true
        }
        if (!sender.setParameters(parameters)) {
            notifyStatus("Priorite audio WebRTC non appliquee")
        }
    }

    /**
     * BALANCED lets the encoder trade both frame rate and resolution when bandwidth drops. Video
     * is capped at 900 kbps and the capture frame rate, and is given the lower priorities so audio
     * keeps its share.
     */
    private fun configureVideoSender(sender: RtpSender?) {
        if (sender == null) return
        val parameters = sender.parameters ?: return
        parameters.degradationPreference = RtpParameters.DegradationPreference.BALANCED
        parameters.encodings.forEach { encoding ->
            encoding.bitratePriority = VIDEO_BITRATE_PRIORITY
            encoding.networkPriority = NETWORK_PRIORITY_LOW
            encoding.minBitrateBps = VIDEO_MIN_BITRATE_BPS
            encoding.maxBitrateBps = VIDEO_MAX_BITRATE_BPS
            encoding.maxFramerate = VIDEO_CAPTURE_FPS
        }
        if (!sender.setParameters(parameters)) {
            notifyStatus("Profil qualite video WebRTC non applique")
        }
    }

    /**
     * On an emulator, a synthetic 320x240 source at 10 fps is used directly. Otherwise each
     * profile is tried with a newly created capturer. A capturer whose setup throws is disposed
     * before the next profile is tried. If no profile works, the synthetic source is used as the
     * last resort.
     */
    private fun startVideoCapturer(
        helper: SurfaceTextureHelper,
        source: VideoSource
    ): VideoCapturer {
        if (isLikelyEmulator()) {
            notifyStatus("Video WebRTC simulee active")
            return startCapturer(SyntheticVideoCapturer(), helper, source, 320, 240, 10)
        }

        // Every camera capturer created in this attempt shares this generation, so events from
        // capturers of earlier attempts no longer match.
        val generation = ++cameraGeneration
        cameraRecoveryAttempted = false
        val preferLegacyCamera = shouldPreferLegacyCamera()
        for (profile in captureProfiles()) {
            // When no camera can be created at all, every profile is skipped this way and the
            // synthetic fallback below runs.
            val capturer = createCameraCapturer(preferLegacyCamera, generation) ?: continue
            try {
                return startCapturer(
                    capturer,
                    helper,
                    source,
                    profile.width,
                    profile.height,
                    profile.fps
                )
            } catch (_: Exception) {
                capturer.dispose()
                notifyStatus("Profil camera ${profile.width}x${profile.height} indisponible")
            }
        }

        notifyStatus("Aucune camera compatible, video simulee active")
        return startCapturer(SyntheticVideoCapturer(), helper, source, 320, 240, 10)
    }

    /**
     * videoCapturer is set before initialize, so teardown can reach the capturer even if
     * initialize or startCapture throws. Frames reach the video source through a
     * PreviewCapturerObserver wrapping the source's own observer.
     */
    internal fun startCapturer(
        capturer: VideoCapturer,
        surfaceTextureHelper: SurfaceTextureHelper,
        videoSource: VideoSource,
        width: Int,
        height: Int,
        fps: Int
    ): VideoCapturer {
        videoCapturer = capturer
        capturer.initialize(surfaceTextureHelper, context, PreviewCapturerObserver(videoSource.capturerObserver, this))
        capturer.startCapture(width, height, fps)
        return capturer
    }

    private fun previewCapturerObserver(delegate: CapturerObserver): CapturerObserver = object : CapturerObserver {
        override fun onCapturerStarted(success: Boolean) {
            delegate.onCapturerStarted(success)
        }

        override fun onCapturerStopped() {
            delegate.onCapturerStopped()
        }

        override fun onFrameCaptured(frame: VideoFrame) {
            MobileWebRtcPreview.offerFrame(eventId, frame)
            delegate.onFrameCaptured(frame)
        }
    }

    /**
     * Enumerator order decides which camera API is tried first: with the legacy preference it is
     * Camera1, then Camera2 if supported, otherwise Camera2 then Camera1. An error in the support
     * check counts as unsupported. The first enumerator that yields both a camera name and a
     * capturer wins, and null means none did.
     */
    internal fun createCameraCapturer(preferLegacyCamera: Boolean, generation: Int): VideoCapturer? {
        val enumerators = mutableListOf<CameraEnumerator>()
        // false asks the Camera1 capturer for byte-buffer frames rather than texture frames.
        if (preferLegacyCamera) enumerators.add(Camera1Enumerator(false))
        if (runCatching { Camera2Enumerator.isSupported(context) }.getOrDefault(false)) {
            enumerators.add(Camera2Enumerator(context))
        }
        if (!preferLegacyCamera) enumerators.add(Camera1Enumerator(false))

        for (enumerator in enumerators) {
            val cameraName = selectCamera(enumerator) ?: continue
            enumerator.createCapturer(cameraName, cameraEventsHandler(generation))?.let { return it }
        }
        return null
    }

    /**
     * Each handler captures the generation it was created with. The first-frame status is shown
     * only for the current generation. Disconnect, freeze and error events pass that generation
     * and a reason to a CameraRecovery task on the session thread.
     */
    private fun cameraEventsHandler(generation: Int): CameraVideoCapturer.CameraEventsHandler =
        object : CameraVideoCapturer.CameraEventsHandler {
            override fun onCameraOpening(cameraName: String) = Unit
            override fun onFirstFrameAvailable() {
                if (generation == cameraGeneration) notifyStatus("Camera WebRTC active")
            }
            override fun onCameraDisconnected() = postToSession(CameraRecovery(generation, this@MobileWebRtcSession, "camera deconnectee"))
            override fun onCameraFreezed(errorDescription: String) = postToSession(CameraRecovery(generation, this@MobileWebRtcSession, errorDescription))
            override fun onCameraClosed() = Unit
            override fun onCameraError(errorDescription: String) = postToSession(CameraRecovery(generation, this@MobileWebRtcSession, errorDescription))
        }

    private fun recoverCamera(generation: Int, reason: String) {
        postToSession {
            if (generation != cameraGeneration || cameraRecoveryAttempted) return@postToSession
            cameraRecoveryAttempted = true
            val helper = surfaceTextureHelper ?: return@postToSession
            val source = videoSource ?: return@postToSession
            notifyStatus("Camera indisponible, reassignation WebRTC")
            runCatching { videoCapturer?.stopCapture() }
            runCatching { videoCapturer?.dispose() }
            videoCapturer = null
            runCatching { startVideoCapturer(helper, source) }
                .onFailure {
                    runCatching { startSyntheticFallback(helper, source) }
                        .onFailure { error -> notifyStatus("Secours video indisponible: ${error.message ?: error.javaClass.simpleName}") }
                }
        }
    }

    /**
     * Runs the same synthetic 320x240 source at 10 fps that startVideoCapturer uses, replacing
     * videoCapturer with it.
     */
    internal fun startSyntheticFallback(
        surfaceTextureHelper: SurfaceTextureHelper,
        videoSource: VideoSource
    ) {
        startCapturer(SyntheticVideoCapturer(), surfaceTextureHelper, videoSource, 320, 240, 10)
        notifyStatus("Camera indisponible, video de secours active")
    }

    /**
     * Manufacturer and brand are joined and lowercased, so a match on either of the two names in
     * either field makes Camera1 be tried first.
     */
    private fun shouldPreferLegacyCamera(): Boolean {
        val brand = "${Build.MANUFACTURER} ${Build.BRAND}".lowercase()
        return brand.contains("honor") || brand.contains("huawei")
    }

    /**
     * Picks the first back-facing camera, then any camera. It returns null when the enumerator
     * lists no devices, and createCameraCapturer then moves on to the next enumerator.
     */
    private fun selectCamera(enumerator: CameraEnumerator): String? =
        enumerator.deviceNames.firstOrNull { enumerator.isBackFacing(it) }
            ?: enumerator.deviceNames.firstOrNull()

    /**
     * Tried in order: 960x540 at 20 fps twice, each time with a fresh capturer, then 640x480 at
     * 20, 480x360 at 15 and 320x240 at 15.
     */
    private fun captureProfiles(): List<CaptureProfile> = listOf(
        CaptureProfile(VIDEO_CAPTURE_WIDTH, VIDEO_CAPTURE_HEIGHT, VIDEO_CAPTURE_FPS),
        CaptureProfile(VIDEO_CAPTURE_WIDTH, VIDEO_CAPTURE_HEIGHT, VIDEO_CAPTURE_FPS),
        CaptureProfile(FALLBACK_CAPTURE_WIDTH, FALLBACK_CAPTURE_HEIGHT, FALLBACK_CAPTURE_FPS),
        CaptureProfile(480, 360, 15),
        CaptureProfile(320, 240, 15)
    )

    private data class CaptureProfile(val width: Int, val height: Int, val fps: Int)

    /**
     * A new socket and listener are created on each call, including every reconnect. The field is
     * set as soon as the connection is requested and again in onOpen.
     */
    private fun openSignaling() {
        val request = Request.Builder().url(websocketUrl).build()
        webSocket = client.newWebSocket(request, object : WebSocketListener() {
            // live-started goes out on the opened socket directly. Media checks and the offer are
            // posted to the session thread, where any missing media is rebuilt and a fresh offer
            // is sent after every reconnect.
            override fun onOpen(webSocket: WebSocket, response: Response) {
                this@MobileWebRtcSession.webSocket = webSocket
                webSocket.send(JSONObject().put("type", "live-started").put("sender", "mobile").toString())
                postToSession {
                    signalingReconnectAttempts = 0
                    ensureLocalMediaReady()
                    createOffer()
                }
            }

            // Both text and binary frames are decoded and handled the same way on the session
            // thread, in arrival order.
            override fun onMessage(webSocket: WebSocket, text: String) {
                postToSession { handleSignal(text) }
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                postToSession { handleSignal(bytes.utf8()) }
            }

            // A socket counts as current when the field is empty or still points to it. Callbacks
            // from a socket already replaced by a reconnect therefore neither clear the field nor
            // schedule another reconnect.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                val isCurrentSocket = this@MobileWebRtcSession.webSocket == null || this@MobileWebRtcSession.webSocket === webSocket
                if (isCurrentSocket) this@MobileWebRtcSession.webSocket = null
                if (!released.get() && isCurrentSocket) {
                    postToSession { scheduleSignalingReconnect() }
                }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                val isCurrentSocket = this@MobileWebRtcSession.webSocket == null || this@MobileWebRtcSession.webSocket === webSocket
                if (isCurrentSocket) this@MobileWebRtcSession.webSocket = null
                if (!released.get() && isCurrentSocket) {
                    postToSession { scheduleSignalingReconnect() }
                }
            }
        })
    }

    /**
     * The delay grows by one second per attempt and is capped at five: the first attempt waits 1
     * s, the second 2 s, and the fifth and every later one 5 s, until onOpen resets the count.
     * Releasing the session stops the loop both here and when the timer fires.
     */
    private fun scheduleSignalingReconnect() {
        if (released.get() || signalingReconnectScheduled) return
        signalingReconnectScheduled = true
        val delayMs = (1_000L * (signalingReconnectAttempts + 1)).coerceAtMost(5_000L)
        signalingReconnectAttempts++
        sessionHandler.postDelayed({
            signalingReconnectScheduled = false
            if (!released.get()) openSignaling()
        }, delayMs)
    }

    /**
     * Frames that are not valid JSON are ignored. A "signal" envelope is unwrapped to its payload,
     * and an envelope without a payload is dropped. Messages carrying this phone's own sender tag
     * are skipped, so echoes of its own messages are never handled. Unknown types fall through
     * without effect.
     */
    private fun handleSignal(text: String) {
        val incomingJson = runCatching { JSONObject(text) }.getOrNull() ?: return
        val message = if (incomingJson.optString("type") == "signal") {
            incomingJson.optJSONObject("payload") ?: return
        } else {
            incomingJson
        }
        if (message.optString("sender") == "mobile") return

        when (message.optString("type")) {
            "webrtc-answer" -> handleAnswer(message)
            "ice-candidate" -> handleCandidate(message)
            "viewer-ready" -> {
                restartPeerConnectionForOffer()
            }
            "viewer-left" -> {
                closePeerResources()
                notifyStatus("Operateur deconnecte du live")
            }
            "switch-camera" -> switchCamera()
            "renegotiate-live" -> renegotiateLive()
            "status" -> message.optString("status").takeIf { it.isNotBlank() }?.let { status ->
                mainHandler.post { listener.onEventStatus(status) }
            }
            "can-speak-request" -> handleCanSpeakRequest(message)
            "chat-open" -> handleChatOpen()
            "chat-message" -> handleChatMessage(message)
        }
    }

    /**
     * A missing request id becomes "speak-" plus the current millis, and a missing question gets a
     * default French question, so the listener always receives non-blank values.
     */
    private fun handleCanSpeakRequest(message: JSONObject) {
        val requestId = message.optString("request_id").ifBlank { "speak-${System.currentTimeMillis()}" }
        val question = message.optString("question").ifBlank { "Pouvez-vous parler ?" }
        notifyStatus("Question centre: pouvez-vous parler ?")
        mainHandler.post { listener.onCanSpeakRequest(requestId, question) }
    }

    private fun handleChatOpen() {
        notifyStatus("Tchat centre ouvert")
        mainHandler.post { listener.onChatOpened() }
    }

    /**
     * Blank texts are dropped. Missing ids and timestamps are filled from the current time. The
     * sender defaults to "operator" only when the key is absent, and it can never be this phone's
     * tag because handleSignal already filtered those out.
     */
    private fun handleChatMessage(message: JSONObject) {
        val text = message.optString("text").trim()
        if (text.isBlank()) return
        val id = message.optString("message_id").ifBlank { "chat-${System.currentTimeMillis()}" }
        val sender = message.optString("sender", "operator")
        val sentAt = message.optString("sent_at").ifBlank { System.currentTimeMillis().toString() }
        notifyStatus("Message tchat recu")
        mainHandler.post { listener.onChatMessage(id, sender, text, sentAt) }
    }

    /**
     * If media is already complete, the existing connection is reused and only a new offer is
     * made. If anything throws, the partial connection is torn down and the failure is reported
     * instead of being thrown.
     */
    private fun restartPeerConnectionForOffer() {
        try {
            ensureLocalMediaReady()
            createOffer()
        } catch (error: Throwable) {
            closePeerResources()
            notifyStatus("Reconnexion WebRTC impossible: ${error.message ?: error::class.java.simpleName}")
        }
    }

    /**
     * With no connection, a full rebuild is done. Otherwise a new offer is made only in the STABLE
     * state, so an offer still waiting for its answer is not overlapped.
     */
    private fun renegotiateLive() {
        val connection = peerConnection
        if (connection == null) {
            restartPeerConnectionForOffer()
            return
        }
        if (connection.signalingState() != PeerConnection.SignalingState.STABLE) {
            notifyStatus("Renegociation WebRTC deja en cours")
            return
        }
        createOffer()
    }

    /**
     * Only camera capturers can switch; the synthetic source and an absent capturer report that
     * switching is unavailable. The result arrives later through the handler callbacks.
     */
    private fun switchCamera() {
        val capturer = videoCapturer as? CameraVideoCapturer
        if (capturer == null) {
            notifyStatus("Changement camera indisponible")
            return
        }
        capturer.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
            override fun onCameraSwitchDone(isFrontCamera: Boolean) {
                notifyStatus(if (isFrontCamera) "Camera avant active" else "Camera arriere active")
            }

            override fun onCameraSwitchError(errorDescription: String?) {
                notifyStatus("Changement camera impossible: ${errorDescription ?: "erreur inconnue"}")
            }
        })
    }

    /**
     * Does nothing when there is no connection. The offer is made with empty constraints, since
     * the transceivers added with the tracks already define what is sent.
     */
    private fun createOffer() {
        val connection = peerConnection ?: return
        notifyStatus("Creation offre WebRTC")
        connection.createOffer(object : SimpleSdpObserver() {
            override fun onCreateSuccess(description: SessionDescription?) {
                description ?: return
                // The SDP callback arrives on a WebRTC thread, so setting the description is
                // posted back to the session thread. The offer is sent only after the local
                // description is set, from that callback, so it leaves before the candidates
                // gathered for it.
                postToSession(CreateOfferSetLocalDescription(this@MobileWebRtcSession, description))
            }
            override fun onCreateFailure(error: String?) {
                notifyStatus("Offre WebRTC impossible: $error")
            }
            override fun onSetFailure(error: String?) {
                notifyStatus("Description locale impossible: $error")
            }
        }, MediaConstraints())
    }

    /**
     * Blank SDP or a missing connection ends the call silently. Queued candidates are flushed only
     * after the remote description is set, and the flush is posted because the success callback
     * runs on a WebRTC thread.
     */
    private fun handleAnswer(message: JSONObject) {
        val sdp = message.optString("sdp")
        if (sdp.isBlank()) return
        val connection = peerConnection ?: return
        connection.setRemoteDescription(object : SimpleSdpObserver() {
            override fun onSetSuccess() {
                postToSession {
                    flushPendingCandidates()
                }
            }

            override fun onSetFailure(error: String?) {
                notifyStatus("Reponse WebRTC invalide: $error")
            }
        }, SessionDescription(SessionDescription.Type.ANSWER, sdp))
    }

    /**
     * Missing fields fall back to org.json defaults: an empty mid or candidate string and a line
     * index of 0. Candidates that arrive with no connection are dropped, not queued.
     */
    private fun handleCandidate(message: JSONObject) {
        val candidate = message.optJSONObject("candidate") ?: return
        val iceCandidate = IceCandidate(
            candidate.optString("sdpMid"),
            candidate.optInt("sdpMLineIndex"),
            candidate.optString("candidate")
        )
        val connection = peerConnection ?: return
        // Candidates arriving before the answer are queued until the remote description is set.
        if (connection.remoteDescription == null) pendingCandidates.add(iceCandidate)
        else connection.addIceCandidate(iceCandidate)
    }

    /**
     * The queue is copied and cleared before the candidates are added, so the list is empty
     * afterwards even if an add throws partway.
     */
    private fun flushPendingCandidates() {
        val connection = peerConnection ?: return
        val candidates = pendingCandidates.toList()
        pendingCandidates.clear()
        candidates.forEach { connection.addIceCandidate(it) }
    }

    private fun sendCandidate(candidate: IceCandidate) {
        sendJson(
            JSONObject()
                .put("type", "ice-candidate")
                .put(
                    "candidate",
                    JSONObject()
                        .put("sdpMid", candidate.sdpMid)
                        .put("sdpMLineIndex", candidate.sdpMLineIndex)
                        .put("candidate", candidate.sdp)
                )
        )
    }

    /**
     * The payload object is modified in place to carry this phone's sender tag. When no socket is
     * open, the message is dropped, not queued.
     */
    internal fun sendJson(payload: JSONObject) {
        payload.put("sender", "mobile")
        webSocket?.send(payload.toString())
    }

    /**
     * released is checked both before posting and again when the block runs, so work queued just
     * before teardown is skipped. A failure inside a block is turned into a status message instead
     * of reaching the looper.
     */
    private fun postToSession(block: () -> Unit) {
        if (released.get()) return
        sessionHandler.post {
            if (released.get()) return@post
            runCatching(block).onFailure { error ->
                notifyStatus("Erreur WebRTC: ${error.message ?: error::class.java.simpleName}")
            }
        }
    }

    /**
     * quitSafely lets messages already due finish but drops delayed ones, such as a pending
     * reconnect timer.
     */
    private fun releaseSessionThread() {
        sessionThread.quitSafely()
    }

    internal fun notifyStatus(message: String) {
        mainHandler.post { listener.onStatus(message) }
    }

    /**
     * A no-op base for SDP callbacks, so callers override only the ones they need.
     */
    internal open class SimpleSdpObserver : SdpObserver {
        override fun onCreateSuccess(description: SessionDescription?) = Unit
        override fun onSetSuccess() = Unit
        override fun onCreateFailure(error: String?) = Unit
        override fun onSetFailure(error: String?) = Unit
    }

    companion object {
        private const val WEBRTC_LOG_TAG = "SosWebRtc"
        /**
         * Set once per process after PeerConnectionFactory.initialize. It is volatile so the
         * unlocked fast-path check sees the update.
         */
        @Volatile
        private var initialized = false
        private val runtimeLock = Object()
        @Volatile
        private var runtime: SharedRuntime? = null
        private val prewarmStarted = AtomicBoolean(false)

        /**
         * Builds the shared runtime in the background at most once per process. If this attempt
         * fails, prewarm never tries again, but the next session start still calls sharedRuntime
         * and retries there.
         */
        fun prewarm(context: Context) {
            if (runtime != null || !prewarmStarted.compareAndSet(false, true)) return
            thread(name = "SosWebRtcPrewarm", isDaemon = true) {
                runCatching { sharedRuntime(context.applicationContext) }
                    .onFailure { error ->
                        Log.w(
                            WEBRTC_LOG_TAG,
                            "Prechauffage WebRTC indisponible: ${error.message ?: error.javaClass.simpleName}"
                        )
                    }
            }
        }

        /**
         * Double-checked creation: the volatile read avoids the lock once a runtime exists, and
         * the lock makes concurrent first callers build only one. Initialisation must come before
         * the factory builder is used. Turning off the network monitor means the factory does not
         * watch network changes itself.
         */
        private fun sharedRuntime(context: Context): SharedRuntime {
            runtime?.let { return it }
            return synchronized(runtimeLock) {
                runtime ?: run {
                    initializeFactory(context)
                    val base = EglBase.create()
                    val encoderFactory = DefaultVideoEncoderFactory(base.eglBaseContext, true, true)
                    val decoderFactory = DefaultVideoDecoderFactory(base.eglBaseContext)
                    val options = PeerConnectionFactory.Options().apply { disableNetworkMonitor = true }
                    val createdFactory = PeerConnectionFactory.builder()
                        .setOptions(options)
                        .setVideoEncoderFactory(encoderFactory)
                        .setVideoDecoderFactory(decoderFactory)
                        .createPeerConnectionFactory()
                    SharedRuntime(base, createdFactory).also { runtime = it }
                }
            }
        }

        /**
         * Idempotent and guarded by its own lock on the companion object, separate from
         * runtimeLock.
         */
        private fun initializeFactory(context: Context) {
            if (initialized) return
            synchronized(this) {
                if (initialized) return
                val initializationOptions = PeerConnectionFactory.InitializationOptions.builder(context)
                    .createInitializationOptions()
                PeerConnectionFactory.initialize(initializationOptions)
                initialized = true
            }
        }

        /**
         * The main capture profile, which also caps the video encoder's frame rate.
         */
        private const val VIDEO_CAPTURE_WIDTH = 960
        private const val VIDEO_CAPTURE_HEIGHT = 540
        private const val VIDEO_CAPTURE_FPS = 20
        private const val VIDEO_MIN_BITRATE_BPS = 150_000
        private const val VIDEO_MAX_BITRATE_BPS = 900_000
        internal const val FALLBACK_CAPTURE_WIDTH = 640
        internal const val FALLBACK_CAPTURE_HEIGHT = 480
        internal const val FALLBACK_CAPTURE_FPS = 20
        private const val AUDIO_MIN_BITRATE_BPS = 24_000
        private const val AUDIO_MAX_BITRATE_BPS = 64_000
        /**
         * With these weights, audio is given eight times video's share when bitrate has to be
         * divided between them.
         */
        private const val AUDIO_BITRATE_PRIORITY = 4.0
        private const val VIDEO_BITRATE_PRIORITY = 0.5
        private const val NETWORK_PRIORITY_HIGH = 3
        private const val NETWORK_PRIORITY_LOW = 1
    }
}

/**
 * Also used by MainActivity, which gives emulators a test position when they have no GPS fix.
 */
internal fun isLikelyEmulator(): Boolean =
    Build.FINGERPRINT.startsWith("generic") ||
        Build.FINGERPRINT.startsWith("unknown") ||
        Build.MODEL.contains("google_sdk", ignoreCase = true) ||
        Build.MODEL.contains("emulator", ignoreCase = true) ||
        Build.MODEL.contains("Android SDK built for", ignoreCase = true) ||
        Build.MANUFACTURER.contains("Genymotion", ignoreCase = true) ||
        Build.HARDWARE.contains("goldfish", ignoreCase = true) ||
        Build.HARDWARE.contains("ranchu", ignoreCase = true) ||
        Build.PRODUCT.contains("sdk", ignoreCase = true)
