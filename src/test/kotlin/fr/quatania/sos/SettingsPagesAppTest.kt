/*
 * Runs settings jobs from the app's start: the centre and SIA tests, permissions, the intro, the
 * escort codes, the information page and the speakerphone. All tests but the intro one close the
 * onboarding with Plus tard in openSettings, open the settings tab, then click the given rows in
 * order. Page rows go through click, which scrolls to them and uses the OnClick action. Dialog
 * buttons go through tap, which waits for the text and then touches it. Results are read from the
 * activity's store, the backend's event status, the SIA receiver or the intents the application
 * shadow recorded.
 */
package fr.quatania.sos

import android.Manifest
import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import fr.quatania.sos.stubs.sia.SiaReceiverStub
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The settings pages' jobs from the app's start, against the backend and SIA receiver stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class SettingsPagesAppTest {
    @get:Rule
    val app = AppRule()
    private val compose get() = app.compose

    /** Rows and buttons of the (scrolling) settings pages, clicked as such: a snackbar may lie over the page's foot. */
    private fun click(vararg texts: String) = texts.forEach {
        // hasClickAction keeps out plain text with the same words, such as a page title, so only
        // the row or button matches.
        compose.onNode(hasText(it) and hasClickAction()).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
    }

    /** Buttons of the onboarding and of the code pad: dialogs (windows of their own, shown a frame later) that do not scroll. */
    private fun tap(vararg texts: String) = texts.forEach { awaitText(it); compose.onNodeWithText(it).performClick() }

    /**
     * Any node with exactly this text ends the wait, even if the text shows more than once.
     */
    private fun awaitText(text: String) = app.waitUntil { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** The onboarding shows at the first start; "Plus tard" closes it, then the settings tab opens. */
    private fun openSettings(vararg rows: String) {
        tap("Plus tard")
        app.openTab(MainAppTab.SETTINGS)
        // With no rows given, the settings menu itself stays open.
        click(*rows)
    }

    @Test
    fun centreTestShowsReachableThenUnreachableWhenTheBackendIsDown() {
        app.launchActivated().use {
            // The result of the first Tester shows as Centre joignable.
            openSettings("Centre de télésurveillance", "Tester")
            awaitText("Centre joignable")
            // With app.backend shut down, the second Tester must report Centre injoignable.
            app.backend.shutdown()
            click("Tester")
            awaitText("Centre injoignable")
        }
    }

    @Test
    fun siaTestFrameReachesTheReceiverAndItsResultShows() = SiaReceiverStub().use { receiver ->
        app.backend.siaReceiver = "127.0.0.1" to receiver.port
        // The backend was pointed at this receiver before launch, so the SIA config the app
        // fetches names its port. The test waits until that config is enabled.
        app.launchActivated().use { scenario ->
            app.waitUntil { app.activity(scenario) { it.mobileSiaConfig?.enabled == true } }
            openSettings("Centre de télésurveillance", "Tester la transmission SIA")
            awaitText("Dernier test : acquitté (primary)")
            // Exactly one frame reached the receiver for the one test.
            assertEquals(1, receiver.received.size)
        }
    }

    @Test
    fun refusedPermissionShowsInItsRowAndItsOnboardingStepOpens() {
        // Without activation and with no permission granted, the onboarding opens at its
        // Présentation step.
        app.launch().use { scenario ->
            awaitText("Présentation")
            openSettings("Autorisations")
            // With precise location refused, its row says it must be allowed before permanent
            // location.
            compose.onNodeWithText("A autoriser avant la position permanente.").assertExists()
            click("Vérifier les autorisations")
            awaitText("Autoriser la position précise")
            tap("Autoriser")
            // The permission request started by Autoriser is read from the activity's shadow. It
            // must include ACCESS_FINE_LOCATION.
            val asked = app.activity(scenario) { shadowOf(it).lastRequestedPermission.requestedPermissions.toList() }
            assertEquals(true, Manifest.permission.ACCESS_FINE_LOCATION in asked)
        }
    }

    @Test
    fun introVideoIsShownOnce() {
        app.launch().use {
            // Skipping the video on the first launch leads to Bienvenue.
            tap("Passer la vidéo")
            awaitText("Bienvenue")
        }
        app.launch().use {
            // On the second launch Bienvenue shows with no Présentation, so skipping the video was
            // kept between launches.
            awaitText("Bienvenue")
            compose.onNodeWithText("Présentation").assertDoesNotExist()
        }
    }

    @Test
    fun newSecureReturnCodesAreSavedThenAcceptedByTheCodePad() {
        app.launchActivated().use { scenario ->
            openSettings("Paramètres", "Retour sécurisé", "Modifier les codes")
            // Fields are matched by their label. The normal code gets five digits and the duress
            // code six.
            compose.onNode(hasSetTextAction() and hasText("Code normal")).performScrollTo().performTextReplacement("13579")
            compose.onNode(hasSetTextAction() and hasText("Code de contrainte")).performScrollTo().performTextReplacement("864213")
            click("Enregistrer")
            // The store holds the new normal code as soon as Enregistrer is clicked.
            assertEquals("13579", app.activity(scenario) { it.store.escortSecurityCode })
            // The page shows the new codes' lengths at once.
            awaitText("Termine un retour ou une vigilance : •••••")
            // The duress line shows six dots, one for each digit of the new duress code.
            compose.onNodeWithText("Semble terminer, mais alerte le centre en silence : ••••••").assertExists()

            // triggerSos opens an event, so the home tab offers Je suis en sécurité.
            app.activity(scenario) { it.triggerSos() }
            app.openTab(MainAppTab.HOME)
            awaitText("Je suis en sécurité")
            // requireNotNull fails here if the SOS left no active event.
            val eventId = app.activity(scenario) { requireNotNull(it.store.activeEventId) }
            click("Je suis en sécurité")
            // A code of another length is refused; the new code is accepted and tells the centre.
            "1357".forEach { tap(it.toString()) }
            // Four digits against a five-digit code must give Code incorrect.
            tap("Valider")
            compose.onNodeWithText("Code incorrect").assertExists()
            "13579".forEach { tap(it.toString()) }
            tap("Valider")
            // The pad closes once it accepts the code.
            compose.onNodeWithText("Valider").assertDoesNotExist()
            // The event must turn SAFE on the backend, within 30 s.
            app.waitUntil(30_000) { app.backend.eventStatus(eventId) == "SAFE" }
        }
    }

    @Test
    fun informationButtonShowsTheAppAndTheDeviceThenBackReturnsToTheMenu() {
        app.launchActivated().use {
            openSettings()
            compose.onNodeWithContentDescription("Informations").performClick()
            // The information page shows the version, the application id from BuildConfig, and the
            // device id that app.backend registered.
            awaitText("Version 0.8.17-beta (147)")
            compose.onNodeWithText("Application : ${BuildConfig.APPLICATION_ID}").assertExists()
            compose.onNodeWithText("Appareil : ${synchronized(app.backend.lock) { app.backend.devices.single().id }}").assertExists()
            compose.onNodeWithContentDescription("Retour").performClick()
            awaitText("Centre de télésurveillance")
            // After Retour the menu shows again and the version line is gone.
            compose.onNodeWithText("Version 0.8.17-beta (147)").assertDoesNotExist()
        }
    }

    @Test
    fun speakerphoneToggleReachesTheService() {
        app.launchActivated().use { scenario ->
            val before = app.activity(scenario) { it.speakerphoneEnabled }
            // The current setting was read before the toggle, which must send the opposite value.
            openSettings("Paramètres", "Sons et audio opérateur")
            // The test clicks the first toggle on the Sons et audio opérateur page.
            compose.onAllNodes(isToggleable()).onFirst().performClick()
            val application = app.context as Application
            // Drains every service intent recorded since launch. nextStartedService returns null
            // when none is left, which ends the sequence.
            val started = generateSequence { shadowOf(application).nextStartedService }.toList()
            // single fails if no SET_SPEAKER intent, or more than one, was started.
            val speaker = started.single { it.action == "fr.quatania.sos.action.SET_SPEAKER" }
            // The default passed is before, so a missing extra fails the check.
            assertEquals(!before, speaker.getBooleanExtra("speaker_enabled", before))
        }
    }
}
