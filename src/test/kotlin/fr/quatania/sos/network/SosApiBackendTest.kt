/*
 * Exercises SosApi end to end against a BackendStandIn server that is started fresh for each test.
 * Setup activates a device from the server's activation payload and keeps its deviceId and token,
 * which the tests then pass to the API calls. Tests change state on the server side directly
 * (event status, escort updates, notifications, mailed codes) and check that the app sees the
 * change on its next call. The areas covered are account codes and login, SOS and help events,
 * escorts, safe zones, notifications, profile photos, the escort WebSocket and how HTTP errors
 * surface.
 */
package fr.quatania.sos.network

import fr.quatania.sos.stubs.backend.BackendStandIn
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** SosApi against the backend stand-in, reached over https as the activation payload names it. */
@RunWith(RobolectricTestRunner::class)
class SosApiBackendTest {
    private lateinit var backend: BackendStandIn
    private lateinit var api: SosApi
    /**
     * Set by activate before each test. deviceId names the phone in server-side lookups such as
     * positionsOf and sendNotification, and token authorises the API calls.
     */
    private lateinit var deviceId: String
    private lateinit var token: String

    @Before
    fun activate() = runBlocking<Unit> {
        backend = BackendStandIn().start()
        // Set before activation; the device config fetched later reports this host and port as its
        // primary SIA endpoint.
        backend.siaReceiver = "127.0.0.1" to 12_345
        val payload = JSONObject(backend.activationPayload("CODE-1"))
        // The API base URL comes from the payload rather than from backend.httpUrl; account calls
        // made over plain http fail, as accountCodeConfirmLoginLogout shows.
        api = SosApi(payload.getString("api_base_url"))
        val activation = api.activate(payload.getString("activation_code"), "Pixel test")
        deviceId = activation.deviceId
        token = activation.token
    }

    /**
     * Runs after each test, so the next test starts from a new server in activate.
     */
    @After
    fun stop() = backend.shutdown()

    @Test
    fun activationThenDeviceConfig() = runBlocking<Unit> {
        assertTrue(api.testCenterConnection())
        val config = api.fetchDeviceConfig(token)
        assertEquals("full", config.mobileAppMode)
        val sia = config.mobileSia!!
        assertTrue(sia.enabled)
        assertEquals("127.0.0.1", sia.primaryHost)
        assertEquals(12_345, sia.primaryPort)
        // A code activates one phone only.
        assertTrue(runCatching { api.activate("CODE-1", "Autre") }.isFailure)
    }

    @Test
    fun accountCodeConfirmLoginLogout() = runBlocking<Unit> {
        assertTrue(api.accountCapabilities().registration)
        // The address is sent with a capital letter, but the mailed code is looked up under the
        // lower-case address. That lookup only finds the code if the address is lower-cased on the
        // way.
        val challenge = api.requestAccountCode("Marie@example.fr", "register", token)
        val session = api.confirmAccountCode(challenge, backend.lastMailedCode("marie@example.fr")!!, "motdepasse-solide", "Marie", token)!!
        // Confirming a register code with the device's token ties the new account session to the
        // device that is already activated.
        assertEquals(deviceId, session.deviceId)
        val login = api.loginAccount("marie@example.fr", "motdepasse-solide")
        // A password login yields a device id of its own and does not reuse the activated one.
        assertTrue(login.deviceId != deviceId)
        api.logoutAccount(login.logoutKey, JSONObject().put("occurred_at", "2025-01-01T00:00:00Z"))
        val refused = runCatching { api.fetchNotifications(login.token) }.exceptionOrNull()
        // After logout with the login's logoutKey, the login token is refused, and a later GET
        // fails with MobileHttpError status 401.
        assertEquals(401, (refused as MobileHttpError).status)
        // An account call over plain http is refused by the app itself.
        assertTrue(runCatching { SosApi(backend.httpUrl).loginAccount("marie@example.fr", "x") }.isFailure)
    }

    @Test
    fun sosHelpRequestAndStatus() = runBlocking<Unit> {
        val sos = api.triggerSos(token, deviceId, 48.85, 2.35, 8f, "RELIABLE", 80, "SCREEN")
        assertEquals("NEW", sos.status)
        // The server-side status change reaches the app through the status returned by its next
        // GPS send.
        backend.setEventStatus(sos.eventId, "CENTER_CLOSED_PENDING_SAFETY")
        assertEquals("CENTER_CLOSED_PENDING_SAFETY", api.sendGps(sos.eventId, 48.851, 2.351, 5f, 1f, "RELIABLE", 79, token).status)
        // A CENTER_CLOSED_PENDING_SAFETY event stays offered for safety confirmation until
        // SAFE_CONFIRMED is sent; after that, none is pending.
        assertEquals(sos.eventId, api.fetchPendingSafetyConfirmation(token)!!.eventId)
        api.sendStatusUpdate(token, sos.eventId, "SAFE_CONFIRMED", "ok")
        assertNull(api.fetchPendingSafetyConfirmation(token))
        // Two positions are stored for the device: one from triggerSos and one from sendGps.
        assertEquals(2, backend.positionsOf(deviceId).size)

        val help = api.requestHelp(token, deviceId, 48.85, 2.35, 12f, 60)
        assertEquals("NEW", api.fetchHelpRequestStatus(token, help.eventId).status)
        backend.setEventStatus(help.eventId, "IN_PROGRESS")
        assertEquals("IN_PROGRESS", api.fetchEventStatus(token, help.eventId).status)
        api.cancelHelpRequest(token, help.eventId)
        // Both fetchHelpRequestStatus and fetchEventStatus read the same event, and cancelling it
        // turns its status to CANCELLED.
        assertEquals("CANCELLED", api.fetchHelpRequestStatus(token, help.eventId).status)
    }

    @Test
    fun escortStartHeartbeatCheckInComplete() = runBlocking<Unit> {
        // estimatedDurationMinutes of 20 plus safetyMarginMinutes of 10 gives a 30-minute window,
        // which is 1800 s.
        val escort = api.startEscort(
            token, deviceId, "HOME", "Maison", "Place Bellecour, Lyon", 45.7578, 4.8320, 45.7640, 4.8357,
            6f, "RELIABLE", 70, "WIFI", 14, estimatedDurationMinutes = 20, safetyMarginMinutes = 10,
        )
        assertEquals(escort.escortSessionId, api.fetchActiveEscort(token)!!.escortSessionId)
        val beat = api.sendEscortHeartbeat(escort.escortSessionId, null, 45.763, 4.835, 5f, true, 1f, "RELIABLE", 70, "WIFI", 14, token, null)
        assertEquals(escort.escortSessionId, beat.escortSessionId)
        // The 1790..1800 range leaves up to ten seconds between the start call and the heartbeat
        // within the 1800 s window.
        assertTrue(beat.remainingSeconds in 1_790..1_800)
        val navigation = api.fetchEscortNavigation(token, escort.eventId)
        assertEquals(11, navigation.route.size)

        backend.pushEscortUpdate(escort.escortSessionId, requestCheckIn = true)
        val checkIn = api.respondEscortCheckIn(false, escort.escortSessionId, token)
        assertFalse(checkIn.checkInRequired)
        // Answering the check-in the server requested clears checkInRequired and stamps
        // checkInRespondedAt.
        assertNotNull(checkIn.checkInRespondedAt)
        val done = api.completeEscort(true, "Arrivée", escort.escortSessionId, token)
        assertEquals("CLOSED", done.sessionStatus)
        // The true first argument of completeEscort comes back as silentPanic, and once the escort
        // is closed it is no longer reported as active.
        assertTrue(done.silentPanic)
        assertNull(api.fetchActiveEscort(token))
    }

    @Test
    fun addressSearchThenSafeZonesAddListDelete() = runBlocking<Unit> {
        // The search takes a reference position. lat and lng of a result are nullable, hence the
        // !! when saving.
        val place = api.searchAddresses("place bellecour", 45.76, 4.83).first()
        assertTrue(place.label.startsWith("Place Bellecour"))
        val home = api.saveSafeZone(token, "HOME", "Maison", place.label, place.lat!!, place.lng!!, 150)
        api.saveSafeZone(token, "WORK", "Bureau", null, 48.8566, 2.3522, 100)
        // Bureau is listed before Maison even though it was saved second.
        assertEquals(listOf("Bureau", "Maison"), api.fetchSafeZones(token, 48.85, 2.35).map { it.label })
        // Passing home.id updates the existing zone instead of adding a third one; here its radius
        // goes from 150 to 200.
        assertEquals(200, api.saveSafeZone(token, "HOME", "Maison", place.label, place.lat!!, place.lng!!, 200, home.id).radiusMeters)
        api.deleteSafeZone(token, home.id)
        // fetchSafeZones also answers without a reference position.
        assertEquals(listOf("Bureau"), api.fetchSafeZones(token).map { it.label })
    }

    @Test
    fun notificationsReadAndArchive() = runBlocking<Unit> {
        val id = backend.sendNotification(deviceId, "Message du centre", "Votre trajet est suivi.")
        val item = api.fetchNotifications(token).single()
        assertEquals(id, item.id)
        assertEquals("Votre trajet est suivi.", item.message)
        assertNull(item.readAt)
        api.markNotificationRead(token, id)
        assertNotNull(api.fetchNotifications(token).single().readAt)
        api.archiveNotification(token, id)
        // A read notification still lists, now with readAt set, while an archived one drops out of
        // the list.
        assertTrue(api.fetchNotifications(token).isEmpty())
    }

    @Test
    fun profilePhotoPutGetDelete() = runBlocking<Unit> {
        assertNull(api.fetchProfilePhoto(token))
        val bytes = byteArrayOf(-1, -40, -1, 1, 2, 3)
        api.uploadProfilePhoto(token, bytes)
        // The exact bytes come back, and after the delete the photo reads as null again.
        assertArrayEquals(bytes, api.fetchProfilePhoto(token))
        api.deleteProfilePhoto(token)
        assertNull(api.fetchProfilePhoto(token))
    }

    @Test
    fun webSocketConnectsAndReceivesEscortUpdate() = runBlocking<Unit> {
        val escort = api.startEscort(token, deviceId, "HOME", "Maison", null, 45.7578, 4.8320, 45.7640, 4.8357, 6f, "RELIABLE", 70, "WIFI", 23)
        // The WebSocket URL comes from the WebRTC config of the escort's event.
        val url = api.fetchWebRtcConfig(token, escort.eventId).websocketUrl
        val received = LinkedBlockingQueue<Any>()
        val worker = Executors.newSingleThreadScheduledExecutor()
        // Reconnects are scheduled on the single worker thread with delays in milliseconds.
        // cancelScheduled does nothing here, and the worker is shut down at the end of the test.
        val connection = EscortRealtimeConnection(
            url, escort.eventId, escort.escortSessionId,
            schedule = { task, delay -> worker.schedule(task, delay, TimeUnit.MILLISECONDS) },
            cancelScheduled = {},
            onConnected = { received.add("connected") },
            onUpdate = { received.add(it) },
        )
        connection.connect()
        // Both callbacks feed one queue, so poll returns the events in the order the connection
        // raised them.
        assertEquals("connected", received.poll(10, TimeUnit.SECONDS))
        backend.pushEscortUpdate(escort.escortSessionId, requestCheckIn = true, riskScore = 60)
        // The pushed update arrives as an EscortHeartbeatResult, and a risk score of 60 comes back
        // as level HIGH.
        val update = received.poll(10, TimeUnit.SECONDS) as EscortHeartbeatResult
        assertTrue(update.checkInRequired)
        assertEquals("HIGH", update.riskLevel)
        connection.close()
        worker.shutdownNow()
    }

    @Test
    fun httpErrorsSurfaceAsTheCaughtTypes() = runBlocking<Unit> {
        // GET answers carry the HTTP status (callers test 401 to drop a revoked account).
        val wrongToken = runCatching { api.fetchDeviceConfig("jeton-faux") }.exceptionOrNull()
        assertEquals(401, (wrongToken as MobileHttpError).status)
        try {
            // A status update for an unknown event id is a 404. It surfaces as an
            // IllegalStateException whose message starts with "HTTP 404", not as a
            // MobileHttpError.
            api.sendStatusUpdate(token, "evt-inconnu", "SAFE_CONFIRMED")
            fail("unknown event accepted")
        } catch (error: IllegalStateException) {
            assertTrue(error.message!!.startsWith("HTTP 404"))
        }
    }
}
