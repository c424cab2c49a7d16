/*
 * Exercises the home tab from the outside: AppRule launches an already activated MainActivity, the
 * test presses controls through Compose, drives the operator's side by changing the backend's
 * data, and reads the results back from that backend. An SOS is raised by pressing the SOS control
 * and keeping the finger down until the alert screen replaces it. The live-session tests then run
 * the foreground service by hand with the intent the activity started, because Robolectric only
 * records started services. Each test launches at most one activity, and the After hook closes it.
 */
package fr.quatania.sos

import android.Manifest
import android.app.Application
import android.content.Intent
import android.media.AudioTrack
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import fr.quatania.sos.stubs.sia.SiaReceiverStub
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The home tab through the app: the phone activated against the backend stand-in, the user's
 * gestures on the tab, the operator's calls on the stand-in, and the foreground service run with
 * the intents MainActivity starts it with (it carries the centre's live messages).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SosHomeTabTest {
    /**
     * Every handle the tests use (compose, backend, context, waits, service runs) comes from this
     * rule, so it must be a public rule property.
     */
    @get:Rule
    val app = AppRule()
    private val compose get() = app.compose
    private val backend get() = app.backend
    /**
     * Kept so close() can shut the activity after each test; it stays null when a test never
     * launches one.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun close() {
        // The safe call skips closing for tests that never launched.
        scenario?.close()
    }

    /**
     * Records the scenario as it is created, so tests that launch through helpers still get
     * closed.
     */
    private fun launch() = app.launchActivated().also { scenario = it }

    /** Waits until [text] shows; with [clockRuns] the app's clock moves a second a turn, so its polling loops come due. */
    private fun waitFor(text: String, clockRuns: Boolean = false) = app.waitUntil(30_000) {
        // Robolectric's main looper does not advance its clock on its own; moving it one second
        // per check lets delayed polling run. Over 30 seconds of waiting this can move the clock
        // many seconds.
        if (clockRuns) shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    /** Holds SOS until the alert replaces the control, as people do, then lifts the finger; returns the new event. */
    private fun holdSos(): String {
        // The count is taken before the press, so a later event counts as new even when earlier
        // events exist.
        val before = backend.eventIds().size
        // Only a down event is sent, so the press is held until the up() below.
        compose.onNodeWithContentDescription("SOS").performScrollTo().performTouchInput { down(center) }
        compose.waitForIdle()
        // The backend must record the event before the alert screen is waited for. This makes sure
        // the returned id is the event this hold created.
        app.waitUntil { backend.eventIds().size > before }
        waitFor("Alerte en cours")
        // The SOS control is gone by now, so the finger is lifted on the page node instead.
        compose.onNodeWithTag("page-HOME").performTouchInput { up() }
        // Assumes eventIds() lists the new event last.
        return backend.eventIds().last()
    }

    /** An SOS held on the home tab, its live session started in the service and joined to the centre. */
    private fun liveSos(): String {
        launch()
        val eventId = holdSos()
        // The activity has only recorded the start intent; running it here starts the live session
        // in the service.
        app.runService(app.startedService(SosForegroundService.ACTION_START_SOS))
        // The event gains a mobile only once the service has joined it, so the later signal checks
        // have a session to use.
        app.waitUntil { synchronized(backend.lock) { backend.events.getValue(eventId).mobiles.isNotEmpty() } }
        return eventId
    }

    /**
     * Each digit is clicked by its keypad label, so repeated digits click the same button again.
     */
    private fun typeCode(code: String) = code.forEach { compose.onNodeWithText(it.toString()).performClick() }

    /**
     * optString returns an empty string when "type" is missing, so untyped signals never match.
     */
    private fun signals(eventId: String, type: String) = backend.signalsFrom(eventId).filter { it.optString("type") == type }

    @Test
    fun holdingTheSosControlRaisesAnSosAndStartsTheLive() {
        launch()
        val eventId = holdSos()
        // The event type is read under backend.lock, like every direct read of backend.events
        // here.
        assertEquals("SOS", synchronized(backend.lock) { backend.events.getValue(eventId).type })
        // The activity starts the service with the id of the event it raised, passed as the
        // "event_id" extra.
        assertEquals(eventId, app.startedService(SosForegroundService.ACTION_START_SOS).getStringExtra("event_id"))
        waitFor("Alerte en cours")
    }

    @Test
    fun helpRequestFollowsTheCentreAndOnlyTheRightCodeCancelsIt() {
        // The user has let the app use the camera and the microphone for the live.
        shadowOf(app.context as Application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        launch()
        // The activation's snackbar covers the foot of the tab, where the help request sits, until it goes.
        waitFor("Activation reussie")
        // The snackbar must be gone, not just shown, before the button under it is clicked.
        app.waitUntil { compose.onAllNodes(hasText("Activation reussie")).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Demander de l'aide").performScrollTo().performClick()
        app.waitUntil { backend.eventIds().isNotEmpty() }
        // single() also checks that one click raised exactly one request.
        val eventId = backend.eventIds().single()
        waitFor("Demande d'aide envoyée")
        // This plays the operator opening the request. The app sees it only by polling, hence
        // clockRuns on the next wait.
        backend.setEventStatus(eventId, "OPERATOR_OPENED")
        waitFor("Le centre a pris votre demande", clockRuns = true)

        compose.onNodeWithText("Annuler la demande").performScrollTo().performClick()
        typeCode("1234")
        compose.onNodeWithText("Valider").performClick()
        // After a wrong code the error shows and the four dots are gone, so the entry is cleared.
        // The next code is typed from empty.
        compose.onNodeWithText("Code incorrect").assertExists()
        compose.onNodeWithText("••••").assertDoesNotExist()
        // A refused code leaves the event as the operator left it.
        assertEquals("OPERATOR_OPENED", backend.eventStatus(eventId))
        typeCode("2580")
        compose.onNodeWithText("Valider").performClick()
        // The second code, 2580, is accepted, and the request goes back to its starting button.
        app.waitUntil { backend.eventStatus(eventId) == "CANCELLED" }
        waitFor("Demander de l'aide")
    }

    /**
     * Raises an SOS and enters [code] on the safety keypad. Callers check the status the code
     * leads to: 2580 gives SAFE, 9870 gives DURESS.
     */
    private fun confirmSafety(code: String): String {
        launch()
        val eventId = holdSos()
        waitFor("Je suis en sécurité")
        compose.onNodeWithText("Je suis en sécurité").performScrollTo().performClick()
        typeCode(code)
        compose.onNodeWithText("Valider").performClick()
        return eventId
    }

    @Test
    fun safetyCodeMarksSafeAndOneMoreHoldRaisesTheNextSos() {
        val eventId = confirmSafety("2580")
        app.waitUntil { backend.eventStatus(eventId) == "SAFE" }
        // The finger stayed down while the alert replaced the control: one 2-second hold raises the next SOS.
        waitFor("Maintenez 2 secondes pour alerter le centre")
        // The new hold must create a different event, not reuse the closed one.
        assertNotEquals(eventId, holdSos())
    }

    @Test
    @Config(shadows = [SirenAudioTrackShadow::class])
    fun heldSosPlaysTheSirenUntilSilentModeIsSwitchedOn() {
        // tracks is shared across tests in the shadow's companion, so it is emptied first.
        // single() then sees only this test's track.
        SirenAudioTrackShadow.tracks.clear()
        liveSos()
        // The raw clip cannot play under Robolectric's MediaPlayer: the static AudioTrack fallback plays it.
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, SirenAudioTrackShadow.tracks.single().playState)
        app.openTab(MainAppTab.SETTINGS)
        // The two entries are opened in order; each one reveals the next.
        listOf("Paramètres", "Sons et audio opérateur").forEach {
            compose.onNode(hasText(it) and hasClickAction()).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        }
        // Index 1 is the second toggle inside the settings tab. Its click is what makes the app
        // start ACTION_SET_APP_SILENT_MODE, which the next line fetches.
        compose.onAllNodes(isToggleable() and hasAnyAncestor(hasTestTag("tab-SETTINGS")))[1].performClick()
        // The silent-mode intent only reaches the siren once the service runs it.
        app.runService(app.startedService(SosForegroundService.ACTION_SET_APP_SILENT_MODE))
        assertNotEquals(AudioTrack.PLAYSTATE_PLAYING, SirenAudioTrackShadow.tracks.single().playState)
    }

    @Test
    fun withTheCentreDownTheHeldSosGoesOutAsAnSiaFrameAtOnce() {
        SiaReceiverStub().use { receiver ->
            backend.siaReceiver = receiver.host to receiver.port
            val scenario = launch()
            // The SIA path is only usable once the activity holds an enabled config.
            app.waitUntil { app.activity(scenario) { it.mobileSiaConfig?.enabled == true } }
            // The messages left from the activation are dismissed first, so the failure's is the next one shown.
            while (app.activity(scenario) { it.snackbarHostState.currentSnackbarData?.dismiss() } != null) compose.waitForIdle()
            // With the backend down, sending the SOS to it fails, and the app must fall back to
            // SIA.
            backend.shutdown()
            compose.onNodeWithContentDescription("SOS").performScrollTo().performTouchInput { down(center) }
            compose.waitForIdle()
            // Nothing moves the clock here, so the frame must leave without any timed wait.
            app.waitUntil { receiver.received.isNotEmpty() }
            assertEquals("ACK", receiver.received.single().answer)
            // The frame left while the failure's first message still shows: no message was waited out before it.
            val shown = app.activity(scenario) { it.snackbarHostState.currentSnackbarData?.visuals?.message }
            // Only the part before ':' is compared, since the text after it varies with the
            // failure.
            assertEquals("Echec de l'envoi SOS principal", shown?.substringBefore(':'))
            // Lifts the finger still held from the press above.
            compose.onNodeWithTag("page-HOME").performTouchInput { up() }
        }
    }

    @Test
    fun duressCodeMarksSafeUnderDuress() {
        val eventId = confirmSafety("9870")
        app.waitUntil { backend.eventStatus(eventId) == "DURESS" }
    }

    @Test
    fun centreNotificationShowsAndIsMarkedRead() {
        // The device id is read from the activity's store after activation. The notification is
        // addressed to this device.
        val deviceId = app.activity(launch()) { it.store.deviceId!! }
        val id = backend.sendNotification(deviceId, "Point de situation", "Une patrouille passe à 22 h.")
        // Notifications arrive by polling, so the clock must run for it to show.
        waitFor("Point de situation", clockRuns = true)
        compose.onNodeWithText("Point de situation").performClick()
        compose.onNodeWithText("Une patrouille passe à 22 h.").assertExists()
        compose.onNodeWithText("Marquer comme lu").performClick()
        // readAt is set on the backend only after the app reports the read.
        app.waitUntil { synchronized(backend.lock) { backend.notifications.getValue(id).readAt != null } }
    }

    @Test
    fun chatMessageSentReachesTheCentreAndTheOperatorsShows() {
        val eventId = liveSos()
        backend.sendChatMessage(eventId, "Êtes-vous en sécurité ?")
        // The operator's message must reach the chat before the reply is typed.
        waitFor("Êtes-vous en sécurité ?")
        compose.onNode(hasSetTextAction()).performTextInput("Oui, je suis au parc")
        compose.onNodeWithContentDescription("Envoyer").performClick()
        // The send button only queues an intent; running it is what delivers the message to the
        // centre.
        app.runService(app.startedService(SosForegroundService.ACTION_CHAT_MESSAGE))
        app.waitUntil { signals(eventId, "chat-message").any { it.optString("text") == "Oui, je suis au parc" } }
    }

    @Test
    fun emptyChatMessageIsNotSent() {
        val eventId = liveSos()
        // Opening the chat from the operator side makes the input appear without any message
        // first.
        backend.openChat(eventId)
        waitFor("Tchat avec le centre")
        compose.onNode(hasSetTextAction()).performTextInput("   ")
        // The button is disabled for blank text. Clicking it anyway must still send nothing.
        compose.onNodeWithContentDescription("Envoyer").assertIsNotEnabled().performClick()
        val shadow = shadowOf(app.context as Application)
        // generateSequence stops at the first null, so this drains every recorded start. None may
        // carry the chat action.
        assertEquals(emptyList<Intent>(), generateSequence { shadow.nextStartedService }.filter { it.action == SosForegroundService.ACTION_CHAT_MESSAGE }.toList())
        assertEquals(emptyList<Any>(), signals(eventId, "chat-message"))
    }

    @Test
    fun canSpeakQuestionShowsAndItsAnswerReachesTheOperator() {
        val eventId = liveSos()
        // The returned request id ties the answer to this question.
        val requestId = backend.askCanSpeak(eventId, "L'opérateur peut-il vous appeler ?")
        waitFor("L'opérateur peut-il vous appeler ?")
        compose.onNodeWithText("Oui").performClick()
        app.runService(app.startedService(SosForegroundService.ACTION_CAN_SPEAK_RESPONSE))
        // optBoolean gives false when can_speak is missing, so only an explicit yes for this
        // request passes.
        app.waitUntil { signals(eventId, "can-speak-response").any { it.optString("request_id") == requestId && it.optBoolean("can_speak") } }
    }
}
