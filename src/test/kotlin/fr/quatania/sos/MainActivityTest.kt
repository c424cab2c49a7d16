/*
 * Launches MainActivity through AppRule the way the launcher does and checks the home page and the
 * labels of every MainAppTab in the tab bar. It then visits each tab in turn. Finally it checks
 * that a light or dark choice made in settings survives a second launch.
 */
package fr.quatania.sos

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app started as its launcher starts it: the main screen, its tabs and the appearance choice. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val app = AppRule()
    private val compose get() = app.compose

    private fun launch() = app.launch()

    private fun openTab(tab: MainAppTab) = app.openTab(tab)

    @Test
    fun launcherStartShowsHomeTabAndTabBar() {
        launch().use {
            compose.onNodeWithTag("page-HOME").assertIsDisplayed()
            // Each label is matched inside the "main-tab-bar" subtree, so page texts with the same
            // words do not count.
            MainAppTab.entries.forEach { tab ->
                compose.onNode(hasText(tab.label) and hasAnyAncestor(hasTestTag("main-tab-bar"))).assertIsDisplayed()
            }
        }
    }

    @Test
    fun selectingEachTabShowsIt() {
        launch().use {
            (MainAppTab.entries.drop(1) + MainAppTab.HOME).forEach { tab ->
                openTab(tab)
                // Every tab except HOME is visited first and HOME comes last, so each pass is a
                // real change of tab.
                compose.onNodeWithTag("page-${tab.name}").assertIsDisplayed()
            }
        }
    }

    @Test
    fun appearanceChoiceIsKeptAcrossRestart() {
        launch().use {
            openTab(MainAppTab.SETTINGS)
            // Dark is what a fresh install shows as selected.
            compose.onNodeWithText("Sombre").assertIsSelected()
            compose.onNodeWithText("Clair").performClick()
            compose.onNodeWithText("Clair").assertIsSelected()
        }
        // A second launch after the first scenario is closed, so the selection can only come from
        // the saved preference.
        launch().use {
            openTab(MainAppTab.SETTINGS)
            compose.onNodeWithText("Clair").assertIsSelected()
            compose.onNodeWithText("Sombre").assertIsNotSelected()
        }
    }
}
