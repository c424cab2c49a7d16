// Stand-in for the centre's backend: the HTTP routes of BackendStandIn (see that file).
package fr.quatania.sos.stubs.backend

import java.text.Normalizer
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

private class HttpFailure(val code: Int, val detail: String) : Exception(detail)

/** One call as the routes see it: method, path segments after the prefix, query, body, caller. */
private class Call(val request: RecordedRequest) {
    val method: String = request.method.orEmpty()
    val url = request.requestUrl!!
    val path: List<String> = url.pathSegments
    val bytes: ByteArray = request.body.readByteArray()
    val body: JSONObject by lazy { runCatching { JSONObject(String(bytes)) }.getOrElse { JSONObject() } }
    val bearer: String? = request.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()
    fun query(name: String) = url.queryParameter(name)
}

internal class BackendRoutes(private val server: BackendStandIn) : Dispatcher() {
    private val addresses: List<Triple<String, Double, Double>> by lazy {
        BackendRoutes::class.java.getResourceAsStream("addresses.csv")!!.bufferedReader().readLines()
            .filter { it.isNotBlank() && !it.startsWith("#") }
            .map { line -> line.split(';').let { Triple(it[0], it[1].toDouble(), it[2].toDouble()) } }
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val call = Call(request)
        return try {
            val path = call.path
            when {
                path.take(3) == listOf("ws", "mobile", "events") -> mobileSocket(call, path[3])
                path.take(3) == listOf("ws", "viewer", "events") ->
                    MockResponse().withWebSocketUpgrade(server.viewerListener(event(path[3])))
                path.firstOrNull() == "operator" -> json(operator(call, path.drop(1)))
                path == listOf("health") -> json(JSONObject().put("status", "").put("time", Instant.now().toString()))
                path.take(2) == listOf("api", "mobile") -> synchronized(server.lock) { mobile(call, path.drop(2)) }
                else -> throw HttpFailure(404, "Introuvable")
            }
        } catch (failure: HttpFailure) {
            json(JSONObject().put("detail", failure.detail), failure.code)
        } catch (error: Exception) {
            json(JSONObject().put("detail", error.message ?: error.toString()), 400)
        }
    }

    private fun json(body: JSONObject, code: Int = 200) = MockResponse()
        .setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8")
        .setHeader("Date", DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.now().atOffset(ZoneOffset.UTC)))
        .setBody(body.toString())

    private fun device(call: Call): Device =
        server.devices.firstOrNull { call.bearer != null && it.token == call.bearer } ?: throw HttpFailure(401, "Jeton invalide")

    private fun event(id: String): Event = server.events[id] ?: throw HttpFailure(404, "Evenement inconnu")

    private fun ownEvent(device: Device, id: String): Event =
        event(id).takeIf { it.device === device } ?: throw HttpFailure(404, "Evenement inconnu")

    private fun ownEscort(device: Device, id: String): Escort =
        server.escorts[id]?.takeIf { it.event.device === device } ?: throw HttpFailure(404, "Escorte inconnue")

    private fun mobileSocket(call: Call, eventId: String): MockResponse {
        val event = synchronized(server.lock) {
            server.events[eventId]?.takeIf { it.device.token == call.query("token") }
        } ?: throw HttpFailure(401, "Jeton invalide")
        return MockResponse().withWebSocketUpgrade(server.mobileListener(event))
    }

    private fun mobile(call: Call, path: List<String>): MockResponse {
        val route = "${call.method} " + path.joinToString("/") { segment ->
            if (segment in server.events || segment in server.escorts || segment in server.zones || segment in server.notifications) "{id}" else segment
        }
        val id = path.getOrNull(1).orEmpty()
        when (route) {
            "POST activate" -> return json(activate(call))
            "GET account/capabilities" -> return json(JSONObject().put("login", true).put("registration", true).put("reset", true))
            "POST account/code", "POST account/confirm", "POST account/login", "POST account/logout" -> return json(account(call, path[1]))
            "GET address/search" -> return json(searchAddresses(call))
        }
        val device = device(call)
        if (route == "GET profile/photo") {
            val photo = device.photo ?: throw HttpFailure(404, "Aucune photo")
            return MockResponse().setHeader("Content-Type", device.photoType).setBody(Buffer().write(photo))
        }
        val answer: JSONObject = when (route) {
            "POST sos" -> openEvent(call, device, "SOS")
            "POST help-request" -> openEvent(call, device, "HELP_REQUEST")
            "GET help/{id}" -> ownEvent(device, id).let { JSONObject().put("event_id", it.id).put("status", it.status).put("live_enabled", it.liveEnabled) }
            "POST help/{id}/cancel" -> ownEvent(device, id).apply { status = "CANCELLED"; liveEnabled = false }.statusJson()
            "POST device/dissociate" -> JSONObject().put("device_id", device.id).also { device.token = server.secret() }
            "PUT profile/photo" -> {
                device.photo = call.bytes
                device.photoType = call.request.getHeader("Content-Type") ?: "image/jpeg"
                JSONObject().put("size", call.bytes.size)
            }
            "DELETE profile/photo" -> JSONObject().put("deleted", device.photo != null).also { device.photo = null }
            "POST device/telemetry" -> JSONObject().put("received_at", Instant.now().toString()).also { device.telemetry = call.body }
            "GET device/config" -> deviceConfig(device)
            "GET notifications" -> JSONObject().put("notifications", JSONArray(
                server.notifications.values.filter { it.device === device && !it.archived }.reversed().map(::notificationJson),
            ))
            "POST notifications/{id}/read", "POST notifications/{id}/archive" -> {
                val item = server.notifications[id]?.takeIf { it.device === device } ?: throw HttpFailure(404, "Notification inconnue")
                if (path[2] == "read") item.readAt = item.readAt ?: Instant.now() else item.archived = true
                notificationJson(item).put("archived", item.archived)
            }
            "POST events/{id}/gps" -> ownEvent(device, id).let { event ->
                device.positions += call.body.put("event_id", event.id)
                JSONObject().put("event_id", event.id).put("status", event.status)
            }
            "POST escort/start" -> startEscort(call, device).toJson()
            "GET escort/active" -> JSONObject().put("escort",
                server.escorts.values.lastOrNull { it.event.device === device && it.status == "ACTIVE" }?.toJson() ?: JSONObject.NULL)
            "GET protection/pending-safety" -> JSONObject().put("protection",
                server.events.values.firstOrNull { it.device === device && it.status == "CENTER_CLOSED_PENDING_SAFETY" }
                    ?.let { JSONObject().put("event_id", it.id).put("event_type", it.type) } ?: JSONObject.NULL)
            "POST escort/{id}/heartbeat" -> heartbeat(call, ownEscort(device, id))
            "POST escort/{id}/check-in" -> ownEscort(device, id).let { escort ->
                escort.checkInRespondedAt = Instant.now()
                val help = call.body.optBoolean("needs_help", call.body.optBoolean("need_help"))
                if (help) escort.riskScore = maxOf(escort.riskScore, 50)
                JSONObject().put("status", "ok").put("escort", escort.toJson())
                    .put("events", JSONArray(if (help) listOf("CHECK_IN_HELP") else emptyList()))
            }
            "POST escort/{id}/complete" -> ownEscort(device, id).let { escort ->
                val duress = call.body.optBoolean("duress")
                escort.status = "CLOSED"
                escort.event.status = if (duress) "SILENT_PANIC" else "SAFE_RETURN"
                escort.event.statusLog += call.body
                JSONObject().put("status", escort.event.status).put("silent_panic", duress).put("escort", escort.toJson())
            }
            "GET events/{id}/map-context", "GET escort/{id}/navigation" -> navigation(device, id)
            "GET safe-zones" -> {
                val here = call.query("current_lat")?.toDouble()?.let { it to call.query("current_lng")!!.toDouble() }
                val own = server.zones.values.filter { it.device === device }
                val sorted = if (here == null) own else own.sortedBy { meters(here.first, here.second, it.body.optDouble("lat"), it.body.optDouble("lng")) }
                JSONObject().put("zones", JSONArray(sorted.map(::zoneJson)))
            }
            "POST safe-zones" -> JSONObject().put("zone", zoneJson(saveZone(call, device)))
            "DELETE safe-zones/{id}" -> {
                server.zones[id]?.takeIf { it.device === device } ?: throw HttpFailure(404, "Zone inconnue")
                JSONObject().put("deleted", server.zones.remove(id)!!.id)
            }
            "POST status" -> ownEvent(device, call.body.getString("event_id")).let { event ->
                event.status = call.body.getString("status")
                event.mobileStatus = event.status
                event.statusLog += call.body
                event.statusJson()
            }
            "POST emergency-contacts" -> {
                device.contacts = call.body.getString("emergency_contacts")
                JSONObject().put("device_id", device.id).put("emergency_contacts", device.contacts)
            }
            "GET events/{id}/webrtc-config" -> JSONObject().put("event_id", ownEvent(device, id).id).put("ice_servers", server.iceServers)
            "GET events/{id}/status" -> ownEvent(device, id).statusJson()
            "POST events/{id}/mobile-sia", "POST events/{id}/sia-log" -> ownEvent(device, id).let { event ->
                event.siaLog += call.body
                JSONObject().put("event_id", event.id).put("logged", event.siaLog.size)
            }
            else -> throw HttpFailure(404, "Introuvable: $route")
        }
        return json(answer)
    }

    private fun activate(call: Call): JSONObject {
        val code = call.body.getString("activation_code")
        if (!server.activationCodes.remove(code)) throw HttpFailure(403, "Code d'activation inconnu")
        val device = Device(server.newId("dev"), server.secret(), call.body.optString("phone_name", "Téléphone"))
        server.devices += device
        return JSONObject().put("device_id", device.id).put("device_token", device.token)
            .put("server_name", "Centre de test").put("activation_label", device.phoneName).put("ws_path", "/ws/mobile/events")
    }

    private fun account(call: Call, step: String): JSONObject {
        val body = call.body
        val caller = call.bearer?.let { bearer -> server.devices.firstOrNull { it.token == bearer || it.logoutKey == bearer } }
        if (call.bearer != null && caller == null) throw HttpFailure(401, "Jeton invalide")
        fun session(device: Device, email: String) = device.apply {
            accountEmail = email
            logoutKey = server.secret()
        }.let { JSONObject().put("device_id", it.id).put("token", it.token).put("logout_key", it.logoutKey) }
        fun newDevice() = Device(server.newId("dev"), server.secret(), body.optString("phone_name", "Téléphone")).also { server.devices += it }
        return when (step) {
            "code" -> {
                val email = body.getString("email").lowercase()
                val challenge = Challenge(server.newId("chl"), email, body.optString("purpose", "register"),
                    (1..8).map { "ABCDEFGHJKMNPQRSTUVWXYZ23456789"[server.secret().take(2).toInt(16) % 31] }.joinToString(""))
                server.challenges[challenge.id] = challenge
                server.mailbox.getOrPut(email) { mutableListOf() } += challenge.code
                JSONObject().put("challenge", challenge.id)
            }
            "confirm" -> {
                val challenge = server.challenges[body.getString("challenge")]?.takeIf { it.code == body.getString("code") }
                    ?: throw HttpFailure(400, "Code invalide ou expiré")
                server.challenges.remove(challenge.id)
                val password = body.getString("password")
                if (challenge.purpose == "reset") {
                    (server.accounts[challenge.email] ?: throw HttpFailure(404, "Compte inconnu")).password = password
                    JSONObject().put("reset", true)
                } else {
                    if (challenge.email in server.accounts) throw HttpFailure(409, "Compte déjà existant")
                    server.accounts[challenge.email] = Account(challenge.email, password, body.optString("display_name"))
                    session(caller ?: newDevice(), challenge.email)
                }
            }
            "login" -> {
                val email = body.getString("email").lowercase()
                server.accounts[email]?.takeIf { it.password == body.getString("password") }
                    ?: throw HttpFailure(401, "Identifiants invalides")
                session(newDevice(), email)
            }
            else -> {
                val device = caller?.takeIf { it.logoutKey == call.bearer } ?: throw HttpFailure(401, "Clé de déconnexion invalide")
                device.token = server.secret()
                device.logoutKey = null
                device.positions += body
                JSONObject().put("logged_out", device.id)
            }
        }
    }

    private fun openEvent(call: Call, device: Device, type: String): JSONObject {
        val event = Event(server.newId("evt"), device, type, "NEW")
        server.events[event.id] = event
        device.positions += call.body.put("event_id", event.id)
        return JSONObject().put("event_id", event.id).put("status", event.status).put("live_enabled", event.liveEnabled)
            .put("ws_path", "/ws/mobile/events/${event.id}")
            .put("dashboard_url", "${call.url.scheme}://${call.url.host}:${call.url.port}/dashboard/events/${event.id}")
    }

    private fun deviceConfig(device: Device): JSONObject {
        val sia = server.siaReceiver
        val secondary = server.siaSecondaryReceiver
        val mobileSia = JSONObject().put("enabled", sia != null).put("mode", "TEST")
            .put("account", device.id.filter(Char::isDigit).padStart(4, '0').takeLast(6))
            .put("receiver", "1").put("prefix", "0")
            .put("primary_host", sia?.first ?: "").put("primary_port", sia?.second ?: 0)
            .put("secondary_host", secondary?.first ?: "").put("secondary_port", secondary?.second ?: 0)
            .put("ack_timeout_ms", 2000).put("max_attempts", 2).put("fallback_delay_ms", 5000)
            .put("user", JSONObject().put("display_name", server.accounts[device.accountEmail]?.displayName ?: device.phoneName))
            .put("updated_at", Instant.now().toString())
        return JSONObject().put("beacon_enabled", true).put("external_button_mode", server.externalButtonMode)
            .put("mobile_app_mode", "full").put("mobile_sia", mobileSia)
    }

    private fun notificationJson(item: Notification) = JSONObject()
        .put("", item.id).put("title", item.title).put("message", item.message).put("level", item.level)
        .put("created_by", "Opérateur").put("created_at", item.createdAt.toString()).put("read_at", item.readAt?.toString())

    private fun startEscort(call: Call, device: Device): Escort {
        val body = call.body
        val event = Event(server.newId("evt"), device, "ESCORT", "ESCORT_ACTIVE")
        server.events[event.id] = event
        val escort = Escort(server.newId("esc"), event, body, Instant.now())
        val fromLat = body.optDouble("latitude", body.optDouble("start_lat"))
        val fromLng = body.optDouble("longitude", body.optDouble("start_lng"))
        escort.distanceMeters = meters(fromLat, fromLng, body.getDouble("destination_lat"), body.getDouble("destination_lng")).toInt()
        escort.transportMode = body.optString("transport_mode", body.optString("route_profile", "WALK")).ifBlank { "WALK" }
        val metersPerMinute = if (escort.transportMode.uppercase().contains("CAR") || escort.transportMode == "DRIVE") 500.0 else 80.0
        escort.durationMinutes = if (body.has("estimated_duration_minutes")) body.getInt("estimated_duration_minutes")
        else maxOf(1, (escort.distanceMeters / metersPerMinute).roundToLong().toInt())
        escort.marginMinutes = body.optInt("safety_margin_minutes", 10)
        escort.estimatedArrival = escort.startedAt.plusSeconds(escort.durationMinutes * 60L)
        escort.deadline = escort.estimatedArrival.plusSeconds(escort.marginMinutes * 60L)
        val hour = body.optInt("local_hour", 12)
        escort.riskScore = (if (hour >= 22 || hour < 6) 30 else 0) +
            (if (body.optString("gps_reliability", "RELIABLE") != "RELIABLE") 20 else 0) +
            (if (body.optInt("battery_percent", body.optInt("battery", 100)) < 20) 20 else 0)
        server.escorts[escort.id] = escort
        device.positions += JSONObject().put("lat", fromLat).put("lng", fromLng).put("event_id", event.id)
        return escort
    }

    private fun heartbeat(call: Call, escort: Escort): JSONObject {
        escort.event.device.positions += call.body.put("event_id", escort.event.id)
        val events = mutableListOf<String>()
        if (escort.status == "ACTIVE" && escort.remainingSeconds() == 0) {
            escort.status = "TIMEOUT"
            escort.event.status = "ESCORT_TIMEOUT"
            events += "ESCORT_TIMEOUT"
        }
        if (escort.event.status in setOf("ADMIN_PURGED", "CENTER_CLOSED_PENDING_SAFETY")) events += escort.event.status
        return JSONObject().put("status", "ok").put("escort", escort.toJson()).put("events", JSONArray(events))
    }

    /** Route: a straight line from the start to the destination in ten steps; zones: the phone's safe zones. */
    private fun navigation(device: Device, id: String): JSONObject {
        val escort = server.escorts.values.firstOrNull { (it.event.id == id || it.id == id) && it.event.device === device }
            ?: throw HttpFailure(404, "Escorte inconnue")
        val position = device.positions.firstOrNull { it.optString("event_id") == escort.event.id }
        val fromLat = position?.optDouble("lat") ?: escort.start.optDouble("latitude")
        val fromLng = position?.optDouble("lng") ?: escort.start.optDouble("longitude")
        val toLat = escort.start.getDouble("destination_lat")
        val toLng = escort.start.getDouble("destination_lng")
        val route = (0..10).map { step -> fromLat + (toLat - fromLat) * step / 10 to fromLng + (toLng - fromLng) * step / 10 }
        val zones = server.zones.values.filter { it.device === device }.map { zone ->
            JSONObject().put("id", zone.id).put("kind", "safe").put("label", zone.body.optString("label"))
                .put("lat", zone.body.optDouble("lat")).put("lng", zone.body.optDouble("lng"))
                .put("radius_meters", zone.body.optInt("radius_meters", 100))
        }
        return escort.toJson().put("event_id", escort.event.id)
            .put("escort", JSONObject().put("route_polyline", polyline6(route))
                .put("route", JSONObject().put("route_profile", escort.transportMode.lowercase())))
            .put("zones", JSONArray(zones)).put("zones_truncated", false)
    }

    private fun saveZone(call: Call, device: Device): Zone {
        val body = call.body
        val stored = JSONObject().put("zone_type", body.optString("zone_type", "OTHER")).put("label", body.getString("label"))
            .put("address", body.opt("address")).put("radius_meters", body.optInt("radius_meters", 100))
            .put("lat", body.optDouble("latitude", body.optDouble("lat"))).put("lng", body.optDouble("longitude", body.optDouble("lng")))
        val existing = body.optString("safe_zone_id").takeIf { it.isNotEmpty() }?.let { server.zones[it] }
        if (existing != null) {
            if (existing.device !== device) throw HttpFailure(404, "Zone inconnue")
            existing.body = stored
            return existing
        }
        return Zone(server.newId("zone"), device, stored).also { server.zones[it.id] = it }
    }

    /** A zone as served: a phone's own unless its body says otherwise (source, system_managed, can_delete). */
    private fun zoneJson(zone: Zone) = JSONObject().put("source", "USER").put("system_managed", false).put("can_delete", true)
        .also { json -> zone.body.keys().forEach { json.put(it, zone.body.get(it)) } }.put("", zone.id)

    private fun searchAddresses(call: Call): JSONObject {
        fun words(text: String) = Normalizer.normalize(text.lowercase(), Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "").split(Regex("[^a-z0-9]+")).filter { it.isNotEmpty() }
        val wanted = words(call.query("q").orEmpty())
        val near = call.query("lat")?.toDouble()?.let { lat -> call.query("lng")?.toDouble()?.let { lat to it } }
        val results = addresses.mapNotNull { (label, lat, lng) ->
            val have = words(label)
            val matched = wanted.count { word -> have.any { it.startsWith(word) } }
            if (wanted.isEmpty() || matched == 0) null else Triple(label to (lat to lng), matched.toDouble() / wanted.size,
                near?.let { meters(it.first, it.second, lat, lng) } ?: 0.0)
        }.sortedWith(compareByDescending<Triple<Pair<String, Pair<Double, Double>>, Double, Double>> { it.second }.thenBy { it.third })
            .take(5)
            .map { (place, confidence, _) ->
                JSONObject().put("display_name", place.first).put("lat", place.second.first).put("lng", place.second.second)
                    .put("provider", "local").put("confidence", confidence)
            }
        return JSONObject().put("results", JSONArray(results))
    }

    /** Operator console calls, for a stand-in run as a process (in-process runs call BackendStandIn directly). */
    private fun operator(call: Call, path: List<String>): JSONObject {
        val body = call.body
        val id = path.getOrNull(1).orEmpty()
        when ("${call.method} ${path.firstOrNull()} ${path.getOrNull(2).orEmpty()}".trim()) {
            "POST activation-codes" -> server.addActivationCode(body.getString("code"))
            "GET mailbox" -> return JSONObject().put("code", server.lastMailedCode(call.query("email").orEmpty().lowercase()))
            "POST events status" -> server.setEventStatus(id, body.getString("status"))
            "POST events chat-open" -> server.openChat(id)
            "POST events chat" -> server.sendChatMessage(id, body.getString("text"))
            "POST events can-speak" -> return JSONObject().put("request_id", server.askCanSpeak(id, body.optString("question", "Pouvez-vous parler ?")))
            "POST events viewer" -> server.joinAsViewer(id)
            "POST events answer" -> return JSONObject().put("sdp", server.liveViewer(id).sendAnswer())
            "POST events switch-camera" -> server.liveViewer(id).switchCamera()
            "GET events signals" -> return JSONObject().put("signals", JSONArray(server.signalsFrom(id)))
            "POST devices notifications" -> return JSONObject().put("id",
                server.sendNotification(id, body.getString("title"), body.getString("message"), body.optString("level", "INFO")))
            "POST escorts update" -> server.pushEscortUpdate(id, body.optBoolean("check_in"), body.optInt("risk_score", -1).takeIf { it >= 0 })
            else -> throw HttpFailure(404, "Introuvable")
        }
        return JSONObject().put("ok", true)
    }

    private fun meters(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = sin(dLat / 2) * sin(dLat / 2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2) * sin(dLng / 2)
        return 6_371_008.8 * 2 * atan2(sqrt(a), sqrt(1 - a))
    }

    /** Encoded polyline with six decimals (the format EscortNavigationData decodes). */
    private fun polyline6(points: List<Pair<Double, Double>>): String = buildString {
        var lastLat = 0L
        var lastLng = 0L
        for ((lat, lng) in points) {
            val latE6 = (lat * 1e6).roundToLong()
            val lngE6 = (lng * 1e6).roundToLong()
            for (delta in longArrayOf(latE6 - lastLat, lngE6 - lastLng)) {
                var value = if (delta < 0) (delta shl 1).inv() else delta shl 1
                while (value >= 0x20) { append(((0x20 or (value and 0x1f).toInt()) + 63).toChar()); value = value shr 5 }
                append((value + 63).toInt().toChar())
            }
            lastLat = latE6
            lastLng = lngE6
        }
    }
}
