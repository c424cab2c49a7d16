package fr.quatania.sos

import android.content.Context
import android.graphics.Bitmap
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import fr.quatania.sos.stubs.ajax.AjaxGatewayStub
import fr.quatania.sos.stubs.backend.BackendStandIn
import fr.quatania.sos.stubs.keystore.AndroidKeyStoreProvider
import fr.quatania.sos.stubs.sia.SiaReceiverStub
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start, not a test (the test command does not run it; the README gives its command):
 * the device keystore, the SIA receiver, the Ajax gateway and the backend stand-ins started on this
 * machine (the Ajax bridge pointed at its gateway by the system property its client reads), then
 * MainActivity launched through the launcher intent under Robolectric. The activation QR code's
 * text is handed to the activity as its scanner hands it, the app runs for a few seconds, then
 * the texts of the main screen are printed and a screenshot is written to target/app-start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        AndroidKeyStoreProvider.install()
        val sia = SiaReceiverStub()
        val ajax = AjaxGatewayStub()
        System.setProperty("fr.quatania.sos.ajax.gateway", ajax.url)
        val backend = BackendStandIn().start()
        try {
            backend.siaReceiver = sia.host to sia.port
            backend.addActivationCode(ACTIVATION_CODE)
            println("SIA receiver: ${sia.host}:${sia.port}   Ajax gateway: ${ajax.url}   backend: ${backend.httpsUrl}")
            val context = ApplicationProvider.getApplicationContext<Context>()
            // The device runs with animations off, as a host for screenshots does: the home orb then
            // stays still instead of asking for a new frame on every frame.
            Settings.Global.putFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
            val launch = requireNotNull(context.packageManager.getLaunchIntentForPackage(context.packageName))
            // The home screen animates without end: its frames are driven here rather than waited for.
            compose.mainClock.autoAdvance = false
            ActivityScenario.launch<MainActivity>(launch).use { scenario ->
                scenario.onActivity { it.activateFromPayload(backend.activationPayload(ACTIVATION_CODE)) }
                var activated = false
                runFor(ACTIVATION_TIMEOUT_MILLIS) {
                    scenario.onActivity { activated = it.store.isActivated }
                    activated
                }
                check(activated) { "The app did not activate against the backend stand-in" }
                // A few seconds of the running app: device config, notifications, centre reachability.
                runFor(RUN_MILLIS) { false }
                printScreenTexts()
                writeScreenshot(File("target/app-start.png"))
            }
        } finally {
            backend.shutdown()
            ajax.close()
            sia.close()
        }
    }

    /** Runs the main looper and the frames for up to [millis] of real time, until [done]. */
    private fun runFor(millis: Long, done: () -> Boolean) {
        val until = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < until && !done()) {
            shadowOf(Looper.getMainLooper()).idleFor(FRAME_MILLIS, TimeUnit.MILLISECONDS)
            compose.mainClock.advanceTimeBy(FRAME_MILLIS)
            Thread.sleep(FRAME_MILLIS)
        }
    }

    private fun printScreenTexts() {
        println("Main screen:")
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes()
            .forEach { node ->
                node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")?.let { println("  $it") }
            }
    }

    private fun writeScreenshot(file: File) {
        file.parentFile?.mkdirs()
        val bitmap = compose.onRoot().captureToImage().asAndroidBitmap()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }

    companion object {
        private const val ACTIVATION_CODE = "START-0001"
        private const val RUN_MILLIS = 5_000L
        private const val ACTIVATION_TIMEOUT_MILLIS = 20_000L
        private const val FRAME_MILLIS = 50L

        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false")
            val result = JUnitCore.runClasses(AppStart::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
