package fr.quatania.sos

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import fr.quatania.sos.network.MobileNotification
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SosHomeTabTest {
    private val composeRule = createAndroidComposeRule(ComponentActivity::class.java)

    // The app's manifest declares no ComponentActivity: it is registered for the test run only.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                val context = ApplicationProvider.getApplicationContext<android.app.Application>()
                shadowOf(context.packageManager)
                    .addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }).around(composeRule)

    private val events = mutableListOf<String>()

    @Composable
    private fun Home(
        alertActive: Boolean = false,
        helpFlowState: HelpFlowState = HelpFlowState.NORMAL,
        notifications: List<MobileNotification> = emptyList(),
        acceptedCode: String = "",
    ) = SosHomeTab(
        status = "Protection active", armed = true, alertActive = alertActive, battery = 80, accuracy = 12f,
        networkConnected = true, gpsAvailable = true, centerConnected = true, mediaAvailable = true,
        helpFlowState = helpFlowState, helpFlowStartedAt = 0L, helpConnectionRetrying = false,
        onHelpRequest = { events += "help" },
        onHelpCancel = { code -> events += "cancel:$code"; code == acceptedCode },
        onSafeCodeSubmit = { code -> events += "safe:$code"; code == acceptedCode },
        bluSafetyPromptRequest = 0L, escortActive = false, escortId = null, escortDestinationType = null,
        escortDestinationLabel = null, escortEstimatedArrivalAt = null, buttonAddress = null,
        buttonLastDetectedAt = 0L, onTabSelected = {}, clientNotifications = notifications,
        onNotificationRead = { events += "read:$it" }, onNotificationArchive = { events += "archive:$it" },
        showChatShortcut = false, onChatOpen = {}, onAccountAction = null,
        onSosClick = { events += "sos" },
    )

    @Test
    fun holdingTheSosControlRaisesTheAlert() {
        composeRule.setContent { Home() }
        // Held down: the clock runs on while the ring fills, until the alert is raised.
        composeRule.onNodeWithContentDescription("SOS").performScrollTo().performTouchInput { down(center) }
        composeRule.waitForIdle()
        assertEquals(listOf("sos"), events)
    }

    @Test
    fun aTapOnTheSosControlRaisesNothing() {
        composeRule.setContent { Home() }
        composeRule.onNodeWithContentDescription("SOS").performScrollTo().performTouchInput { down(center); up() }
        composeRule.waitForIdle()
        composeRule.mainClock.advanceTimeBy(SOS_HOLD_MILLIS * 2)
        assertEquals(emptyList<String>(), events)
    }

    private fun typeCode(code: String) = code.forEach { composeRule.onNodeWithText(it.toString()).performClick() }

    /** A wrong code is refused and clears the pad; the right one closes it. */
    private fun checkPad(prefix: String) {
        typeCode("1234")
        composeRule.onNodeWithText("Valider").performClick()
        composeRule.onNodeWithText("Code incorrect").assertExists()
        composeRule.onNodeWithText("••••").assertDoesNotExist()
        typeCode("24681")
        composeRule.onNodeWithContentDescription("Effacer").performClick()
        composeRule.onNodeWithText("Valider").performClick()
        composeRule.onNodeWithText("Valider").assertDoesNotExist()
        assertEquals(listOf("$prefix:1234", "$prefix:2468"), events)
    }

    @Test
    fun safetyCodePadSubmitsTheTypedCode() {
        composeRule.setContent { Home(alertActive = true, acceptedCode = "2468") }
        composeRule.onNodeWithText("Je suis en sécurité").performScrollTo().performClick()
        checkPad("safe")
    }

    @Test
    fun helpRequestIsSentAndItsCancellationPadSubmitsTheTypedCode() {
        val state = mutableStateOf(HelpFlowState.NORMAL)
        composeRule.setContent { Home(helpFlowState = state.value, acceptedCode = "2468") }
        composeRule.onNodeWithText("Demander de l'aide").performScrollTo().performClick()
        assertEquals(listOf("help"), events)
        events.clear()
        state.value = HelpFlowState.CENTER_CONNECTED
        composeRule.onNodeWithText("Le centre a pris votre demande").assertExists()
        composeRule.onNodeWithText("Annuler la demande").performScrollTo().performClick()
        checkPad("cancel")
    }

    @Test
    fun centreNotificationShowsAndIsMarkedReadOrArchived() {
        val note = MobileNotification("n-7", "Point de situation", "Une patrouille passe à 22 h.", "info", "op", "2026-01-05T21:30:00Z", null)
        composeRule.setContent { Home(notifications = listOf(note)) }
        composeRule.onNodeWithText("Point de situation").performClick()
        composeRule.onNodeWithText("Une patrouille passe à 22 h.").assertExists()
        composeRule.onNodeWithText("Marquer comme lu").performClick()
        composeRule.onNodeWithText("Archiver").performClick()
        assertEquals(listOf("read:n-7", "archive:n-7"), events)
    }

    @Composable
    private fun Overlays(request: SpeakRequest? = null, chat: Boolean = false, checkIn: Boolean = false) = SosHomeOverlays(
        pendingSpeakRequest = request,
        onSpeakRequestHandled = { r, canSpeak -> events += "speak:${r.id}:$canSpeak" },
        showChatSheet = chat,
        chatMessages = listOf(MobileChatMessage("c-1", "operator", "Êtes-vous en sécurité ?", "")),
        onChatSend = { events += "send:$it" },
        onChatDismiss = {},
        escortCheckInRequired = checkIn,
        onRespondToEscortCheckIn = { events += "checkin:$it" },
    )

    @Test
    fun chatMessageIsSentAndABlankOneIsNot() {
        composeRule.setContent { Overlays(chat = true) }
        composeRule.onNodeWithText("Êtes-vous en sécurité ?").assertExists()
        composeRule.onNodeWithContentDescription("Envoyer").assertIsNotEnabled()
        composeRule.onNode(hasSetTextAction()).performTextInput("   ")
        composeRule.onNodeWithContentDescription("Envoyer").assertIsNotEnabled()
        composeRule.onNode(hasSetTextAction()).performTextInput("Oui, je suis au parc")
        composeRule.onNodeWithContentDescription("Envoyer").performClick()
        composeRule.onNodeWithText("Votre message").assertExists()
        assertEquals(listOf("send:   Oui, je suis au parc"), events)
    }

    @Test
    fun canSpeakQuestionIsAnswered() {
        composeRule.setContent { Overlays(request = SpeakRequest("sp-3", "L'opérateur peut-il vous appeler ?")) }
        composeRule.onNodeWithText("L'opérateur peut-il vous appeler ?").assertExists()
        composeRule.onNodeWithText("Non, par écrit").performClick()
        assertEquals(listOf("speak:sp-3:false"), events)
    }

    @Test
    fun escortCheckInIsAnswered() {
        composeRule.setContent { Overlays(checkIn = true) }
        composeRule.onNodeWithText("Besoin d'aide").performClick()
        assertEquals(listOf("checkin:true"), events)
    }
}
