package fr.quatania.sos.network

import android.util.Log
import java.io.IOException
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.Response

/**
 * Logs the phases of one escort start or completion call under its random X-Escort-Trace id, so a
 * slow or failed call can be followed in the log.
 */
class EscortHttpTrace(private val traceId: String) : EventListener() {
    private var startedAt = 0L

    private fun log(phase: String) {
        Log.i("EscortHttpTrace", "$traceId $phase +${(System.nanoTime() - startedAt) / 1_000_000} ms")
    }

    override fun callStart(call: Call) {
        startedAt = System.nanoTime()
        log("start ${call.request().url.encodedPath}")
    }

    override fun responseHeadersEnd(call: Call, response: Response) = log("headers ${response.code}")

    override fun callEnd(call: Call) = log("end")

    override fun callFailed(call: Call, ioe: IOException) = log("failed ${ioe.javaClass.simpleName}")
}
