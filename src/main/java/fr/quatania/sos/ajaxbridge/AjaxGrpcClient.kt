/*
 * Sends one gRPC unary call as an OkHttp POST and returns the first message of the reply. Each
 * call picks its metadata from AjaxSessionManager: call metadata when authenticated, device
 * metadata otherwise. That metadata is applied after the fixed headers, so a key with the same
 * name replaces the fixed value. A non-2xx HTTP status or an IOException becomes
 * NETWORK_UNAVAILABLE, and a non-zero grpc-status becomes ERROR.
 */
package fr.quatania.sos.ajaxbridge

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * host is the gateway's host name, reached over https; the system property
 * `fr.quatania.sos.ajax.gateway`, when set, replaces it with a full origin such as
 * `http://127.0.0.1:8443` (the run sets it to point the bridge at the gateway stand-in).
 */
class AjaxGrpcClient(
    private val sessionManager: AjaxSessionManager,
    private val host: String = System.getProperty("fr.quatania.sos.ajax.gateway") ?: "mobile-gw.prod.ajax.systems",
) {
    private val grpcMediaType = "application/grpc".toMediaType()
    /**
     * Built once per instance and shared by every call, so connections and timeouts are the same
     * for all requests.
     */
    private val client = OkHttpClient.Builder()
        .protocols(listOf(Protocol.HTTP_2, Protocol.HTTP_1_1))
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * Runs on the IO dispatcher because execute() blocks the calling thread until the response
     * arrives.
     */
    suspend fun unary(methodPath: String, requestPayload: ByteArray, authenticated: Boolean): ByteArray = withContext(Dispatchers.IO) {
        val metadata = if (authenticated) sessionManager.callMetadata() else sessionManager.deviceMetadata()
        val request = Request.Builder()
            .url(if ("://" in host) "$host$methodPath" else "https://$host$methodPath")
            .post(AjaxProto.frame(requestPayload).toRequestBody(grpcMediaType))
            .header("Content-Type", "application/grpc")
            .header("TE", "trailers")
            .header("grpc-encoding", "identity")
            .header("user-agent", "SafeReturn AjaxBridge/3.30")
            .apply { metadata.forEach { (key, value) -> header(key, value) } }
            .build()
        try {
            client.newCall(request).execute().use { response ->
                val body = response.body?.bytes() ?: ByteArray(0)
                // The gRPC status may be sent either as a header or as a trailer.
                val status = response.header("grpc-status") ?: runCatching { response.trailers()["grpc-status"] }.getOrNull()
                // HTTP status is checked first, so a non-2xx reply is reported as
                // NETWORK_UNAVAILABLE even when it also carries a grpc-status.
                if (!response.isSuccessful) throw AjaxBridgeException(AjaxPanicStatus.NETWORK_UNAVAILABLE, "HTTP ${response.code}")
                // A missing grpc-status is treated like "0", that is, as success.
                if (status != null && status != "0") {
                    val message = response.header("grpc-message") ?: runCatching { response.trailers()["grpc-message"] }.getOrNull() ?: "grpc-status $status"
                    throw AjaxBridgeException(AjaxPanicStatus.ERROR, message)
                }
                // Only the first unframed message is returned. An empty body or a body with no
                // messages yields an empty array.
                AjaxProto.unframe(body).firstOrNull() ?: ByteArray(0)
            }
        } catch (error: IOException) {
            throw AjaxBridgeException(AjaxPanicStatus.NETWORK_UNAVAILABLE, error.message ?: "Reseau indisponible")
        }
    }
}
