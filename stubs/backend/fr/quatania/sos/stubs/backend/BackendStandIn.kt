// Stand-in for the monitoring centre's backend server (the API under /api/mobile, /health and the
// WebSocket /ws/mobile/events/{id}). It keeps everything in memory and computes every answer from
// the requests it has seen; the few calls of the centre's staff are offered as operator calls.
package fr.quatania.sos.stubs.backend

import java.net.InetAddress
import java.security.SecureRandom
import java.time.Instant
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject

internal class Device(val id: String, var token: String, val phoneName: String) {
    var photo: ByteArray? = null
    var photoType: String = "image/jpeg"
    var telemetry: JSONObject? = null
    var contacts: String? = null
    var accountEmail: String? = null
    var logoutKey: String? = null
    val positions = mutableListOf<JSONObject>()
}

internal class Event(val id: String, val device: Device, val type: String, var status: String) {
    val createdAt: Instant = Instant.now()
    var liveEnabled = true
    var mobileStatus: String? = null
    val statusLog = mutableListOf<JSONObject>()
    val siaLog = mutableListOf<JSONObject>()
    /** What the phone sent over the WebSocket (live signalling, chat, answers), oldest first. */
    val signals = mutableListOf<JSONObject>()
    val mobiles = mutableListOf<WebSocket>()
    val viewers = mutableListOf<WebSocket>()

    fun statusJson() = JSONObject().put("event_id", id).put("status", status)
        .put("mobile_status", mobileStatus).put("live_enabled", liveEnabled)
}

internal class Escort(val id: String, val event: Event, val start: JSONObject, val startedAt: Instant) {
    var status = "ACTIVE"
    var deadline: Instant = startedAt
    var estimatedArrival: Instant = startedAt
    var distanceMeters = 0
    var durationMinutes = 0
    var marginMinutes = 10
    var transportMode = "AUTO_UNKNOWN"
    var riskScore = 0
    var checkInRequestedAt: Instant? = null
    var checkInRespondedAt: Instant? = null

    val riskLevel get() = when { riskScore >= 50 -> "HIGH"; riskScore >= 25 -> "ELEVATED"; else -> "NORMAL" }
    val checkInRequired get() = checkInRequestedAt != null && checkInRespondedAt == null
    fun remainingSeconds(now: Instant = Instant.now()) = maxOf(0L, deadline.epochSecond - now.epochSecond).toInt()

    fun toJson(): JSONObject = JSONObject()
        .put("escort_session_id", id)
        .put("event_id", event.id)
        .put("status", status)
        .put("destination_type", start.optString("destination_type", "CUSTOM"))
        .put("destination_label", start.optString("destination_label"))
        .put("destination_address", start.opt("destination_address"))
        .put("destination_lat", start.optDouble("destination_lat"))
        .put("destination_lng", start.optDouble("destination_lng"))
        .put("distance_meters", distanceMeters)
        .put("estimated_duration_minutes", durationMinutes)
        .put("safety_margin_minutes", marginMinutes)
        .put("estimated_arrival_at", estimatedArrival.toString())
        .put("safety_deadline_at", deadline.toString())
        .put("started_at", startedAt.toString())
        .put("remaining_seconds", remainingSeconds())
        .put("transport_mode", transportMode)
        .put("risk_score", riskScore)
        .put("risk_level", riskLevel)
        .put("check_in_required", checkInRequired)
        .put("center_closed_pending_safety", event.status == "CENTER_CLOSED_PENDING_SAFETY")
        .put("check_in_requested_at", checkInRequestedAt?.toString())
        .put("check_in_responded_at", checkInRespondedAt?.toString())
}

internal class Zone(val id: String, val device: Device, var body: JSONObject)

internal class Notification(val id: String, val device: Device, val title: String, val message: String, val level: String) {
    val createdAt: Instant = Instant.now()
    var readAt: Instant? = null
    var archived = false
}

internal class Account(val email: String, var password: String, var displayName: String)

internal class Challenge(val id: String, val email: String, val purpose: String, val code: String)

/**
 * The backend stand-in. [start] opens an http and an https listener on 127.0.0.1 (ports chosen by
 * the run, 0 = any free port) that share one state; the https one uses [BackendTls]'s certificate,
 * which [start] adds to this JVM's trust settings. The app reaches it through the api_base_url of
 * its activation payload ([activationPayload]).
 */
class BackendStandIn(
    private val httpPort: Int = 0,
    private val httpsPort: Int = 0,
) {
    private val http = MockWebServer()
    private val https = MockWebServer()
    private val random = SecureRandom()
    private val ids = AtomicInteger()
    internal val lock = Any()
    internal val activationCodes = mutableSetOf<String>()
    internal val devices = mutableListOf<Device>()
    internal val events = linkedMapOf<String, Event>()
    internal val escorts = linkedMapOf<String, Escort>()
    internal val zones = linkedMapOf<String, Zone>()
    internal val notifications = linkedMapOf<String, Notification>()
    internal val accounts = mutableMapOf<String, Account>()
    internal val challenges = mutableMapOf<String, Challenge>()
    /** Codes "e-mailed" to each address, newest last. */
    internal val mailbox = mutableMapOf<String, MutableList<String>>()
    /** Host and port of the SIA receiver named in each device's mobile_sia config; null = none. */
    @Volatile var siaReceiver: Pair<String, Int>? = null
    /** Host and port of the secondary SIA receiver, tried by the app after the primary; null = none. */
    @Volatile var siaSecondaryReceiver: Pair<String, Int>? = null
    /** ICE servers served by webrtc-config (each {urls, username, credential}); empty by default. */
    val iceServers = JSONArray()

    val httpUrl: String get() = "http://127.0.0.1:${http.port}"
    val httpsUrl: String get() = "https://127.0.0.1:${https.port}"

    fun start(): BackendStandIn {
        BackendTls.trustInJvm()
        val routes = BackendRoutes(this)
        http.dispatcher = routes
        https.dispatcher = routes
        https.useHttps(BackendTls.serverCertificates.sslSocketFactory(), false)
        val local = InetAddress.getByName("127.0.0.1")
        http.start(local, httpPort)
        https.start(local, httpsPort)
        return this
    }

    fun shutdown() {
        synchronized(lock) { liveViewers.values.toList().also { liveViewers.clear() } }.forEach { runCatching { it.leave() } }
        http.shutdown()
        https.shutdown()
    }

    internal fun newId(prefix: String) = "$prefix-${ids.incrementAndGet()}"

    internal fun secret(): String = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    /** Registers an activation code; each code activates one phone once. */
    fun addActivationCode(code: String) = synchronized(lock) { activationCodes += code }

    /** The QR payload a phone scans to activate against this stand-in (https by default). */
    fun activationPayload(code: String, secure: Boolean = true): String {
        addActivationCode(code)
        return JSONObject().put("activation_code", code).put("api_base_url", if (secure) httpsUrl else httpUrl).toString()
    }

    /** The last code "e-mailed" to [email], or null. */
    fun lastMailedCode(email: String): String? = synchronized(lock) { mailbox[email]?.lastOrNull() }

    fun eventStatus(eventId: String): String? = synchronized(lock) { events[eventId]?.status }

    fun eventIds(): List<String> = synchronized(lock) { events.keys.toList() }

    /** What the phone sent over the event's WebSocket, oldest first. */
    fun signalsFrom(eventId: String): List<JSONObject> = synchronized(lock) { events[eventId]?.signals?.toList().orEmpty() }

    fun positionsOf(deviceId: String): List<JSONObject> =
        synchronized(lock) { devices.firstOrNull { it.id == deviceId }?.positions?.toList().orEmpty() }

    // Operator calls: what the centre's staff would do from their console.

    /** Moves an event's status on and tells the phone (WebSocket "status"). */
    fun setEventStatus(eventId: String, status: String) {
        synchronized(lock) { requireNotNull(events[eventId]) { "unknown event $eventId" }.status = status }
        sendToMobile(eventId, JSONObject().put("type", "status").put("status", status))
    }

    fun openChat(eventId: String) = sendToMobile(eventId, JSONObject().put("type", "chat-open"))

    fun sendChatMessage(eventId: String, text: String) = sendToMobile(
        eventId,
        JSONObject().put("type", "chat-message").put("message_id", newId("msg"))
            .put("text", text).put("sent_at", System.currentTimeMillis()),
    )

    /** Asks "can you speak"; the phone's can-speak-response shows up in [signalsFrom]. Returns the request id. */
    fun askCanSpeak(eventId: String, question: String): String {
        val requestId = newId("speak")
        sendToMobile(eventId, JSONObject().put("type", "can-speak-request").put("request_id", requestId).put("question", question))
        return requestId
    }

    internal val liveViewers = mutableMapOf<String, LiveViewer>()

    /**
     * Joins the event's live as the operator's viewer, which asks the phone for an offer; a second join replaces the
     * first viewer. The viewer answers the offer and asks for the other camera ([LiveViewer]).
     */
    fun joinAsViewer(eventId: String): LiveViewer {
        synchronized(lock) { requireNotNull(events[eventId]) { "unknown event $eventId" } }
        val viewer = LiveViewer(httpUrl, eventId)
        synchronized(lock) { liveViewers.put(eventId, viewer) }?.leave()
        return viewer
    }

    fun liveViewer(eventId: String): LiveViewer = synchronized(lock) { requireNotNull(liveViewers[eventId]) { "no viewer on $eventId" } }

    fun sendNotification(deviceId: String, title: String, message: String, level: String = "INFO"): String = synchronized(lock) {
        val device = requireNotNull(devices.firstOrNull { it.id == deviceId }) { "unknown device $deviceId" }
        newId("ntf").also { notifications[it] = Notification(it, device, title, message, level) }
    }

    /** Optionally asks for a check-in or changes the risk score, then pushes escort_update to the phone. */
    fun pushEscortUpdate(escortSessionId: String, requestCheckIn: Boolean = false, riskScore: Int? = null) {
        val (eventId, escort) = synchronized(lock) {
            val escort = requireNotNull(escorts[escortSessionId]) { "unknown escort $escortSessionId" }
            if (requestCheckIn) { escort.checkInRequestedAt = Instant.now(); escort.checkInRespondedAt = null }
            riskScore?.let { escort.riskScore = it }
            escort.event.id to escort.toJson()
        }
        sendToMobile(eventId, JSONObject().put("type", "escort_update").put("event_id", eventId).put("escort", escort))
    }

    /** Sends one message to every phone socket of the event, as the operator ("sender":"operator" unless set). */
    fun sendToMobile(eventId: String, message: JSONObject) {
        if (!message.has("sender")) message.put("sender", "operator")
        val sockets = synchronized(lock) { events[eventId]?.mobiles?.toList().orEmpty() }
        sockets.forEach { it.send(message.toString()) }
    }

    // WebSocket sides: the phone (/ws/mobile/events/{id}) and the operator's viewer (/ws/viewer/events/{id}).

    internal fun mobileListener(event: Event) = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(lock) { event.mobiles += webSocket }
            webSocket.send(JSONObject().put("type", "connected").put("event_id", event.id).toString())
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val message = runCatching { JSONObject(text) }.getOrNull() ?: return
            val viewers = synchronized(lock) {
                event.signals += message
                when (message.optString("type")) {
                    "live-started" -> event.liveEnabled = true
                    "live-ended" -> event.liveEnabled = false
                }
                event.viewers.toList()
            }
            viewers.forEach { it.send(text) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) = webSocket.close(code, reason).let { }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = forget(webSocket)
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = forget(webSocket)
        private fun forget(webSocket: WebSocket) = synchronized(lock) { event.mobiles -= webSocket }.let { }
    }

    internal fun viewerListener(event: Event) = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(lock) { event.viewers += webSocket }.let { }
        override fun onMessage(webSocket: WebSocket, text: String) {
            runCatching { JSONObject(text) }.getOrNull()?.let { sendToMobile(event.id, it) }
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) = webSocket.close(code, reason).let { }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = synchronized(lock) { event.viewers -= webSocket }.let { }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = synchronized(lock) { event.viewers -= webSocket }.let { }
    }

    /** The external button the centre's dashboard chooses for every device: shelly, safee, wkf300 or none. */
    @Volatile var externalButtonMode: String = "shelly"

    companion object {
        /**
         * Runs the stand-in as a process: `--http-port N --https-port N --sia HOST:PORT --sia-secondary HOST:PORT --code CODE`
         * (all optional; ports default to any free one). Prints the addresses and one activation
         * payload per code, then serves until killed. Operator calls are under /operator/.
         */
        @JvmStatic
        fun main(args: Array<String>) {
            val options = args.toList().chunked(2).filter { it.size == 2 }.groupBy({ it[0] }, { it[1] })
            val server = BackendStandIn(
                options["--http-port"]?.last()?.toInt() ?: 0,
                options["--https-port"]?.last()?.toInt() ?: 0,
            ).start()
            options["--sia"]?.last()?.let { server.siaReceiver = it.substringBeforeLast(':') to it.substringAfterLast(':').toInt() }
            options["--sia-secondary"]?.last()?.let { server.siaSecondaryReceiver = it.substringBeforeLast(':') to it.substringAfterLast(':').toInt() }
            println("backend http  ${server.httpUrl}")
            println("backend https ${server.httpsUrl}")
            options["--code"].orEmpty().forEach { println("activation ${server.activationPayload(it)}") }
            Runtime.getRuntime().addShutdownHook(Thread { server.shutdown() })
            Thread.currentThread().join()
        }
    }
}
