/*
 * Builds SIA DC-09 "ADM-CID" alarm frames and sends them over TCP to a primary and an optional
 * secondary receiver, reporting every attempt. Each of the five public send functions passes one
 * rule from the config to send. send builds the frame once, then tries each endpoint in order
 * until a receiver answers ACK. buildFrame assembles the payload, and frameFromPayload wraps it
 * with a CRC-16/ARC and a length header. The build functions return the same frame text without
 * any network access.
 */
package fr.quatania.sos.sia

import java.net.InetSocketAddress
import java.net.Socket
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object MobileSiaSender {
    /**
     * The name labels attempt details and results; host and port are used only to open the socket.
     */
    data class SiaEndpoint(val name: String, val host: String, val port: Int)
    /**
     * hasOsmUrl is true only when a non-blank V block was appended to the frame.
     */
    data class SiaFrame(val frame: String, val hasOsmUrl: Boolean)

    /**
     * The timestamp is rendered in UTC, as the protocol asks, whatever the device zone is.
     */
    private val TIMESTAMP_FORMATTER = DateTimeFormatter.ofPattern("'_'HH:mm:ss,MM-dd-yyyy").withZone(ZoneOffset.UTC)
    /**
     * Matches uppercase digits only, so both hex helpers uppercase their input before matching.
     */
    private val HEX_RE = Regex("^[0-9A-F]+$")

    suspend fun sendSosFallback(config: MobileSiaConfig, sequenceNumber: Int, latitude: Double?, longitude: Double?): MobileSiaSendResult =
        send(config, sequenceNumber, config.sos, latitude, longitude)

    /**
     * A test frame never carries coordinates, so it has neither a G nor a V block.
     */
    suspend fun sendTest(config: MobileSiaConfig, sequence: Int): MobileSiaSendResult =
        send(config, sequence, config.test, null, null)

    suspend fun sendEscortHeartbeat(config: MobileSiaConfig, sequence: Int, latitude: Double?, longitude: Double?): MobileSiaSendResult =
        send(config, sequence, config.escortHeartbeat, latitude, longitude)

    suspend fun sendEscortTimeout(config: MobileSiaConfig, sequence: Int, latitude: Double?, longitude: Double?): MobileSiaSendResult =
        send(config, sequence, config.escortTimeout, latitude, longitude)

    suspend fun sendEscortCancel(config: MobileSiaConfig, sequence: Int, latitude: Double?, longitude: Double?): MobileSiaSendResult =
        send(config, sequence, config.escortCancel, latitude, longitude)

    fun buildTestFrame(config: MobileSiaConfig, sequence: Int): String =
        buildFrame(config, sequence, config.test, null, null).frame

    fun buildFrameForTest(config: MobileSiaConfig, sequence: Int, rule: MobileSiaRule, latitude: Double?, longitude: Double?): String =
        buildFrame(config, sequence, rule, latitude, longitude).frame

    private suspend fun send(
        config: MobileSiaConfig,
        sequence: Int,
        rule: MobileSiaRule,
        latitude: Double?,
        longitude: Double?
    ): MobileSiaSendResult = withContext(Dispatchers.IO) {
        // This check throws to the caller before any frame is built or connection opened; it does
        // not produce a FAILED result.
        require(config.enabled) { config.disabledReason ?: "Sender SIA mobile secours inactif" }
        val frame = buildFrame(config, sequence, rule, latitude, longitude)
        // The primary is always tried before the secondary, and an endpoint with a blank host or a
        // non-positive port is skipped.
        val endpoints = buildList {
            if (config.primaryHost.isNotBlank() && config.primaryPort > 0) add(SiaEndpoint("primary", config.primaryHost, config.primaryPort))
            if (config.secondaryHost.isNotBlank() && config.secondaryPort > 0) add(SiaEndpoint("secondary", config.secondaryHost, config.secondaryPort))
        }
        require(endpoints.isNotEmpty()) { "Aucun recepteur SIA configure" }

        // The one clamped value covers both connect and read, so a configured 200 becomes 500 ms
        // and 120000 becomes 60000 ms.
        val timeoutMs = config.ackTimeoutMs.coerceIn(500, 60_000)
        val attemptDetails = mutableListOf<MobileSiaAttemptDetail>()
        var attempts = 0
        var lastError: String? = null
        for (endpoint in endpoints) {
            // With maxAttempts 0 there is still one try per endpoint. attempts counts across
            // endpoints, so 3 per endpoint can reach 6.
            for (attempt in 1..config.maxAttempts.coerceIn(1, 10)) {
                attempts++
                try {
                    val raw = sendFrame(endpoint, frame.frame, timeoutMs)
                    val status = parseResponse(raw)
                    attemptDetails += MobileSiaAttemptDetail(endpoint.name, attempt, status)
                    // A non-ACK status is kept as lastError, so a FAILED result can report "NAK"
                    // or "UNKNOWN". An UNKNOWN answer retries the same endpoint.
                    lastError = status
                    if (status == "ACK") {
                        return@withContext MobileSiaSendResult(
                            status = "ACK",
                            attempts = attempts,
                            ackPayload = raw,
                            error = null,
                            endpoint = endpoint.name,
                            receiverIp = endpoint.host,
                            receiverPort = endpoint.port,
                            account = config.account,
                            frame = frame.frame,
                            hasOsmUrl = frame.hasOsmUrl,
                            details = attemptDetails
                        )
                    }
                    // A negative or unknown-format answer moves on to the next receiver
                    if (status == "NAK" || status == "DUH") break
                } catch (cause: Exception) {
                    // Connect failures and read timeouts are recorded here and retried on the same
                    // endpoint.
                    lastError = cause.message ?: cause::class.java.simpleName
                    attemptDetails += MobileSiaAttemptDetail(endpoint.name, attempt, error = lastError)
                }
            }
        }
        // endpoint comes from the last recorded attempt, but receiverIp and receiverPort come from
        // the last configured endpoint.
        MobileSiaSendResult(
            status = "FAILED",
            attempts = attempts,
            ackPayload = null,
            error = lastError,
            endpoint = attemptDetails.lastOrNull()?.endpoint,
            receiverIp = endpoints.lastOrNull()?.host,
            receiverPort = endpoints.lastOrNull()?.port,
            account = config.account,
            frame = frame.frame,
            hasOsmUrl = frame.hasOsmUrl,
            details = attemptDetails
        )
    }

    private fun sendFrame(endpoint: SiaEndpoint, frame: String, timeoutMs: Int): String {
        // Each attempt opens a new socket, and use closes it on every path.
        Socket().use { socket ->
            socket.connect(InetSocketAddress(endpoint.host, endpoint.port), timeoutMs)
            socket.soTimeout = timeoutMs
            socket.getOutputStream().write(frame.toByteArray(Charsets.US_ASCII))
            socket.getOutputStream().flush()
            val buffer = ByteArray(4096)
            // A single read is parsed, so only the first chunk of a reply counts; end of stream
            // gives "" and then UNKNOWN.
            val read = socket.getInputStream().read(buffer)
            if (read <= 0) return ""
            return String(buffer, 0, read, Charsets.US_ASCII)
        }
    }

    private fun buildFrame(config: MobileSiaConfig, sequence: Int, rule: MobileSiaRule, latitude: Double?, longitude: Double?): SiaFrame {
        val account = requireHex(config.account, "Compte SIA client manquant")
        val receiver = normalizeHex(config.receiver, "").ifBlank { null }
        val prefix = normalizeHex(config.prefix.ifBlank { "0" }, "0").ifBlank { "0" }
        // Receiver "12" with a blank prefix gives "R12L0"; with no receiver the route is just
        // "L0".
        val route = (receiver?.let { "R$it" } ?: "") + "L$prefix"
        val qualifier = rule.qualifier.take(1).ifBlank { "1" }
        // Qualifier "1" with code "120" gives "1120 00 000". A blank qualifier becomes "1", and
        // the code is not checked.
        val contactId = "$qualifier${rule.code} 00 000"
        val url = if (rule.includeV) osmUrl(latitude, longitude) else null
        val extended = buildString {
            // The G block needs both coordinates but not includeV. Locale.US keeps a dot as the
            // decimal separator.
            if (latitude != null && longitude != null) append("[G%.6f,%.6f]".format(Locale.US, latitude, longitude))
            // Brackets inside the URL are percent-encoded, so they cannot end the V block early.
            if (!url.isNullOrBlank()) append("[V").append(url.replace("[", "%5B").replace("]", "%5D")).append("]")
        }
        val timestamp = if (config.includeTimestamp) dc09Timestamp() else ""
        // Sequence 42 with account 1234 and route L0 starts the payload as
        // "ADM-CID"0042L0#1234[#1234|...].
        val payload = "\"ADM-CID\"${formatSequence(sequence)}$route#$account[#$account|$contactId]$extended$timestamp"
        return SiaFrame(frameFromPayload(payload), !url.isNullOrBlank())
    }

    // Frame layout: LF, CRC (4 hex), payload length (4 hex), payload, CR
    private fun frameFromPayload(payload: String): String {
        val bytes = payload.toByteArray(Charsets.US_ASCII)
        // The length and the CRC both cover only the payload bytes, not the LF, the header or the
        // trailing CR.
        return "\n" + hex4(crc16Arc(bytes)) + hex4(bytes.size) + payload + "\r"
    }

    /**
     * Reflected CRC-16/ARC with polynomial 0xA001, initial value 0 and no final XOR; the ASCII
     * text "123456789" gives 0xBB3D.
     */
    private fun crc16Arc(bytes: ByteArray): Int {
        var crc = 0
        bytes.forEach { byte ->
            crc = crc xor (byte.toInt() and 0xff)
            repeat(8) {
                crc = if ((crc and 1) != 0) (crc ushr 1) xor 0xA001 else crc ushr 1
                crc = crc and 0xffff
            }
        }
        return crc and 0xffff
    }

    private fun parseResponse(raw: String): String {
        // An exact bare token is matched first. After that, quoted tokens are searched in the raw
        // text, and ACK wins over NAK.
        val trimmed = raw.trim().uppercase(Locale.US)
        if (trimmed in setOf("ACK", "NAK", "DUH")) return trimmed
        if (raw.contains("\"ACK\"")) return "ACK"
        if (raw.contains("\"NAK\"")) return "NAK"
        if (raw.contains("\"DUH\"")) return "DUH"
        // A bare ASCII ACK control byte also counts as acknowledgement
        return if (raw.contains('\u0006')) "ACK" else "UNKNOWN"
    }

    /**
     * A blank value returns the fallback without validating it. Any other value must be hex or an
     * exception is thrown.
     */
    private fun normalizeHex(value: String, fallback: String): String {
        val normalized = value.trim().uppercase(Locale.US)
        if (normalized.isBlank()) return fallback
        require(HEX_RE.matches(normalized)) { "Champ SIA hexadecimal invalide" }
        return normalized
    }

    private fun requireHex(value: String, errorMessage: String): String {
        val normalized = value.trim().uppercase(Locale.US)
        require(normalized.isNotBlank()) { errorMessage }
        require(HEX_RE.matches(normalized)) { "Champ SIA hexadecimal invalide" }
        return normalized
    }

    /**
     * 0 becomes "0001", 42 becomes "0042", and 12345 is capped at "9999".
     */
    private fun formatSequence(value: Int): String =
        value.coerceIn(1, 9999).toString().padStart(4, '0')

    /**
     * The mask keeps 16 bits, so a payload longer than 65535 bytes gets a wrapped length.
     */
    private fun hex4(value: Int): String =
        "%04X".format(Locale.US, value and 0xffff)

    /**
     * This produces "_HH:mm:ss,MM-dd-yyyy" from the current instant in UTC.
     */
    private fun dc09Timestamp(): String =
        TIMESTAMP_FORMATTER.format(Instant.now())

    /**
     * Seven decimals and zoom level 18 are used; the link is built only when both coordinates
     * exist.
     */
    private fun osmUrl(latitude: Double?, longitude: Double?): String? {
        if (latitude == null || longitude == null) return null
        val lat = "%.7f".format(Locale.US, latitude)
        val lon = "%.7f".format(Locale.US, longitude)
        return "https://www.openstreetmap.org/?mlat=$lat&mlon=$lon#map=18/$lat/$lon"
    }
}

/**
 * isNull is true for a missing key or a JSON null. A present but blank string also returns null.
 */
internal fun JSONObject.optNullableString(name: String): String? = if (isNull(name)) null else optString(name).takeIf { it.isNotBlank() }
