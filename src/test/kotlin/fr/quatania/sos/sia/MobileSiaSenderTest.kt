/*
 * Drives MobileSiaSender against SiaReceiverStub servers on the loopback address, using a config
 * parsed from the same JSON the centre serves. Each send returns a result with one detail per
 * attempt, holding its attempt number, endpoint, and response or error. The tests cover three
 * cases: an ACK on the primary, a move to the secondary after a NAK, and retries on the primary
 * that end in FAILED when nothing listens.
 */
package fr.quatania.sos.sia

import fr.quatania.sos.stubs.sia.SiaReceiverStub
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MobileSiaSenderTest {
    /** The mobile_sia object of the device config, as the centre serves it. */
    private fun config(primaryPort: Int, secondaryPort: Int = 0, maxAttempts: Int = 3) = MobileSiaConfig.fromJson(
        JSONObject()
            .put("enabled", true)
            .put("account", "1234")
            .put("primary_host", "127.0.0.1")
            .put("primary_port", primaryPort)
            .put("secondary_host", if (secondaryPort > 0) "127.0.0.1" else "")
            .put("secondary_port", secondaryPort)
            .put("ack_timeout_ms", 500)
            .put("max_attempts", maxAttempts)
    )!!

    @Test
    fun sosFallbackFrameIsAcknowledgedByTheReceiver() = SiaReceiverStub().use { receiver ->
        val result = runBlocking {
            // Sequence number 12 comes back zero-padded to four digits, as 0012, both in the frame
            // and in the ACK payload.
            MobileSiaSender.sendSosFallback(config(receiver.port), sequenceNumber = 12, latitude = 48.8566, longitude = 2.3522)
        }

        assertTrue(result.acknowledged)
        assertEquals("primary", result.endpoint)
        assertEquals(1, result.attempts)
        assertTrue(result.ackPayload!!.contains("\"ACK\"0012"))
        val frame = receiver.received.single()
        assertEquals("ACK", frame.answer)
        assertEquals("ADM-CID", frame.token)
        assertEquals("0012", frame.sequence)
        assertEquals("1234", frame.account)
        // After the account block, the payload carries the position to six decimals, here
        // 48.856600 and 2.352200, followed by a map link.
        assertTrue(frame.payload!!.contains("[#1234|1121 00 000][G48.856600,2.352200][Vhttps://www.openstreetmap.org/"))
    }

    @Test
    fun nakFromThePrimaryMovesToTheSecondary() = SiaReceiverStub(accounts = setOf("9999")).use { primary ->
        SiaReceiverStub().use { secondary ->
            val result = runBlocking { MobileSiaSender.sendTest(config(primary.port, secondary.port), 7) }

            assertTrue(result.acknowledged)
            assertEquals("secondary", result.endpoint)
            // There is one detail per endpoint tried, in the order they were tried.
            assertEquals(listOf("primary" to "NAK", "secondary" to "ACK"), result.details.map { it.endpoint to it.response })
            assertEquals("NAK", primary.received.single().answer)
            assertEquals("ACK", secondary.received.single().answer)
        }
    }

    @Test
    fun noReceiverIsRetriedThenReportedFailed() {
        // Binding port 0 and closing the socket at once yields a port with no listener, so every
        // connect fails.
        val closedPort = ServerSocket(0).use { it.localPort }
        // Null coordinates are accepted. With no secondary configured, the sender tries only the
        // primary, up to max_attempts times.
        val result = runBlocking { MobileSiaSender.sendSosFallback(config(closedPort, maxAttempts = 2), 1, null, null) }

        assertFalse(result.acknowledged)
        assertEquals("FAILED", result.status)
        assertEquals(2, result.attempts)
        assertEquals(listOf(1, 2), result.details.map { it.attempt })
        assertTrue(result.details.all { it.endpoint == "primary" && it.error != null })
        assertNull(result.ackPayload)
    }
}
