/*
 * Wraps the mobile center's HTTP/JSON API in suspend functions. Each one builds a JSON payload or
 * URL, sends it through one of the shared request helpers (call, get, delete, accountCall) and
 * maps the JSON reply into a result type. All requests go through one OkHttpClient: its
 * interceptor feeds CenterClock from the server Date header of fresh same-origin successes, and
 * its listener factory attaches EscortHttpTrace only to requests carrying the X-Escort-Trace
 * header that call adds for escort start and completion. Every network method moves to
 * Dispatchers.IO before the blocking execute(). Non-2xx replies throw, except the 404 that
 * fetchProfilePhoto turns into null.
 */
package fr.quatania.sos.network

import android.os.Build
import android.os.SystemClock
import fr.quatania.sos.navigation.EscortNavigationData
import fr.quatania.sos.sia.MobileSiaConfig
import fr.quatania.sos.sia.MobileSiaSendResult
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.EventListener
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * baseUrl is joined directly with paths that begin with "/", and it is also the key under which
 * CenterClock observations are recorded.
 */
class SosApi(internal val baseUrl: String) {
    /**
     * Content type for every JSON request body built in this class.
     */
    internal val json = "application/json; charset=utf-8".toMediaType()
    /**
     * One client for all calls, so connection pooling, the custom SosDns resolver and the 10 s
     * connect and 15 s read timeouts apply everywhere; per-call overrides happen only in call via
     * timeoutMillis.
     */
    internal val client = OkHttpClient.Builder()
        .eventListenerFactory { call ->
            call.request().header("X-Escort-Trace")?.let(::EscortHttpTrace) ?: EventListener.NONE
        }
        .dns(SosDns())
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        // CenterClock : on estime l'heure du centre a partir de l'en-tete Date
        // des reponses plutot que de l'horloge du telephone.
        .addInterceptor { chain ->
            val request = chain.request()
            // Monotonic timestamps taken on both sides of proceed bracket the round trip during
            // which the server stamped its Date header; elapsedRealtime does not move when the
            // user changes the wall clock.
            val start = SystemClock.elapsedRealtime()
            val response = chain.proceed(request)
            val end = SystemClock.elapsedRealtime()
            // Seules les reponses reussies, de meme origine que la requete et
            // non servies par un cache (Age nul) alimentent l'horloge.
            val actual = response.request.url
            val sameOrigin = actual.scheme == request.url.scheme &&
                actual.host == request.url.host &&
                actual.port == request.url.port
            if (response.isSuccessful && sameOrigin) {
                // A missing or non-numeric Age counts as 0. A reply with Age: 30 carries a Date
                // about 30 s old and would skew the estimate, so it is skipped.
                val age = response.header("Age")?.toLongOrNull() ?: 0L
                if (age == 0L) {
                    // getDate yields null when Date is absent or unparsable, in which case nothing
                    // is observed.
                    response.headers.getDate("Date")?.let { date ->
                        CenterClock.observe(baseUrl, date.time, start, end)
                    }
                }
            }
            // The response is passed on untouched; the interceptor only reads headers.
            response
        }
        .build()

    /**
     * Sent without a bearer token, since the device has none yet. device_id and device_token are
     * required and throw JSONException if absent; the remaining fields fall back to defaults.
     */
    suspend fun activate(activationCode: String, phoneName: String): ActivationResult = withContext(Dispatchers.IO) {
        val payload = JSONObject()
            .put("activation_code", activationCode)
            .put("phone_name", phoneName)
            .put("platform", "android")

        // call throws on any non-2xx status, so ActivationResult is only built from a successful
        // reply.
        val response = call("/api/mobile/activate", payload.toString().toRequestBody(json))
        ActivationResult(
            deviceId = response.getString("device_id"),
            token = response.getString("device_token"),
            serverName = response.optString("server_name", "SOS Tracker"),
            activationLabel = response.optString("activation_label", "Téléphone"),
            wsPath = response.optString("ws_path", ""),
        )
    }

    /**
     * optBoolean defaults to false, so a flag the server omits reads as that account feature being
     * unavailable.
     */
    suspend fun accountCapabilities(): AccountCapabilities = withContext(Dispatchers.IO) {
        val response = get("/api/mobile/account/capabilities")
        AccountCapabilities(
            login = response.optBoolean("login"),
            registration = response.optBoolean("registration"),
            reset = response.optBoolean("reset"),
        )
    }

    /**
     * The returned challenge is the value confirmAccountCode must send back together with the code
     * the user received.
     */
    suspend fun requestAccountCode(email: String, purpose: String, token: String?): String {
        val payload = JSONObject().put("email", email).put("purpose", purpose)
        return accountCall("code", payload, token).getString("challenge")
    }

    /**
     * The bearer token is optional and is sent only when the caller already holds one.
     */
    suspend fun confirmAccountCode(
        challenge: String,
        code: String,
        password: String,
        name: String,
        token: String?,
    ): AccountSession? {
        val payload = accountCredentials(password)
            .put("challenge", challenge)
            .put("code", code)
            .put("display_name", name)
        val response = accountCall("confirm", payload, token)
        // A reply with reset=true yields no session (null). Any other reply must carry the three
        // session keys or toAccountSession throws.
        return if (response.optBoolean("reset")) null else response.toAccountSession()
    }

    suspend fun loginAccount(email: String, password: String): AccountSession {
        // No bearer token here; the session comes entirely from the email and password.
        val payload = accountCredentials(password).put("email", email)
        return accountCall("login", payload).toAccountSession()
    }

    /**
     * The event object is posted verbatim as the body and the logout key acts as the bearer; the
     * reply is discarded, but a failed status still throws.
     */
    suspend fun logoutAccount(key: String, event: JSONObject) {
        accountCall("logout", event, key)
    }

    /**
     * The phone name comes from Build.MODEL, unlike activate, where the caller supplies it.
     */
    private fun accountCredentials(password: String) = JSONObject()
        .put("password", password)
        .put("phone_name", Build.MODEL)
        .put("platform", "android")

    /**
     * All three keys are read with getString, so a reply missing any of them throws JSONException.
     */
    private fun JSONObject.toAccountSession() = AccountSession(
        deviceId = getString("device_id"),
        token = getString("token"),
        logoutKey = getString("logout_key"),
    )

    /**
     * Differs from call in two ways: it refuses non-HTTPS base URLs, and on failure it surfaces
     * the server's detail message instead of the raw body.
     */
    private suspend fun accountCall(
        endpoint: String,
        payload: JSONObject,
        bearerToken: String? = null,
    ) = withContext(Dispatchers.IO) {
        require(baseUrl.startsWith("https://")) { "Connexion HTTPS requise" }
        val request = Request.Builder()
            .url("${baseUrl.trimEnd(*charArrayOf())}/api/mobile/account/$endpoint")
            .post(payload.toString().toRequestBody(json))
            .also { builder -> bearerToken?.let { builder.header("Authorization", "Bearer $it") } }
            .build()
        // The body is parsed before the status check so the error detail can be read. A non-JSON
        // body, including an empty one, makes the JSONObject constructor throw JSONException
        // before check runs.
        client.newCall(request).execute().use { response ->
            val responseJson = JSONObject(response.body?.string().orEmpty())
            check(response.isSuccessful) {
                // Only a string detail is shown. An object or array detail, or none at all, falls
                // back to the generic text with the code, e.g. "… (HTTP 422)".
                responseJson.opt("detail").let { detail ->
                    detail as? String ?: "Demande de compte refusée (HTTP ${response.code})"
                }
            }
            responseJson
        }
    }

    /**
     * Null arguments are handed to JSONObject.put, which removes the key, so a missing GPS fix
     * sends no latitude or longitude at all rather than JSON null.
     */
    suspend fun triggerSos(
        token: String,
        deviceId: String,
        latitude: Double?,
        longitude: Double?,
        accuracy: Float?,
        gpsReliability: String?,
        battery: Int?,
        source: String? = null,
    ): SosResult = withContext(Dispatchers.IO) {
        val payload = JSONObject()
            .put("device_id", deviceId)
            .put("latitude", latitude)
            .put("longitude", longitude)
            .put("gps_accuracy_m", accuracy?.toDouble())
            .put("gps_reliability", gpsReliability)
            .put("battery_percent", battery)
        // A null, empty or whitespace-only source is omitted rather than sent.
        if (!source.isNullOrBlank()) payload.put("source", source)

        val response = call("/api/mobile/sos", payload.toString().toRequestBody(json), token)
        // dashboard_url defaults to an empty string when the reply lacks it; event_id and status
        // are required.
        SosResult(
            eventId = response.getString("event_id"),
            status = response.getString("status"),
            dashboardUrl = response.optString("dashboard_url"),
        )
    }

    /**
     * Same payload shape as triggerSos minus reliability and source, posted to the help-request
     * endpoint and returned as the same SosResult type.
     */
    suspend fun requestHelp(
        token: String,
        deviceId: String,
        latitude: Double?,
        longitude: Double?,
        accuracy: Float?,
        battery: Int?,
    ): SosResult = withContext(Dispatchers.IO) {
        val payload = JSONObject()
            .put("device_id", deviceId)
            .put("latitude", latitude)
            .put("longitude", longitude)
            .put("gps_accuracy_m", accuracy?.toDouble())
            .put("battery_percent", battery)

        val response = call("/api/mobile/help-request", payload.toString().toRequestBody(json), token)
        SosResult(
            eventId = response.getString("event_id"),
            status = response.getString("status"),
            dashboardUrl = response.optString("dashboard_url"),
        )
    }

    /**
     * get throws MobileHttpError carrying the status code, so callers can tell, for example, a 404
     * from other failures.
     */
    suspend fun fetchHelpRequestStatus(token: String, eventId: String): HelpRequestStatus = withContext(Dispatchers.IO) {
        val response = get("/api/mobile/help/$eventId", token)
        HelpRequestStatus(
            eventId = response.getString("event_id"),
            status = response.getString("status"),
            liveEnabled = response.optBoolean("live_enabled", false),
        )
    }

    suspend fun cancelHelpRequest(token: String, eventId: String): JSONObject = withContext(Dispatchers.IO) {
        // An empty JSON object is sent because call always attaches a body to its POST.
        call("/api/mobile/help/$eventId/cancel", "{}".toRequestBody(json), token)
    }

    suspend fun dissociateDevice(token: String): JSONObject = withContext(Dispatchers.IO) {
        call("/api/mobile/device/dissociate", "{}".toRequestBody(json), token)
    }

    /**
     * Raw image bytes are sent with PUT. If mediaType does not parse, toMediaTypeOrNull gives null
     * and the body carries no content type.
     */
    suspend fun uploadProfilePhoto(token: String, content: ByteArray, mediaType: String = "image/jpeg") = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("${baseUrl.trimEnd(*charArrayOf())}/api/mobile/profile/photo")
            .header("Authorization", "Bearer $token")
            .put(content.toRequestBody(mediaType.toMediaTypeOrNull()))
            .build()
        client.newCall(request).execute().use { check(it.isSuccessful) { "Mise à jour de la photo impossible (${it.code})" } }
    }

    suspend fun fetchProfilePhoto(token: String): ByteArray? = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("${baseUrl.trimEnd(*charArrayOf())}/api/mobile/profile/photo")
            .header("Authorization", "Bearer $token")
            .get()
            .build()
        client.newCall(request).execute().use { response ->
            if (response.code == 404) null
            else {
                check(response.isSuccessful) { "Photo indisponible (${response.code})" }
                // bytes() reads the whole photo into memory before use closes the response.
                response.body?.bytes()
            }
        }
    }

    suspend fun deleteProfilePhoto(token: String) = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("${baseUrl.trimEnd(*charArrayOf())}/api/mobile/profile/photo")
            .header("Authorization", "Bearer $token")
            .delete()
            .build()
        client.newCall(request).execute().use { check(it.isSuccessful) { "Suppression impossible (${it.code})" } }
    }

    suspend fun sendTerminalTelemetry(token: String, telemetry: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        // The telemetry object is forwarded exactly as the caller built it.
        call("/api/mobile/device/telemetry", telemetry.toString().toRequestBody(json), token)
    }

    suspend fun fetchDeviceConfig(token: String): DeviceConfig = withContext(Dispatchers.IO) {
        val response = get("/api/mobile/device/config", token)
        // Missing fields keep the device working: the beacon stays enabled, the button mode is
        // "shelly" and the app mode is "full". mobile_sia may be absent, and fromJson then
        // receives null.
        DeviceConfig(
            beaconEnabled = response.optBoolean("beacon_enabled", true),
            externalButtonMode = response.optString("external_button_mode", "shelly"),
            mobileAppMode = response.optString("mobile_app_mode", "full"),
            mobileSia = MobileSiaConfig.fromJson(response.optJSONObject("mobile_sia")),
        )
    }

    suspend fun fetchNotifications(token: String): List<MobileNotification> = withContext(Dispatchers.IO) {
        val response = get("/api/mobile/notifications", token)
        // A missing notifications array yields an empty list; entries that are not objects are
        // skipped by mapNotNull.
        val items = response.optJSONArray("notifications") ?: JSONArray()
        (0 until items.length()).mapNotNull { index ->
            val item = items.optJSONObject(index) ?: return@mapNotNull null
            // nullableString turns JSON null, a missing key and a blank string into Kotlin null,
            // so readAt == null marks an unread notification regardless of which form the server
            // used.
            MobileNotification(
                id = item.getString(""),
                title = item.optString("title", "Notification"),
                message = item.optString("message"),
                level = item.optString("level", "INFO"),
                createdBy = item.nullableString("created_by"),
                createdAt = item.optString("created_at"),
                readAt = item.nullableString("read_at"),
            )
        }
    }

    suspend fun markNotificationRead(token: String, notificationId: String): JSONObject = withContext(Dispatchers.IO) {
        call("/api/mobile/notifications/$notificationId/read", "{}".toRequestBody(json), token)
    }

    suspend fun archiveNotification(token: String, notificationId: String): JSONObject = withContext(Dispatchers.IO) {
        call("/api/mobile/notifications/$notificationId/archive", "{}".toRequestBody(json), token)
    }

    suspend fun testCenterConnection(): Boolean = withContext(Dispatchers.IO) {
        // Unauthenticated check; a non-2xx status throws MobileHttpError from get instead of
        // returning false.
        val response = get("/health")
        response.optString("status") == ""
    }

    /**
     * Unlike the SOS calls, latitude and longitude are non-null here, and accuracy goes under
     * accuracy_m rather than gps_accuracy_m.
     */
    suspend fun sendGps(token: String, eventId: String, latitude: Double, longitude: Double, accuracy: Float?, speed: Float?, gpsReliability: String?, battery: Int?): GpsUpdateResult = withContext(Dispatchers.IO) {
        val payload = JSONObject()
            .put("event_id", eventId)
            .put("latitude", latitude)
            .put("longitude", longitude)
            .put("accuracy_m", accuracy?.toDouble())
            .put("speed_kmh", speed?.toDouble())
            .put("gps_reliability", gpsReliability)
            .put("battery_percent", battery)

        val response = call("/api/mobile/gps", payload.toString().toRequestBody(json), token)
        // Defaults to false when the reply omits live_enabled.
        GpsUpdateResult(liveEnabled = response.optBoolean("live_enabled", false))
    }

    /**
     * Its path is the one call recognises to attach an X-Escort-Trace id, so this request is
     * traced by EscortHttpTrace.
     */
    suspend fun startEscort(
        token: String,
        deviceId: String,
        destinationType: String,
        destinationLabel: String,
        destinationAddress: String?,
        destinationLat: Double,
        destinationLng: Double,
        startLat: Double,
        startLng: Double,
        accuracy: Float?,
        gpsReliability: String?,
        battery: Int?,
        networkType: String?,
        localHour: Int,
        estimatedDurationMinutes: Int? = null,
        safetyMarginMinutes: Int = 10,
        routeProfile: String? = null,
    ): EscortResult = withContext(Dispatchers.IO) {
        val payload = JSONObject()
            .put("device_id", deviceId)
            .put("destination_type", destinationType)
            .put("destination_label", destinationLabel)
            .put("destination_address", destinationAddress)
            .put("destination_lat", destinationLat)
            .put("destination_lng", destinationLng)
            .put("latitude", startLat)
            .put("longitude", startLng)
            .put("gps_accuracy_m", accuracy?.toDouble())
            .put("gps_reliability", gpsReliability)
            .put("battery_percent", battery)
            .put("network_type", networkType)
            .put("local_hour", localHour)
            .put("safety_margin_minutes", safetyMarginMinutes)
        // The duration estimate is sent only when known, whereas the safety margin is always sent
        // and defaults to 10 minutes.
        if (estimatedDurationMinutes != null) {
            payload.put("estimated_duration_minutes", estimatedDurationMinutes)
        }
        // routeProfile travels under the key transport_mode and is left out when null.
        if (routeProfile != null) payload.put("transport_mode", routeProfile)
        call("/api/mobile/escort/start", payload.toString().toRequestBody(json), token).toEscortResult()
    }

    suspend fun fetchEscortNavigation(token: String, eventId: String): EscortNavigationData = withContext(Dispatchers.IO) {
        val response = get("/api/mobile/escort/$eventId/navigation", token)
        EscortNavigationData.parse(response)
    }

    suspend fun fetchActiveEscort(token: String): EscortResult? = withContext(Dispatchers.IO) {
        val response = get("/api/mobile/escort/active", token)
        // isNull is true both for a JSON null and for a missing key, so either form means no
        // active escort.
        if (response.isNull("escort")) null else response.getJSONObject("escort").toEscortResult()
    }

    suspend fun fetchPendingSafetyConfirmation(token: String): PendingSafetyConfirmation? =
        withContext(Dispatchers.IO) {
            val response = get("/api/mobile/protection/pending-safety", token)
            // Same convention as fetchActiveEscort: a null or absent protection object means
            // nothing is awaiting confirmation.
            if (response.isNull("protection")) null else {
                val item = response.getJSONObject("protection")
                PendingSafetyConfirmation(
                    eventId = item.getString("event_id"),
                    eventType = item.getString("event_type"),
                )
            }
        }

    suspend fun sendEscortHeartbeat(
        token: String,
        escortSessionId: String,
        latitude: Double?,
        longitude: Double?,
        accuracy: Float?,
        speed: Float?,
        gpsReliability: String?,
        battery: Int?,
        networkType: String?,
        gpsValid: Boolean,
        localHour: Int,
        terminal: JSONObject? = null,
        // Borne dure optionnelle sur l'appel entier ; null = aucune borne.
        timeoutMillis: Long? = null,
    ): EscortHeartbeatResult = withContext(Dispatchers.IO) {
        // Unlike startEscort, latitude and longitude may be null here and are then omitted, while
        // gps_valid is always sent.
        val payload = JSONObject()
            .put("escort_session_id", escortSessionId)
            .put("latitude", latitude)
            .put("longitude", longitude)
            .put("accuracy_m", accuracy?.toDouble())
            .put("speed_kmh", speed?.toDouble())
            .put("gps_reliability", gpsReliability)
            .put("battery_percent", battery)
            .put("network_type", networkType)
            .put("gps_valid", gpsValid)
            .put("local_hour", localHour)
        // The terminal snapshot is nested as a JSON object, not a string.
        if (terminal != null) payload.put("terminal", terminal)
        // timeoutMillis goes to call, which bounds the whole call, DNS included, on top of the
        // client's connect and read timeouts.
        val response = call(
            "/api/mobile/escort/heartbeat",
            payload.toString().toRequestBody(json),
            token,
            timeoutMillis = timeoutMillis,
        )
        EscortHeartbeatResult(
            status = response.getString("status"),
            sessionStatus = response.getString("status"),
            remainingSeconds = response.optInt("remaining_seconds", 0),
            checkInRequired = response.optBoolean("check_in_required", false),
            checkInRequestedAt = response.nullableString("check_in_requested_at"),
            checkInRespondedAt = response.nullableString("check_in_responded_at"),
        )
    }

    suspend fun respondEscortCheckIn(
        token: String,
        escortSessionId: String,
        needsHelp: Boolean,
    ): EscortHeartbeatResult = withContext(Dispatchers.IO) {
        // The user's answer is sent under the key need_help; the reply is read exactly as a
        // heartbeat reply.
        val response = call(
            "/api/mobile/escort/$escortSessionId/check-in",
            JSONObject().put("need_help", needsHelp).toString().toRequestBody(json),
            token,
        )
        EscortHeartbeatResult(
            status = response.getString("status"),
            sessionStatus = response.getString("status"),
            remainingSeconds = response.optInt("remaining_seconds", 0),
            checkInRequired = response.optBoolean("check_in_required", false),
            checkInRequestedAt = response.nullableString("check_in_requested_at"),
            checkInRespondedAt = response.nullableString("check_in_responded_at"),
        )
    }

    suspend fun completeEscort(
        token: String,
        escortSessionId: String,
        duress: Boolean,
        comment: String?,
    ): EscortHeartbeatResult = withContext(Dispatchers.IO) {
        val payload = JSONObject()
            .put("duress", duress)
            .put("comment", comment)
        // The path ends with /complete, so call attaches a trace header. A null comment is dropped
        // from the payload by put.
        val response = call("/api/mobile/escort/$escortSessionId/complete", payload.toString().toRequestBody(json), token)
        EscortHeartbeatResult(
            status = response.getString("status"),
            sessionStatus = response.getString("status"),
        )
    }

    suspend fun searchAddresses(
        query: String,
        latitude: Double?,
        longitude: Double?,
    ): List<AddressSuggestion> = withContext(Dispatchers.IO) {
        // URLEncoder uses form encoding, so "12 rue X" becomes "12+rue+X". Coordinates are
        // appended with Double's default string form, e.g. 48.85 becomes "48.85".
        val path = buildString {
            append("/api/mobile/address/search?q=")
            append(URLEncoder.encode(query, StandardCharsets.UTF_8.name()))
            // Each coordinate is added independently, so one can be sent without the other.
            latitude?.let { append("&lat=").append(it) }
            longitude?.let { append("&lng=").append(it) }
        }
        val response = get(path)
        val results = response.optJSONArray("results") ?: JSONArray()
        (0 until results.length()).mapNotNull { index ->
            val item = results.optJSONObject(index) ?: return@mapNotNull null
            AddressSuggestion(
                label = item.getString("display_name"),
                lat = item.optDouble("lat").takeIf { !it.isNaN() },
                lng = item.optDouble("lng").takeIf { !it.isNaN() },
                provider = item.optString("provider", "local"),
                confidence = item.optDouble("confidence", 0.5).toFloat(),
            )
        }
    }

    suspend fun fetchSafeZones(token: String, latitude: Double? = null, longitude: Double? = null): List<SafeZone> = withContext(Dispatchers.IO) {
        val query = buildString {
            // Both coordinates must be present. With only the latitude, no query string is built
            // and the request becomes plain /api/mobile/safe-zones.
            if (latitude != null && longitude != null) {
                append("?current_lat=").append(latitude)
                append("&current_lng=").append(longitude)
            }
        }
        val response = get("/api/mobile/safe-zones$query", token)
        val zones = response.optJSONArray("zones") ?: JSONArray()
        (0 until zones.length()).mapNotNull { index ->
            val item = zones.optJSONObject(index) ?: return@mapNotNull null
            parseSafeZone(item)
        }
    }

    suspend fun saveSafeZone(token: String, zoneType: String, label: String, address: String?, latitude: Double, longitude: Double, radiusMeters: Int, safeZoneId: String? = null): SafeZone = withContext(Dispatchers.IO) {
        val payload = JSONObject()
            .put("zone_type", zoneType)
            .put("label", label)
            .put("address", address)
            .put("latitude", latitude)
            .put("longitude", longitude)
            .put("radius_meters", radiusMeters)
        // safe_zone_id is included only when the caller passes one.
        if (safeZoneId != null) payload.put("safe_zone_id", safeZoneId)
        val response = call("/api/mobile/safe-zones", payload.toString().toRequestBody(json), token)
        // The reply must contain a zone object, otherwise getJSONObject throws.
        parseSafeZone(response.getJSONObject("zone"))
    }

    suspend fun deleteSafeZone(token: String, safeZoneId: String): JSONObject = withContext(Dispatchers.IO) {
        // Uses the delete helper, which fails with IllegalStateException like call.
        delete("/api/mobile/safe-zones/$safeZoneId", token)
    }

    /**
     * A null comment is removed by put, so the field is absent rather than null.
     */
    suspend fun sendStatusUpdate(token: String, eventId: String, status: String, comment: String? = null): JSONObject = withContext(Dispatchers.IO) {
        val payload = JSONObject()
            .put("event_id", eventId)
            .put("status", status)
            .put("comment", comment)
        call("/api/mobile/status", payload.toString().toRequestBody(json), token)
    }

    suspend fun updateEmergencyContacts(token: String, deviceId: String, contacts: String): JSONObject = withContext(Dispatchers.IO) {
        // Contacts are sent as one opaque string, not as a JSON array.
        val payload = JSONObject()
            .put("device_id", deviceId)
            .put("emergency_contacts", contacts)
        call("/api/mobile/emergency-contacts", payload.toString().toRequestBody(json), token)
    }

    suspend fun fetchWebRtcConfig(token: String, eventId: String): WebRtcConfig = withContext(Dispatchers.IO) {
        val response = get("/api/mobile/events/$eventId/webrtc-config", token)
        // ice_servers and each entry are required; a non-object entry makes getJSONObject throw.
        val iceArray = response.getJSONArray("ice_servers")
        val iceServers = mutableListOf<IceServerConfig>()
        for (i in 0 until iceArray.length()) {
            val item = iceArray.getJSONObject(i)
            // urls may be a single value or an array; parseUrls normalises both to a list.
            val urls = item.get("urls")
            iceServers.add(
                IceServerConfig(
                    urls = parseUrls(urls),
                    username = item.nullableString("username"),
                    credential = item.nullableString("credential"),
                )
            )
        }
        WebRtcConfig(
            eventId = response.getString("event_id"),
            websocketUrl = mobileWebSocketUrl(eventId, token),
            iceServers = iceServers,
        )
    }

    suspend fun fetchEventStatus(token: String, eventId: String): MobileEventStatus = withContext(Dispatchers.IO) {
        val response = get("/api/mobile/events/$eventId/status", token)
        MobileEventStatus(
            eventId = response.getString("event_id"),
            status = response.optString("status", "UNKNOWN"),
            mobileStatus = response.nullableString("mobile_status"),
            liveEnabled = response.optBoolean("live_enabled", false),
        )
    }

    suspend fun logMobileSiaAttempt(
        token: String,
        eventId: String,
        kind: String,
        reason: String,
        result: MobileSiaSendResult,
    ): JSONObject = withContext(Dispatchers.IO) {
        // Blank endpoint or error strings become null and are then dropped by put, so the server
        // sees the field as absent.
        val payload = JSONObject()
            .put("event", kind)
            .put("outcome", reason)
            .put("target", result.endpoint?.ifBlank { null })
            .put("ok", result.acknowledged)
            .put("message", result.error?.ifBlank { null })
        call("/api/mobile/events/$eventId/sia-log", payload.toString().toRequestBody(json), token)
    }

    fun mobileWebSocketUrl(eventId: String, token: String): String {
        // OkHttp opens a WebSocket from the http(s) address itself, so the scheme stays.
        val wsBase = baseUrl.trimEnd(*charArrayOf())
        // The token is percent-encoded for the query, e.g. "a+b/c" becomes "a%2Bb%2Fc"; eventId is
        // inserted as given.
        val encodedToken = URLEncoder.encode(token, StandardCharsets.UTF_8.name())
        return "$wsBase/ws/mobile/events/$eventId?token=$encodedToken"
    }

    /**
     * Generic JSON request. A body is always attached, so method must be one that OkHttp allows
     * with a body, such as POST or PUT, since it rejects one for GET or HEAD.
     */
    internal fun call(
        path: String,
        body: RequestBody,
        bearerToken: String? = null,
        method: String = "POST",
        timeoutMillis: Long? = null,
    ): JSONObject {
        val request = Request.Builder()
            .url("${baseUrl.trimEnd(*charArrayOf())}$path")
            .method(method, body)
            .apply { if (bearerToken != null) header("Authorization", "Bearer $bearerToken") }
            .apply {
                // Identifiant aleatoire qui active EscortHttpTrace pour le
                // demarrage et la fin d'une escorte ; aucun secret n'y figure.
                if (path == "/api/mobile/escort/start" ||
                    path.startsWith("/api/mobile/escort/") && path.endsWith("/complete")
                ) header("X-Escort-Trace", UUID.randomUUID().toString())
            }
            .build()
        // call.timeout() defaults to no limit. Setting it covers the entire call, from resolution
        // through reading the body, for this request only.
        return client.newCall(request).also { call ->
            // Borne dure pour cet appel seulement : `.timeout()` couvre l'appel
            // entier, resolution DNS comprise.
            if (timeoutMillis != null) call.timeout().timeout(timeoutMillis, TimeUnit.MILLISECONDS)
        }.execute().use { response ->
            val text = response.body?.string().orEmpty()
            // error() throws IllegalStateException with the raw body in the message, unlike get,
            // which throws the typed MobileHttpError.
            if (!response.isSuccessful) error("HTTP ${response.code}: $text")
            JSONObject(text)
        }
    }

    /**
     * Read helper: the only one that reports failures as MobileHttpError, exposing the status code
     * to callers.
     */
    internal fun get(path: String, bearerToken: String? = null): JSONObject {
        val request = Request.Builder()
            .url("${baseUrl.trimEnd(*charArrayOf())}$path")
            .get()
            .apply { if (bearerToken != null) header("Authorization", "Bearer $bearerToken") }
            .build()
        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw MobileHttpError(response.code, "HTTP ${response.code}: $text")
            // Returning from inside use still closes the response.
            return JSONObject(text)
        }
    }

    /**
     * Mirrors call's error handling for DELETE requests, which carry no body.
     */
    internal fun delete(path: String, bearerToken: String? = null): JSONObject {
        val request = Request.Builder()
            .url("${baseUrl.trimEnd(*charArrayOf())}$path")
            .delete()
            .apply { if (bearerToken != null) header("Authorization", "Bearer $bearerToken") }
            .build()
        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) error("HTTP ${response.code}: $text")
            return JSONObject(text)
        }
    }

    /**
     * A bare "stun:host:3478" becomes a one-element list; an array is copied in order and each
     * element must be a string.
     */
    private fun parseUrls(value: Any): List<String> = when (value) {
        is JSONArray -> (0 until value.length()).map { index -> value.getString(index) }
        else -> listOf(value.toString())
    }

    /**
     * Covers three cases: {"a":null} gives null, {"a":""} gives null, and a missing "a" also gives
     * null because isNull is true for absent keys.
     */
    private fun JSONObject.nullableString(key: String): String? =
        if (isNull(key)) null else optString(key).ifBlank { null }

    /**
     * escort_session_id, event_id, status, destination_label and both deadline timestamps are
     * required and throw if missing. Destination coordinates fall back to NaN via optDouble, and
     * counters fall back to 0.
     */
    internal fun JSONObject.toEscortResult() = EscortResult(
        escortSessionId = getString("escort_session_id"),
        eventId = getString("event_id"),
        status = getString("status"),
        destinationType = optString("destination_type", "CUSTOM"),
        destinationLabel = getString("destination_label"),
        destinationAddress = nullableString("destination_address"),
        destinationLat = optDouble("destination_lat"),
        destinationLng = optDouble("destination_lng"),
        distanceMeters = optInt("distance_meters", 0),
        estimatedDurationMinutes = optInt("estimated_duration_minutes", 0),
        safetyMarginMinutes = optInt("safety_margin_minutes", 10),
        estimatedArrivalAt = getString("estimated_arrival_at"),
        safetyDeadlineAt = getString("safety_deadline_at"),
        startedAt = optString("started_at"),
        remainingSeconds = optInt("remaining_seconds", 0),
        transportMode = optString("transport_mode", "AUTO_UNKNOWN"),
        riskScore = optInt("risk_score", 0),
        riskLevel = optString("risk_level", "NORMAL"),
        checkInRequired = optBoolean("check_in_required", false),
        centerClosedPendingSafety = optBoolean("center_closed_pending_safety", false),
        checkInRequestedAt = nullableString("check_in_requested_at"),
        checkInRespondedAt = nullableString("check_in_responded_at"),
    )

    /**
     * When can_delete is absent it defaults to the inverse of system_managed. A zone with
     * system_managed=true and no can_delete gets canDelete=false; a user zone with neither field
     * gets true. The radius defaults to 100 m.
     */
    internal fun parseSafeZone(item: JSONObject) = SafeZone(
        id = item.getString(""),
        zoneType = item.optString("zone_type", "OTHER"),
        label = item.optString("label", "Safe Zone"),
        address = item.nullableString("address"),
        lat = item.optDouble("lat"),
        lng = item.optDouble("lng"),
        radiusMeters = item.optInt("radius_meters", 100),
        source = item.optString("source", "USER"),
        systemManaged = item.optBoolean("system_managed", false),
        canDelete = item.optBoolean("can_delete", !item.optBoolean("system_managed", false)),
    )
}
