// Stand-in for the monitoring centre's SIA DC-09 alarm receiver, which the app reaches over TCP when the centre
// cannot confirm an SOS (primary, then secondary receiver of the device config's mobile_sia). It listens on
// 127.0.0.1 only, on a port chosen at run time (or given), reads DC-09 frames (LF, CRC, length, payload, CR),
// checks CRC, length, layout and the UTC timestamp (20 s ahead to 40 s behind its clock), answers an "ACK" frame
// or a "NAK" frame, and keeps every frame it received.
// In-process: SiaReceiverStub().use { ... }. As a process: main (see the README's stand-ins section).
package fr.quatania.sos.stubs.sia

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/**
 * @param accounts the accounts this receiver serves; frames of another account get a NAK (null: any account).
 * @param onFrame told of each frame once answered.
 */
class SiaReceiverStub(
    port: Int = 0,
    private val accounts: Set<String>? = null,
    private val onFrame: (Received) -> Unit = {},
) : Closeable {
    /** One frame as read; the fields of the payload are null when the frame was refused as bad. */
    data class Received(
        val raw: String,
        val token: String?,
        val sequence: String?,
        val account: String?,
        val payload: String?,
        val answer: String,
    )

    private val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    val host: String = server.inetAddress.hostAddress
    val port: Int = server.localPort
    val received = CopyOnWriteArrayList<Received>()

    init {
        thread(isDaemon = true, name = "sia-receiver-$port") {
            while (!server.isClosed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true, name = "sia-connection-$port") { serve(socket) }
            }
        }
    }

    override fun close() = server.close()

    private fun serve(socket: Socket) = socket.use {
        it.soTimeout = 30_000
        val input = BufferedInputStream(it.getInputStream())
        val output = it.getOutputStream()
        while (true) {
            val raw = readFrame(input) ?: return
            val frame = answer(raw)
            received += frame
            onFrame(frame)
            output.write(frame.answerFrame.toByteArray(Charsets.US_ASCII))
            output.flush()
        }
    }

    private val Received.answerFrame: String
        get() = if (answer == "ACK") {
            val route = ROUTE.find(payload!!)!!
            frame("\"ACK\"$sequence${route.groupValues[1]}${route.groupValues[2]}#$account[]")
        } else {
            frame("\"NAK\"0000R0L0A0[]" + NAK_TIMESTAMP.format(Instant.now()))
        }

    /** Reads up to the CR that ends a frame; null at the end of the stream. */
    private fun readFrame(input: BufferedInputStream): String? {
        val bytes = ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            if (b < 0) return if (bytes.size() > 0) bytes.toString(Charsets.US_ASCII.name()) else null
            bytes.write(b)
            if (b == '\r'.code || bytes.size() >= MAX_FRAME_BYTES) return bytes.toString(Charsets.US_ASCII.name())
        }
    }

    private fun answer(raw: String): Received {
        val refused = Received(raw, null, null, null, null, "NAK")
        if (raw.length < 10 || raw[0] != '\n' || !raw.endsWith('\r')) return refused
        val crc = raw.substring(1, 5).toIntOrNull(16) ?: return refused
        val length = raw.substring(5, 9).toIntOrNull(16) ?: return refused
        val payload = raw.substring(9, raw.length - 1)
        val bytes = payload.toByteArray(Charsets.US_ASCII)
        if (bytes.size != length || crc16(bytes) != crc) return refused
        val match = PAYLOAD.find(payload) ?: return refused
        val (token, sequence, account) = match.destructured
        val known = accounts == null || account in accounts
        // A timestamped frame outside the window around the receiver's own clock is refused as stale.
        val sent = STAMP.find(payload)?.let { ZonedDateTime.parse(it.value, NAK_TIMESTAMP).toInstant() }
        val fresh = sent == null || Duration.between(Instant.now(), sent).seconds in -40..20
        return Received(raw, token, sequence, account, payload, if (known && fresh) "ACK" else "NAK")
    }

    companion object {
        private const val MAX_FRAME_BYTES = 4096
        private val PAYLOAD = Regex("^\"([A-Z0-9*-]+)\"(\\d{4})(?:R[0-9A-F]{1,6})?L[0-9A-F]{1,6}#([0-9A-F]{3,16})\\[")
        private val ROUTE = Regex("^\"[^\"]+\"\\d{4}(R[0-9A-F]{1,6})?(L[0-9A-F]{1,6})#")
        private val STAMP = Regex("_\\d{2}:\\d{2}:\\d{2},\\d{2}-\\d{2}-\\d{4}$")
        private val NAK_TIMESTAMP = DateTimeFormatter.ofPattern("'_'HH:mm:ss,MM-dd-yyyy", Locale.US).withZone(ZoneOffset.UTC)

        /** LF, CRC-16/ARC of the payload and its length (4 hex digits each), payload, CR. */
        fun frame(payload: String): String {
            val bytes = payload.toByteArray(Charsets.US_ASCII)
            return "\n%04X%04X%s\r".format(Locale.US, crc16(bytes), bytes.size, payload)
        }

        /** CRC-16/ARC: polynomial 0x8005 reflected (0xA001), initial value 0, no final xor. */
        fun crc16(bytes: ByteArray): Int {
            var crc = 0
            for (byte in bytes) {
                crc = crc xor (byte.toInt() and 0xff)
                repeat(8) { crc = if (crc and 1 == 1) (crc ushr 1) xor 0xA001 else crc ushr 1 }
            }
            return crc
        }
    }
}

/** Runs the receiver as a process: `main [port]` (port 0 or none: chosen at run time, printed on start). */
fun main(args: Array<String>) {
    val receiver = SiaReceiverStub(port = args.firstOrNull()?.toInt() ?: 0, onFrame = { println("${it.answer} ${it.raw.trim()}") })
    println("SIA DC-09 receiver listening on ${receiver.host}:${receiver.port}")
    Thread.currentThread().join()
}
