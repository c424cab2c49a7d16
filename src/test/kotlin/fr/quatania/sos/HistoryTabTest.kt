package fr.quatania.sos

import android.Manifest
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The history tab of the app, over the SOS and escort that the app itself recorded against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class HistoryTabTest {
    /**
     * AppRule supplies everything the helpers below need: the compose rule, the context, access to
     * the activity, waits, launches and tab opening.
     */
    @get:Rule
    val app = AppRule()
    private val compose get() = app.compose
    private val application get() = app.context as Application

    /**
     * Keeps only the entries that carry a session, as (kind, stage) pairs. The waits test for one
     * pair with "in", so they pass as soon as that stage exists, whatever other entries there are.
     */
    private fun sessions(scenario: ActivityScenario<MainActivity>) =
        app.activity(scenario) { activity -> activity.historyEntries.mapNotNull { it.session?.let { s -> s.kind to s.stage } } }

    /**
     * An SOS sent then closed with the safety code, and an escort to "Gare de Lyon" started from a
     * fresh GPS fix then completed with the same code, each through MainActivity's own functions.
     */
    private fun recordSosAndEscort(scenario: ActivityScenario<MainActivity>) {
        // Granted on the shadow application before any flow starts, so no runtime request is
        // pending when the SOS begins.
        shadowOf(application).grantPermissions(
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
        )
        val locations = shadowOf(application.getSystemService(LocationManager::class.java))
        locations.setLocationEnabled(true)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // Stamped with the current wall time and the current elapsed realtime, so the fix has no
        // age when the app reads it.
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 48.8443
            longitude = 2.3730
            accuracy = 6f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        app.activity(scenario) {
            // The same string is passed to confirmSafetyCode and completeEscort below. Both calls
            // are wrapped in check, so a mismatch fails the test at that call.
            it.store.escortSecurityCode = "24681357"
            it.triggerSos()
        }
        app.waitUntil { HistorySessionKind.SOS to HistorySessionStage.SENT in sessions(scenario) }
        // check throws when confirmSafetyCode returns false, which stops the test before it waits
        // for FINISHED.
        check(app.activity(scenario) { it.confirmSafetyCode("24681357") })
        app.waitUntil { HistorySessionKind.SOS to HistorySessionStage.FINISHED in sessions(scenario) }
        app.activity(scenario) { it.startEscort(EscortDraft("ADDRESS", "Gare de Lyon", "Place Louis-Armand, Paris", 48.8443, 2.3735, 10)) }
        // Completion waits for activeEscortId: completeEscort needs an escort that has really
        // started.
        app.waitUntil { app.activity(scenario) { it.activeEscortId } != null }
        check(app.activity(scenario) { it.completeEscort("24681357") })
        app.waitUntil { HistorySessionKind.ESCORT to HistorySessionStage.FINISHED in sessions(scenario) }
        // Opened last, so the list is composed with all the recorded stages already present.
        app.openTab(MainAppTab.HISTORY)
    }

    private fun onPage(value: String) = hasText(value) and hasAnyAncestor(hasTestTag("page-HISTORY"))

    /** The detail sheet: outside the pager's pages, which the home and escort pages beside this one are. */
    private val outsidePages = !hasAnyAncestor(SemanticsMatcher("a page") { it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith("page-") == true })

    private fun text(value: String) = compose.onNode(onPage(value))

    @Test
    fun sosAndEscortAreListedUnderTheirDayWithTheirStagesAndARowOpensItsDetail() {
        app.launchActivated().use { scenario ->
            recordSosAndEscort(scenario)
            // Both sessions are recorded during the test run, so they are grouped under today's
            // header.
            text("Aujourd’hui").assertExists()
            // One row per session, its status being its last stage.
            compose.onNode(onPage("SOS") and hasText("Sécurité confirmée")).assertExists()
            compose.onNode(onPage("Escorte vers Gare de Lyon") and hasText("Arrivée confirmée")).assertExists()

            // performScrollTo brings the row into the visible part of the list before the click.
            text("Escorte vers Gare de Lyon").performScrollTo().performClick()
            // These texts are looked for outside every page, so a match can only come from the
            // opened sheet and not from a list row.
            listOf("Étapes", "Retour sécurisé activé", "Escorte terminée").forEach { compose.onNode(hasText(it) and outsidePages).assertExists() }
        }
    }

    @Test
    fun kindFilterLeavesOnlyTheChosenKind() {
        app.launchActivated().use { scenario ->
            recordSosAndEscort(scenario)
            // After the "Escortes" filter only the escort row remains: the SOS status and the
            // activation entry are gone. "Vigilances" matches nothing, because no vigilance was
            // recorded, so the empty state shows.
            text("Escortes").performClick()
            text("Escorte vers Gare de Lyon").assertExists()
            text("Sécurité confirmée").assertDoesNotExist()
            text("Application activee").assertDoesNotExist()
            text("Vigilances").performClick()
            text("Aucune activité").assertExists()
        }
    }

    @Test
    fun exportSendsTheEntriesThroughTheChooser() {
        app.launchActivated().use { scenario ->
            recordSosAndEscort(scenario)
            // Clears the activities already started during recording, so nextStartedActivity
            // returns the chooser opened by the export.
            shadowOf(application).clearNextStartedActivities()
            compose.onNodeWithContentDescription("Options de l’historique").performClick()
            compose.onNodeWithText("Exporter").performClick()

            val chooser = shadowOf(application).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            // The untyped getParcelableExtra is deprecated from API 33; the typed overload is not
            // used here.
            @Suppress("DEPRECATION")
            val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_SEND to "text/plain", send.action to send.type)
            val lines = send.getStringExtra(Intent.EXTRA_TEXT)!!.lines()
            assertEquals("Historique SafeReturn", lines[0])
            val entries = app.activity(scenario) { it.historyEntries }
            // Every entry, newest first, one line each.
            entries.forEachIndexed { index, entry -> assertTrue(lines[index + 1], lines[index + 1].contains(" · ${entry.title}")) }
            assertTrue(entries.map { it.title }.containsAll(listOf("SOS transmis", "Retour sécurisé activé", "Escorte terminée")))
        }
    }

    @Test
    fun emptyHistoryShowsTheEmptyState() {
        // launch rather than launchActivated, and nothing is recorded, so the history holds no
        // entries.
        app.launch().use {
            app.openTab(MainAppTab.HISTORY)
            text("Aucune activité").assertExists()
            text("Vos SOS, escortes et vigilances apparaîtront ici.").assertExists()
            // The summary line reads zero activities under the "Tout l’historique" scope.
            text("0 activités · Tout l’historique").assertExists()
        }
    }
}
