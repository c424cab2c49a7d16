package fr.quatania.sos

import android.app.Application
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import fr.quatania.sos.location.CriticalLocationManager
import fr.quatania.sos.stubs.backend.BackendStandIn
import fr.quatania.sos.stubs.keystore.AndroidKeyStoreProvider
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * The app as its user runs it, for tests: the device keystore and the backend stand-in started,
 * MainActivity launched through the launcher intent, and (with [launchActivated]) the phone
 * activated by the QR payload that points at the stand-in.
 */
class AppRule : TestRule {
    val compose = createEmptyComposeRule()
    lateinit var backend: BackendStandIn
        private set
    private var codes = 0
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private var startId = 0

    private val resources = object : ExternalResource() {
        override fun before() {
            AndroidKeyStoreProvider.install()
            // MobileInteractionBus keeps what the centre and the service sent (open chat, messages, questions,
            // escort and SIA updates) for the life of the process: each run of the app starts without them.
            MobileInteractionBus::class.java.declaredFields.filter { it.name.startsWith("pending") || it.name == "chatOpened" }
                .forEach { field ->
                    field.isAccessible = true
                    when (val value = field.get(null)) {
                        is MutableList<*> -> value.clear()
                        is Boolean -> field.set(null, false)
                        else -> field.set(null, null)
                    }
                }
            backend = BackendStandIn().start()
        }

        override fun after() {
            services.values.forEach { it.destroy() }
            backend.shutdown()
            // CriticalLocationManager keeps the first context it is given for the life of the process,
            // and Robolectric gives each test a new application: the instance made here goes with it.
            CriticalLocationManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
    }

    override fun apply(base: Statement, description: Description): Statement =
        RuleChain.outerRule(resources).around(compose).apply(base, description)

    val context: Context get() = ApplicationProvider.getApplicationContext()

    fun launch(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(requireNotNull(context.packageManager.getLaunchIntentForPackage(context.packageName)))

    /** Launches the app and activates it against the backend stand-in as a scanned QR code does. */
    fun launchActivated(): ActivityScenario<MainActivity> {
        val scenario = launch()
        val payload = backend.activationPayload("TEST-${++codes}")
        scenario.onActivity { it.activateFromPayload(payload) }
        waitUntil { activity(scenario) { it.store.isActivated } }
        return scenario
    }

    fun <T> activity(scenario: ActivityScenario<MainActivity>, block: (MainActivity) -> T): T {
        var result: Result<T>? = null
        scenario.onActivity { result = runCatching { block(it) } }
        return requireNotNull(result).getOrThrow()
    }

    /** Lets the app run (main looper, frames, its network calls) until [condition] holds. */
    fun waitUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean) =
        compose.waitUntil(timeoutMillis) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /** The next intent the app started a service with [action], the ones before it passed over. */
    fun startedService(action: String): Intent {
        var started: Intent? = null
        waitUntil {
            started = generateSequence { shadowOf(context as Application).nextStartedService }.firstOrNull { it.action == action }
            started != null
        }
        return started!!
    }

    /** Runs [intent] in its service as the system does, the service created on its first intent. */
    fun runService(intent: Intent) {
        val controller = services.getOrPut(intent.component!!.className) {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildService(Class.forName(intent.component!!.className) as Class<Service>).create()
        }
        controller.withIntent(intent).startCommand(0, ++startId)
    }

    fun openTab(tab: MainAppTab) =
        compose.onNode(hasText(tab.label) and hasAnyAncestor(hasTestTag("main-tab-bar"))).performClick()
}
