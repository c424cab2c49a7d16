/*
 * Runs MobileWebRtcSession for an SOS event against a BackendStandIn server, whose live viewer
 * plays the centre's side. Setup registers a back and a front camera, activates a device, triggers
 * an SOS, fetches the event's WebRTC config, starts the session and waits for its first signal.
 * The session posts listener calls to the main looper, so every check goes through await, which
 * idles the looper until a condition holds. Tests act as the viewer and check the signals the
 * server received, the status messages, the listener's lists and the shared preview state.
 */
package fr.quatania.sos.webrtc

import android.hardware.Camera
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import fr.quatania.sos.network.SosApi
import fr.quatania.sos.stubs.backend.BackendStandIn
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.webrtc.PeerConnection

/**
 * The live session of an SOS against the backend stand-in: signalling over the event's WebSocket, with the centre's
 * side played by the stand-in's live viewer. The phone has a back and a front camera.
 */
@RunWith(RobolectricTestRunner::class)
class MobileWebRtcSessionTest {
    private lateinit var backend: BackendStandIn
    private lateinit var eventId: String
    private lateinit var session: MobileWebRtcSession
    /**
     * Filled by the listener in arrival order. The await conditions read these lists, and its
     * timeout message includes the statuses.
     */
    private val statuses = mutableListOf<String>()
    private val speakRequests = mutableListOf<Pair<String, String>>()
    private val chatMessages = mutableListOf<Pair<String, String>>()
    private var chatOpened = false

    private val listener = object : MobileWebRtcSession.Listener {
        override fun onStatus(message: String) {
            statuses += message
        }

        // Event status changes are ignored in these tests.
        override fun onEventStatus(status: String) = Unit

        override fun onCanSpeakRequest(requestId: String, question: String) {
            speakRequests += requestId to question
        }

        override fun onChatOpened() {
            chatOpened = true
        }

        override fun onChatMessage(messageId: String, sender: String, text: String, sentAt: String) {
            chatMessages += sender to text
        }
    }

    @Before
    fun startLive() = runBlocking<Unit> {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        val cameras = context.getSystemService(CameraManager::class.java)
        // Camera 0 faces back and camera 1 faces front; the fallback test later removes camera 0.
        listOf("0" to CameraCharacteristics.LENS_FACING_BACK, "1" to CameraCharacteristics.LENS_FACING_FRONT).forEach { (id, facing) ->
            val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing)
            shadowOf(cameras).addCamera(id, characteristics)
        }
        backend = BackendStandIn().start()
        val payload = JSONObject(backend.activationPayload("CODE-LIVE"))
        val api = SosApi(payload.getString("api_base_url"))
        val activation = api.activate(payload.getString("activation_code"), "Pixel test")
        eventId = api.triggerSos(activation.token, activation.deviceId, 43.61, 3.87, 8f, "GOOD", 80).eventId
        val config = api.fetchWebRtcConfig(activation.token, eventId)
        // The session gets the WebSocket URL and the ICE servers from this event's config.
        session = MobileWebRtcSession(context, eventId, config.websocketUrl, config.iceServers, listener)
        session.start()
        // Waiting for the first signal ensures the session is on the socket before any test acts.
        await("live-started") { signals().isNotEmpty() }
    }

    @After
    fun stop() {
        // The session is stopped first, while the server is still up.
        session.stop()
        backend.shutdown()
    }

    @Test
    fun liveOffersConnectsOnTheViewersAnswerAndEndsOnStop() {
        await("an offer and its candidates") { "ice-candidate" in signals() }
        // The first two distinct signal types are live-started and then webrtc-offer, and ICE
        // candidates follow.
        assertEquals(listOf("live-started", "webrtc-offer"), signals().distinct().take(2))
        val offer = backend.signalsFrom(eventId).first { it.optString("type") == "webrtc-offer" }.getString("sdp")
        // The offer must carry an audio and a video section, plus a stream id built from the event
        // id.
        assertTrue(offer, offer.contains("m=audio") && offer.contains("m=video") && offer.contains("a=msid:sos-$eventId"))

        val viewer = backend.joinAsViewer(eventId)
        viewer.sendAnswer()
        // ICE reaches CONNECTED only after the viewer's answer has been applied.
        await("connected") { "WebRTC ICE: CONNECTED" in statuses }
        await("the operator's audio") { "Audio operateur actif" in statuses }
        viewer.switchCamera()
        // A camera switch from the viewer moves capture to the front camera.
        await("the front camera") { "Camera avant active" in statuses }

        session.stop()
        // Stopping the session sends live-ended as its last signal.
        await("live-ended") { signals().last() == "live-ended" }
    }

    @Test
    fun failedIceReplacesTheConnectionWithOneThatOffersItsMediaAgain() {
        val viewer = backend.joinAsViewer(eventId)
        viewer.sendAnswer()
        await("connected") { "WebRTC ICE: CONNECTED" in statuses }
        // Offers are counted before the failure, so a new offer pushes the count past this value.
        val offers = signals().count { it == "webrtc-offer" }
        val failed = session.peerConnection!!
        // The engine reports that the network path is lost.
        val observer = PeerConnection::class.java.getDeclaredField("observer").apply { isAccessible = true }.get(failed)
        (observer as PeerConnection.Observer).onIceConnectionChange(PeerConnection.IceConnectionState.FAILED)

        await("a new offer") { signals().count { it == "webrtc-offer" } > offers }
        val offer = backend.signalsFrom(eventId).last { it.optString("type") == "webrtc-offer" }.getString("sdp")
        assertTrue(offer, offer.contains("m=audio") && offer.contains("m=video"))
        // The failed connection ends up CLOSED rather than being reused.
        assertEquals(PeerConnection.SignalingState.CLOSED, failed.signalingState())
    }

    @Test
    @Suppress("DEPRECATION")
    fun lostCamerasFallBackToTheLegacyCameraThenToTheSyntheticVideoAndThePreviewClearsOnStop() {
        // The legacy camera API lists a back camera too.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        // Capture starts on camera 0 through the camera2 API.
        await("the camera's first frame") { "Camera WebRTC active" in statuses }
        val cameras = ApplicationProvider.getApplicationContext<android.app.Application>().getSystemService(CameraManager::class.java)
        shadowOf(cameras).removeCamera("0")
        // Once camera 0 is removed, the session opens the legacy camera, whose first frame raises
        // a second "Camera WebRTC active" status.
        await("the legacy camera", clockRuns = true) { "Repli camera compatible: camera deconnectee" in statuses && statuses.count { it == "Camera WebRTC active" } == 2 }
        ShadowCamera.clearCameraInfo()
        // With no legacy camera left either, the session falls back to synthetic video and reports
        // the camera as unavailable.
        await("the synthetic video", clockRuns = true) { "Camera indisponible: camera deconnectee" in statuses }
        // While video runs, the shared preview state carries this event's id; stopping the session
        // resets it to null.
        await("a preview", clockRuns = true) { MobileWebRtcPreview.state.value?.eventId == eventId }

        session.stop()
        await("the preview cleared") { MobileWebRtcPreview.state.value == null }
    }

    @Test
    fun canSpeakRequestReachesTheListenerAndTheAnswerReachesTheViewer() {
        val viewer = backend.joinAsViewer(eventId)
        // Waiting for the offer makes sure the viewer has joined the live session before the
        // centre sends anything.
        viewer.awaitMessage("webrtc-offer")
        // askCanSpeak returns the request id that the session hands on to onCanSpeakRequest.
        val requestId = backend.askCanSpeak(eventId, "Pouvez-vous parler ?")
        await("the request") { speakRequests.isNotEmpty() }
        assertEquals(listOf(requestId to "Pouvez-vous parler ?"), speakRequests)

        session.sendCanSpeakResponse(requestId, canSpeak = false)
        val response = viewer.awaitMessage("can-speak-response")
        assertEquals(requestId, response.getString("request_id"))
        assertFalse(response.getBoolean("can_speak"))
        // A false answer reaches the viewer as can_speak false with answer NO.
        assertEquals("NO", response.getString("answer"))
    }

    @Test
    fun chatBothWaysAndBlankTextIsNotSent() {
        val viewer = backend.joinAsViewer(eventId)
        viewer.awaitMessage("webrtc-offer")
        backend.openChat(eventId)
        backend.sendChatMessage(eventId, "Nous arrivons")
        await("the centre's message") { chatMessages.isNotEmpty() }
        assertTrue(chatOpened)
        assertEquals(listOf("operator" to "Nous arrivons"), chatMessages)

        // Whitespace-only text is not sent, and other text is trimmed, so the first chat-message
        // the viewer gets is m-1 with the text Merci.
        session.sendChatMessage("m-0", "   ")
        session.sendChatMessage("m-1", "  Merci  ")
        val message = viewer.awaitMessage("chat-message")
        assertEquals("m-1", message.getString("message_id"))
        assertEquals("Merci", message.getString("text"))
    }

    /**
     * The type field of each signal, in the order the server received them.
     */
    private fun signals() = backend.signalsFrom(eventId).map { it.optString("type") }

    /**
     * Runs the main looper, where the session posts its listener calls, until [condition] holds; with [clockRuns] the
     * clock moves 50 ms a turn, so the capturers' next frames come due.
     */
    private fun await(what: String, clockRuns: Boolean = false, condition: () -> Boolean) {
        // Ten seconds of wall-clock time, checked after each turn of the loop.
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            // idle runs only the tasks that are already due, while idleFor also moves the looper
            // clock forward 50 ms.
            if (clockRuns) shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS) else shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "No $what within 10 s; statuses: $statuses" }
            // A short sleep lets the session's own threads make progress between looper turns.
            Thread.sleep(20)
        }
    }
}
