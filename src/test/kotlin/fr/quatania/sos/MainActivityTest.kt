package fr.quatania.sos

import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import fr.quatania.sos.location.CriticalLocationManager
import fr.quatania.sos.stubs.keystore.AndroidKeyStoreProvider
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app started as its launcher starts it: the main screen, its tabs and the appearance choice. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun installKeystore() = AndroidKeyStoreProvider.install()

    /**
     * CriticalLocationManager keeps the first context it is given for the life of the process, and
     * Robolectric gives each test a new application: the instance the activity made goes with it.
     */
    @After
    fun forgetLocationManager() {
        CriticalLocationManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    private fun launch(): ActivityScenario<MainActivity> {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val intent = requireNotNull(context.packageManager.getLaunchIntentForPackage(context.packageName))
        return ActivityScenario.launch(intent)
    }

    private fun openTab(tab: MainAppTab) =
        compose.onNode(hasText(tab.label) and hasAnyAncestor(hasTestTag("main-tab-bar"))).performClick()

    @Test
    fun launcherStartShowsHomeTabAndTabBar() {
        launch().use {
            compose.onNodeWithTag("page-HOME").assertIsDisplayed()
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
                compose.onNodeWithTag("page-${tab.name}").assertIsDisplayed()
            }
        }
    }

    @Test
    fun appearanceChoiceIsKeptAcrossRestart() {
        launch().use {
            openTab(MainAppTab.SETTINGS)
            compose.onNodeWithText("Sombre").assertIsSelected()
            compose.onNodeWithText("Clair").performClick()
            compose.onNodeWithText("Clair").assertIsSelected()
        }
        launch().use {
            openTab(MainAppTab.SETTINGS)
            compose.onNodeWithText("Clair").assertIsSelected()
            compose.onNodeWithText("Sombre").assertIsNotSelected()
        }
    }
}
