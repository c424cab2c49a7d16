package fr.quatania.sos

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import fr.quatania.sos.network.AccountCapabilities
import fr.quatania.sos.network.AccountSession
import fr.quatania.sos.stubs.backend.BackendStandIn
import org.junit.After
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The account dialog against the backend stand-in, composed on its own. */
@RunWith(RobolectricTestRunner::class)
class MobileAccountDialogTest {
    /**
     * Hosts the dialog on an empty activity rather than MainActivity, so nothing else from the app
     * is composed around it.
     */
    private val compose = createAndroidComposeRule(ComponentActivity::class.java)

    // The app's manifest declares no ComponentActivity: it is registered for the test run only.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(TestRule { base, _ ->
        object : Statement() {
            // This outer rule runs before the compose rule launches its activity, so the activity
            // resolves by the time the compose rule starts it.
            override fun evaluate() {
                val context = ApplicationProvider.getApplicationContext<android.app.Application>()
                shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }).around(compose)

    private var backend: BackendStandIn? = null

    @After
    fun stop() {
        backend?.shutdown()
    }

    @Test
    fun accountDialogRegistersWithTheMailedCodeThenLogsIn() {
        val server = BackendStandIn().start().also { backend = it }
        val sessions = mutableListOf<AccountSession>()
        compose.setContent {
            // The fifth argument receives each AccountSession that is created. It is collected in
            // sessions, so registration and each successful login add one entry.
            MobileAccountDialog(server.httpsUrl, AccountCapabilities(true, true, true), null, {}, { sessions += it }, {})
        }
        compose.onNode(hasSetTextAction() and hasText("E-mail (@organisation.example)")).performTextInput("marie@example.fr")
        compose.onNodeWithText("Envoyer le code").performClick()
        compose.waitUntil(10_000) { server.lastMailedCode("marie@example.fr") != null && compose.onAllNodes(hasText("Code à 8 chiffres")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction() and hasText("Code à 8 chiffres")).performTextInput(server.lastMailedCode("marie@example.fr")!!)
        compose.onNode(hasSetTextAction() and hasText("Nom affiché")).performTextInput("Marie")
        compose.onNode(hasSetTextAction() and hasText("Mot de passe")).performTextInput("motdepasse-solide")
        compose.onNodeWithText("Créer").performClick()
        // Registration ends with exactly one session, and the dialog then offers the login link.
        compose.waitUntil(10_000) { sessions.size == 1 && compose.onAllNodes(hasText("Déjà un compte ? Se connecter")).fetchSemanticsNodes().isNotEmpty() }

        // Login: passwords under 12 characters are not sent; a wrong one shows the backend's refusal.
        // The link may sit below the dialog's visible part on a small screen: clicked through its action.
        compose.onNodeWithText("Déjà un compte ? Se connecter").performSemanticsAction(SemanticsActions.OnClick)
        val password = compose.onNode(hasSetTextAction() and hasText("Mot de passe"))
        // "court" is 5 characters, below the 12 needed, so the login button stays disabled.
        password.performTextInput("court")
        compose.onNodeWithText("Connexion").assertIsNotEnabled()
        // Replacement rather than input, which would append to "court".
        password.performTextReplacement("mauvais-mot-de-passe")
        compose.onNodeWithText("Connexion").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Identifiants invalides")).fetchSemanticsNodes().isNotEmpty() }
        password.performTextReplacement("motdepasse-solide")
        compose.onNodeWithText("Connexion").performClick()
        // Only the correct password adds a second session; the refused attempt adds none.
        compose.waitUntil(10_000) { sessions.size == 2 }
        // Each login yields its own token, so the second one differs from the one returned at
        // registration.
        assertNotEquals(sessions[0].token, sessions[1].token)
    }
}
