package fr.quatania.sos

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import fr.quatania.sos.storage.SecureDeviceStore
import fr.quatania.sos.stubs.keystore.AndroidKeyStoreProvider
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The history tab over entries the app recorded in its own store. */
@RunWith(RobolectricTestRunner::class)
class HistoryTabTest {
    private val composeRule = createAndroidComposeRule(ComponentActivity::class.java)

    // The app's manifest declares no ComponentActivity: it is registered for the test run only.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                val context = ApplicationProvider.getApplicationContext<Application>()
                shadowOf(context.packageManager)
                    .addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }).around(composeRule)

    private val paris = ZoneId.of("Europe/Paris")
    private val today = LocalDate.now(paris)
    private val escortDay = today.minusDays(3)

    @Before
    fun installKeystore() = AndroidKeyStoreProvider.install()

    private fun at(day: LocalDate, hour: Int, minute: Int) = day.atTime(hour, minute).atZone(paris).toInstant().toEpochMilli()

    /** A help request today, sent then closed as safe, and an escort three days ago that arrived. */
    private fun recordSosAndEscort(): SecureDeviceStore {
        val store = SecureDeviceStore(ApplicationProvider.getApplicationContext())
        val sos = { stage: HistorySessionStage -> HistorySessionRef.sos("help-1", stage) }
        appendAppHistory(store, "HELP", "Demande d’aide lancée", "Connexion au centre en cours.", sos(HistorySessionStage.STARTED), at(today, 10, 0))
        appendAppHistory(store, "HELP", "Demande d’aide transmise", "La demande a été reçue par le centre.", sos(HistorySessionStage.SENT), at(today, 10, 1))
        appendAppHistory(store, "SAFE", "Sécurité confirmée", "Le centre a été informé.", sos(HistorySessionStage.FINISHED), at(today, 10, 25))
        val escort = { stage: HistorySessionStage -> HistorySessionRef.escort("esc-7", "ADDRESS", stage, "Gare de Lyon") }
        appendAppHistory(store, "ESCORT_COMPLETED_LOCAL", "Arrivee locale detectee", "Synchronisation en attente.", escort(HistorySessionStage.LOCAL_ARRIVAL), at(escortDay, 18, 40))
        appendAppHistory(store, "ESCORT_COMPLETED_OK", "Escorte terminée", "Bonne soirée.", escort(HistorySessionStage.FINISHED), at(escortDay, 18, 42))
        return store
    }

    private fun showHistory(store: SecureDeviceStore) {
        composeRule.setContent { HistoryTab(entries = readAppHistory(store)) }
    }

    @Test
    fun sessionsAreListedUnderTheirDayWithTheirStage() {
        showHistory(recordSosAndEscort())

        // Today starts expanded: the help request is one row whose status is its last stage.
        composeRule.onNodeWithText("Aujourd’hui").assertExists()
        composeRule.onNodeWithText("Demande d’aide").assertExists()
        composeRule.onNodeWithText("Sécurité confirmée").assertExists()
        composeRule.onNodeWithText("10:00 → 10:25 · 25 min").assertExists()
        // An older day starts collapsed and opens on its header.
        val escortHeader = escortDay.format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.FRANCE))
        composeRule.onNodeWithText("Escorte vers Gare de Lyon").assertDoesNotExist()
        composeRule.onNodeWithText(escortHeader).performClick()
        composeRule.onNodeWithText("Escorte vers Gare de Lyon").assertExists()
        composeRule.onNodeWithText("Arrivée confirmée").assertExists()
    }

    @Test
    fun kindFilterLeavesOnlyTheChosenKind() {
        showHistory(recordSosAndEscort())
        composeRule.onNodeWithText(escortDay.format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.FRANCE))).performClick()

        composeRule.onNodeWithText("Escortes").performClick()
        composeRule.onNodeWithText("Escorte vers Gare de Lyon").assertExists()
        composeRule.onNodeWithText("Demande d’aide").assertDoesNotExist()
        composeRule.onNodeWithText("Aujourd’hui").assertDoesNotExist()

        composeRule.onNodeWithText("Vigilances").performClick()
        composeRule.onNodeWithText("Aucune activité").assertExists()
    }

    @Test
    fun rowOpensItsDetailWithEverySteps() {
        showHistory(recordSosAndEscort())

        composeRule.onNodeWithText("Demande d’aide").performClick()
        composeRule.onNodeWithText("Étapes").assertExists()
        composeRule.onNodeWithText("Demande d’aide lancée").assertExists()
        composeRule.onNodeWithText("La demande a été reçue par le centre.").assertExists()
        // The outcome step's title also names the row's status, in the list and in the sheet.
        composeRule.onAllNodesWithText("Sécurité confirmée").assertCountEquals(3)
    }

    @Test
    fun exportSharesTheJournalThroughTheChooser() {
        showHistory(recordSosAndEscort())

        composeRule.onNodeWithContentDescription("Options de l’historique").performClick()
        composeRule.onNodeWithText("Exporter").performClick()

        val chooser = shadowOf(composeRule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        val lines = send.getStringExtra(Intent.EXTRA_TEXT)!!.lines()
        assertEquals("Historique SafeReturn", lines[0])
        // Newest first, one line per entry.
        assertTrue(lines[1], lines[1].endsWith("10:25 · Sécurité confirmée · Le centre a été informé."))
        assertTrue(lines[5], lines[5].endsWith("18:40 · Arrivee locale detectee · Synchronisation en attente."))
    }

    @Test
    fun emptyHistoryShowsTheEmptyState() {
        showHistory(SecureDeviceStore(ApplicationProvider.getApplicationContext()))

        composeRule.onNodeWithText("Aucune activité").assertExists()
        composeRule.onNodeWithText("Vos SOS, escortes et vigilances apparaîtront ici.").assertExists()
        composeRule.onNodeWithText("0 activités · Tout l’historique").assertExists()
    }
}
