// Stand-in for the Ajax cloud's mobile gateway, which the Ajax bridge (ajaxbridge/AjaxGrpcClient) calls with gRPC
// unary requests. It answers the four paths the bridge calls (password login, 2FA login, the user's spaces, panic
// button) over HTTP on 127.0.0.1 only, on a port chosen at run time (or given). Bodies are gRPC frames (flag byte,
// 4-byte big-endian length, protobuf payload) and the gRPC status goes in a header. It checks the SHA-256 hex of
// the password and the 2FA code of the users it holds, returns their spaces and keeps the panics it receives.
// The app reaches it when the system property fr.quatania.sos.ajax.gateway is set to [AjaxGatewayStub.url].
// In-process: AjaxGatewayStub().use { ... }. As a process: main (see the README's stand-ins section).
package fr.quatania.sos.stubs.ajax

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class AjaxGatewayStub(port: Int = 0) : Closeable {
    /** A user account; totpCode null means the account has no second factor. */
    data class User(
        val email: String,
        val password: String,
        val userHexId: String,
        val spaces: List<Space>,
        val totpCode: String? = null,
    )

    data class Space(val id: String, val name: String, val state: String = "")

    /** One panic as received; latitude/longitude are null when the request carried no location. */
    data class Panic(val userHexId: String, val spaceId: String, val latitude: Double?, val longitude: Double?)

    private val users = ConcurrentHashMap<String, User>()
    private val pendingTotp = ConcurrentHashMap<String, User>()
    private val sessions = ConcurrentHashMap<String, User>()
    private val random = SecureRandom()
    val panics = CopyOnWriteArrayList<Panic>()

    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        start(InetAddress.getByName("127.0.0.1"), port)
    }
    val port: Int = server.port
    /** The value to give the app's fr.quatania.sos.ajax.gateway property. */
    val url: String = "http://127.0.0.1:${server.port}"

    fun addUser(user: User) {
        users[user.email.lowercase()] = user
    }

    override fun close() = server.shutdown()

    private fun handle(request: RecordedRequest): MockResponse {
        if (request.method != "POST" || request.getHeader("Content-Type")?.startsWith("application/grpc") != true) {
            return MockResponse().setResponseCode(415)
        }
        val payload = unframe(request.body.readByteArray()) ?: return status(3, "bad frame")
        val fields = parse(payload)
        return when (request.path) {
            "$LOGIN_SERVICE.login_by_password.LoginByPasswordService/execute" -> loginByPassword(fields)
            "$LOGIN_SERVICE.login_by_totp.LoginByTotpService/execute" -> loginByTotp(fields)
            "$LOGIN_SERVICE.find_user_spaces_with_pagination.FindUserSpacesWithPaginationService/execute" ->
                session(request)?.let { user -> ok(field(1, spacesList(user.spaces))) }
                    ?: status(16, "session invalide")
            "/systems.ajax.api.mobile.v2.space.SpaceService/pressPanicButton" ->
                session(request)?.let { user -> pressPanic(user, fields) } ?: status(16, "session invalide")
            else -> status(12, "unknown method ${request.path}")
        }
    }

    private fun loginByPassword(fields: List<Pair<Int, Any>>): MockResponse {
        val user = users[text(fields, 1).lowercase()]
        // Failure reason 5: bad credentials.
        if (user == null || sha256Hex(user.password) != text(fields, 2)) return ok(field(2, field(5, ByteArray(0))))
        val code = user.totpCode ?: return loginSuccess(user)
        // Failure reason 2 carries the 2FA request id.
        val requestId = UUID.randomUUID().toString()
        pendingTotp[requestId] = user
        return ok(field(2, field(2, field(1, requestId.toByteArray()))))
    }

    private fun loginByTotp(fields: List<Pair<Int, Any>>): MockResponse {
        val requestId = text(fields, 4)
        val user = pendingTotp[requestId]
        // Failure reason 1: no such request for this login.
        if (user == null || !user.email.equals(text(fields, 1), ignoreCase = true)) return ok(field(2, field(1, ByteArray(0))))
        // Failure reason 4: wrong code; the request stays open for another try.
        if (user.totpCode != text(fields, 3)) return ok(field(2, field(4, ByteArray(0))))
        pendingTotp.remove(requestId)
        return loginSuccess(user)
    }

    private fun loginSuccess(user: User): MockResponse {
        val token = ByteArray(16).also(random::nextBytes)
        sessions[token.joinToString("") { "%02x".format(it) }] = user
        return ok(field(1, field(1, token) + field(2, field(1, user.userHexId.toByteArray()))))
    }

    private fun spacesList(spaces: List<Space>): ByteArray = spaces.fold(ByteArray(0)) { out, space ->
        out + field(1, field(1, space.id.toByteArray()) + field(2, field(1, space.name.toByteArray())) + field(999, space.state.toByteArray()))
    }

    private fun pressPanic(user: User, fields: List<Pair<Int, Any>>): MockResponse {
        val spaceId = (fields.bytes(1)?.let(::parse) ?: emptyList()).let { text(it, 1) }
        // Failure reason 3: the space is not one of the user's.
        if (user.spaces.none { it.id == spaceId }) return ok(field(2, field(3, ByteArray(0))))
        val location = fields.bytes(2)?.let(::parse) ?: emptyList()
        panics += Panic(user.userHexId, spaceId, location.double(1), location.double(2))
        return ok(field(1, ByteArray(0)))
    }

    /** The user of the request's client-session-token, if it is one this gateway issued. */
    private fun session(request: RecordedRequest): User? =
        request.getHeader("client-session-token")?.let(sessions::get)?.takeIf { it.userHexId == request.getHeader("a911-user-id") }

    private fun ok(payload: ByteArray): MockResponse = MockResponse()
        .setHeader("Content-Type", "application/grpc")
        .setHeader("grpc-status", "0")
        .setBody(Buffer().write(frame(payload)))

    private fun status(code: Int, message: String): MockResponse = MockResponse()
        .setHeader("Content-Type", "application/grpc")
        .setHeader("grpc-status", code.toString())
        .setHeader("grpc-message", message)

    private companion object {
        const val LOGIN_SERVICE = "/systems.ajax.api.ecosystem.v3.mobilegwsvc.service"

        fun sha256Hex(value: String): String =
            MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }

        fun frame(payload: ByteArray): ByteArray = byteArrayOf(0) + ByteBuffer.allocate(4).putInt(payload.size).array() + payload

        /** The payload of the single frame of a request body, or null when the body is not one whole frame. */
        fun unframe(body: ByteArray): ByteArray? {
            if (body.size < 5) return null
            val length = ByteBuffer.wrap(body, 1, 4).int
            return if (length == body.size - 5) body.copyOfRange(5, body.size) else null
        }

        /** A length-delimited field (wire type 2). */
        fun field(number: Int, value: ByteArray): ByteArray = varint((number shl 3 or 2).toLong()) + varint(value.size.toLong()) + value

        fun varint(value: Long): ByteArray {
            val out = ByteArrayOutputStream()
            var v = value
            while (v and 0x7FL.inv() != 0L) {
                out.write(((v and 0x7F) or 0x80).toInt())
                v = v ushr 7
            }
            out.write(v.toInt())
            return out.toByteArray()
        }

        /** Fields in order: number to Long (varint), ByteArray (length-delimited) or Double (fixed64). */
        fun parse(payload: ByteArray): List<Pair<Int, Any>> {
            val fields = mutableListOf<Pair<Int, Any>>()
            var offset = 0
            fun readVarint(): Long {
                var result = 0L
                var shift = 0
                while (true) {
                    val b = payload[offset++].toInt() and 0xFF
                    result = result or ((b and 0x7F).toLong() shl shift)
                    if (b and 0x80 == 0) return result
                    shift += 7
                }
            }
            while (offset < payload.size) {
                val key = readVarint()
                val number = (key ushr 3).toInt()
                fields += number to when ((key and 7).toInt()) {
                    0 -> readVarint()
                    1 -> ByteBuffer.wrap(payload, offset, 8).order(ByteOrder.LITTLE_ENDIAN).double.also { offset += 8 }
                    2 -> readVarint().toInt().let { length -> payload.copyOfRange(offset, offset + length).also { offset += length } }
                    else -> error("wire type ${key and 7}")
                }
            }
            return fields
        }

        fun List<Pair<Int, Any>>.bytes(number: Int): ByteArray? = firstOrNull { it.first == number }?.second as? ByteArray
        fun List<Pair<Int, Any>>.double(number: Int): Double? = firstOrNull { it.first == number }?.second as? Double
        fun text(fields: List<Pair<Int, Any>>, number: Int): String = fields.bytes(number)?.toString(Charsets.UTF_8).orEmpty()
    }
}

/** args: port (0 = any) email password totp ("" = none) then the spaces as id=name; prints the gateway url. */
fun main(args: Array<String>) {
    val stub = AjaxGatewayStub(args.getOrNull(0)?.toIntOrNull() ?: 0)
    stub.addUser(
        AjaxGatewayStub.User(
            email = args[1],
            password = args[2],
            userHexId = UUID.nameUUIDFromBytes(args[1].toByteArray()).toString().replace("-", "").take(8).uppercase(),
            spaces = args.drop(4).map { it.split("=", limit = 2).let { (id, name) -> AjaxGatewayStub.Space(id, name) } },
            totpCode = args.getOrNull(3)?.takeIf { it.isNotEmpty() },
        )
    )
    println(stub.url)
    Thread.currentThread().join()
}
