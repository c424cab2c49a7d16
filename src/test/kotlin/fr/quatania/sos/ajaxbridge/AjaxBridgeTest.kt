/*
 * Tests the panic bridge end to end against a local gateway holding one account, which has two
 * spaces and a second-factor code. The view model is driven through setters and login. Its state
 * is polled on the main looper until it settles, then read. A headless trigger then reuses the
 * session and the space saved by the interactive login. setUp must install the keystore and
 * publish the gateway url before any bridge object is built; tearDown undoes both.
 */
package fr.quatania.sos.ajaxbridge

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import fr.quatania.sos.stubs.ajax.AjaxGatewayStub
import fr.quatania.sos.stubs.keystore.AndroidKeyStoreProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AjaxBridgeTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val gateway = AjaxGatewayStub()

    @Before
    fun setUp() {
        // Installed before anything reads or writes the secure storage the bridge keeps its
        // session in.
        AndroidKeyStoreProvider.install()
        gateway.addUser(
            AjaxGatewayStub.User(
                email = "claire@example.fr",
                password = "Secret-2026",
                userHexId = "5A3F09C1",
                spaces = listOf(AjaxGatewayStub.Space("SP-1", "Maison"), AjaxGatewayStub.Space("SP-2", "Bureau")),
                totpCode = "492817",
            )
        )
        // A JVM-wide property, so tearDown clears it to keep it out of later tests in the same
        // process.
        System.setProperty("fr.quatania.sos.ajax.gateway", gateway.url)
    }

    @After
    fun tearDown() {
        System.clearProperty("fr.quatania.sos.ajax.gateway")
        gateway.close()
    }

    /** Runs the main looper (the view model's dispatcher) until the state matches. */
    private fun AjaxBridgeViewModel.awaitState(condition: (AjaxBridgeState) -> Boolean): AjaxBridgeState {
        // Wall-clock deadline: the main looper's clock does not move with real time, so it cannot
        // bound this loop.
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            // A busy state is never returned, even when it already matches, so callers read a
            // settled state.
            if (!state.isBusy && condition(state)) return state
            // The sleep gives work off the main looper time to answer before the next check.
            Thread.sleep(20)
        }
        throw AssertionError("state not reached: $state")
    }

    @Test
    fun loginWithTwoFactorListsSpacesAndSendsPanics() {
        val vm = AjaxBridgeViewModel(app)
        vm.setEmail("claire@example.fr")
        vm.setPassword("Secret-2026")
        vm.login()
        // The first login only asks for the second factor. Its request id is what submitTotp
        // answers.
        assertEquals("Code 2FA requis", vm.awaitState { it.totpRequestId != null }.statusLabel)

        vm.setTotp("492817")
        vm.submitTotp()
        val signedIn = vm.awaitState { it.spaces.isNotEmpty() }
        assertTrue(signedIn.isAuthenticated)
        assertEquals("Connecte 5A3F09C1", signedIn.sessionLabel)
        assertEquals(listOf("Maison", "Bureau"), signedIn.spaces.map { it.name })
        // The first listed space is selected by default.
        assertEquals("SP-1", signedIn.selectedSpaceId)

        vm.selectSpace("SP-2")
        vm.testPanic(useLocation = false)
        val tested = vm.awaitState { it.history.isNotEmpty() }
        assertEquals("Succes", tested.statusLabel)
        assertEquals(AjaxPanicStatus.SUCCESS, tested.history.first().status)
        // Without a location, the panic carries two nulls for latitude and longitude.
        assertEquals(AjaxGatewayStub.Panic("5A3F09C1", "SP-2", null, null), gateway.panics.single())
        // Clears the view model's displayed state; the trigger below must still find the session
        // in storage.
        vm.clear()

        // Headless, as the WKF300 press sends it, with the stored session and space.
        val result = runBlocking { AjaxExternalPanicSender(app).trigger("wkf300", AjaxPanicLocation(45.764, 4.8357)) }
        assertEquals(AjaxPanicStatus.SUCCESS, result.status)
        assertEquals(AjaxGatewayStub.Panic("5A3F09C1", "SP-2", 45.764, 4.8357), gateway.panics.last())
        // The history is read back through a new storage object, so the source was persisted and
        // not only held in memory.
        assertEquals("wkf300", AjaxSecureStorage(app).loadHistory().first().source)
    }

    @Test
    fun wrongPasswordShowsTheGatewayRefusal() {
        val vm = AjaxBridgeViewModel(app)
        vm.setEmail("claire@example.fr")
        // Differs from the account's password only in letter case.
        vm.setPassword("secret-2026")
        vm.login()
        // statusLabel is the screen's "Dernier resultat" line.
        val state = vm.awaitState { it.sessionLabel == "Echec" }
        assertEquals("Identifiants invalides", state.statusLabel)
        assertFalse(state.isAuthenticated)
        assertEquals(null, state.totpRequestId)
        vm.clear()
    }
}
