/*
 * Checks SecureDeviceStore, which keeps device and account state in the EncryptedSharedPreferences
 * file sos_device_store. Its master key is held in the AndroidKeyStore. The keystore provider is
 * installed before each test, and storedKeys opens the same file with the same schemes to list the
 * decrypted key names. Tests cover four areas: saving an account session and reading it back,
 * which keys clearActivation keeps or drops, the 100-entry history cap, and the button actions
 * stored per press with their defaults and favorite clearing.
 */
package fr.quatania.sos.storage

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import androidx.test.core.app.ApplicationProvider
import fr.quatania.sos.AppNotificationSound
import fr.quatania.sos.HelpFlowState
import fr.quatania.sos.HistorySessionKind
import fr.quatania.sos.HistorySessionRef
import fr.quatania.sos.HistorySessionStage
import fr.quatania.sos.SosSirenSource
import fr.quatania.sos.appendAppHistory
import fr.quatania.sos.bluetooth.BluButtonAction
import fr.quatania.sos.bluetooth.BluButtonActionConfig
import fr.quatania.sos.bluetooth.ShellyButtonPress
import fr.quatania.sos.readAppHistory
import fr.quatania.sos.stubs.keystore.AndroidKeyStoreProvider
import java.security.KeyStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SecureDeviceStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Installed before each test so MasterKey can create and find its key under the
     * AndroidKeyStore type.
     */
    @Before
    fun installKeystore() = AndroidKeyStoreProvider.install()

    /** The key names of the store's file, read back through the same encryption as the app. */
    private fun storedKeys(): Set<String> = EncryptedSharedPreferences.create(
        context,
        "sos_device_store",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    ).all.keys

    @Test
    fun accountSessionIsSavedEncryptedAndReadBack() {
        val before = System.currentTimeMillis()
        // Written through one instance and read through a fresh one, so the values must come from
        // the file rather than from the first object.
        assertTrue(SecureDeviceStore(context).saveAccountSession("https://centre.test", "device-7", "token-7", "logout-7"))

        val store = SecureDeviceStore(context)
        assertTrue(store.isActivated)
        assertEquals("https://centre.test", store.apiBaseUrl)
        assertEquals("device-7", store.deviceId)
        assertEquals("token-7", store.mobileToken)
        assertEquals("logout-7", store.accountLogoutKey)
        // activatedAt is a millisecond time taken during the save, so it is at least the time read
        // just before.
        assertTrue(store.activatedAt >= before)
        // The master key sits in the (stand-in) Android Keystore, and the file on disk holds
        // neither the key names nor the values in plain text.
        val keystore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        assertTrue(keystore.containsAlias(MasterKey.DEFAULT_MASTER_KEY_ALIAS))
        // Read as plain preferences, the same file shows only encrypted key names and values.
        val raw = context.getSharedPreferences("sos_device_store", Context.MODE_PRIVATE).all
        assertFalse(raw.keys.any { it.contains("mobile_token") })
        assertFalse(raw.values.any { it.toString().contains("token-7") })
    }

    @Test
    fun clearActivationKeepsDeviceSettingsAndDropsAccountDataOnlyWhenAsked() {
        val store = SecureDeviceStore(context)
        store.saveAccountSession("https://centre.test", "device-7", "token-7", "logout-7")
        store.activeEventId = "event-1"
        store.activeEscortId = "escort-1"
        store.helpFlowState = HelpFlowState.REQUEST_SENT
        store.helpRequestEventId = "help-1"
        store.mobileSiaConfigJson = "{}"
        // Advances the SIA sequence so that its reset to 1 after clearing can be observed.
        store.nextMobileSiaSequence()
        store.updateExternalButtonMode("wkf300")
        store.updateMobileAppMode("escort")
        store.escortDestinationLabel = "Maison"
        store.bluButtonAddress = "AA:BB"
        store.setSirenEnabled(SosSirenSource.SCREEN, false)
        store.setNotificationSoundEnabled(AppNotificationSound.CENTER, false)
        store.appSilentModeEnabled = true
        store.emergencyContacts = "[]"
        store.escortSecurityCode = "1234"
        appendAppHistory(store, "SOS", "SOS envoyé")

        assertTrue(store.clearActivation())
        val deviceSettings = setOf(
            "escort_destination_label", "blu_button_address", "siren_SCREEN",
            "notification_sound_CENTER", "app_silent_mode_enabled",
        )
        // This account data survives a plain clearActivation and is dropped only when a pending
        // logout is given.
        val accountData = setOf("emergency_contacts", "escort_security_code", "app_history")
        // Everything else is gone after clearing, including the session, the event, escort and
        // help ids, the SIA config and sequence, and both mode settings.
        assertEquals(deviceSettings + accountData, storedKeys())
        assertFalse(store.isActivated)
        assertEquals(HelpFlowState.NORMAL, store.helpFlowState)
        assertEquals(1, store.nextMobileSiaSequence())
        // Cleared values read back as defaults: the NORMAL help flow, a SIA sequence restarting at
        // 1, and the store's default external button mode.
        assertEquals(SecureDeviceStore.EXTERNAL_BUTTON_SHELLY, store.externalButtonMode)

        // A queued logout also drops the account's data and is kept under its own key.
        assertTrue(store.clearActivation(pendingLogout = """{"key":"logout-7"}"""))
        val pending = store.pendingLogouts()
        assertEquals(listOf("""{"key":"logout-7"}"""), pending.values.toList())
        // pendingLogouts maps each stored key to its JSON. Those keys are the only ones beside the
        // device settings, which shows the account data was dropped.
        assertEquals(deviceSettings + pending.keys, storedKeys())
    }

    @Test
    fun historyKeepsTheHundredNewestEntriesWithTheirSession() {
        val store = SecureDeviceStore(context)
        // The loop writes 105 entries with a growing createdAt, so entry 105 is the newest.
        for (index in 1..105) {
            appendAppHistory(
                store, "ESCORT", "Entrée $index",
                session = HistorySessionRef.escort("escort-$index", "VIGILANCE", HistorySessionStage.LOCAL_ARRIVAL, "Gare"),
                createdAt = index * 1000L,
            )
        }
        val history = readAppHistory(store)
        assertEquals(100, history.size)
        assertEquals("Entrée 105", history.first().title)
        // The list is newest first and capped at 100. Entries 1 to 5 are dropped, and the oldest
        // one kept is entry 6.
        assertEquals("Entrée 6", history.last().title)
        // The session reference round-trips, with the string VIGILANCE read back as
        // HistorySessionKind.VIGILANCE.
        assertEquals(
            HistorySessionRef("escort-105", HistorySessionKind.VIGILANCE, HistorySessionStage.LOCAL_ARRIVAL, "Gare"),
            history.first().session,
        )
    }

    @Test
    fun bluButtonActionConfigIsReadBackAfterAWrite() {
        SecureDeviceStore(context).setBluButtonActionConfig(
            ShellyButtonPress.TRIPLE_PRESS,
            BluButtonActionConfig(BluButtonAction.ESCORT, "favorite-1"),
        )
        // A fresh instance shows the config was persisted and not just held in memory.
        val store = SecureDeviceStore(context)
        assertEquals(BluButtonActionConfig(BluButtonAction.ESCORT, "favorite-1"), store.getBluButtonActionConfig(ShellyButtonPress.TRIPLE_PRESS))
        // Presses never written fall back to their defaults.
        assertEquals(BluButtonActionConfig(BluButtonAction.SOS), store.getBluButtonActionConfig(ShellyButtonPress.LONG_PRESS))
        assertEquals(BluButtonActionConfig(BluButtonAction.NONE), store.getBluButtonActionConfig(ShellyButtonPress.SINGLE_PRESS))
    }

    @Test
    fun deletedFavoriteIsClearedFromEveryPressIncludingTheSharedDoublePressKey() {
        val store = SecureDeviceStore(context)
        store.bluButtonFavoriteId = "favorite-1"
        store.setBluButtonActionConfig(ShellyButtonPress.SINGLE_PRESS, BluButtonActionConfig(BluButtonAction.ESCORT, "favorite-1"))
        store.setBluButtonActionConfig(ShellyButtonPress.TRIPLE_PRESS, BluButtonActionConfig(BluButtonAction.ESCORT, "favorite-2"))
        // DOUBLE_PRESS has no key of its own and reads the shared favorite.
        assertEquals("favorite-1", store.getBluButtonActionConfig(ShellyButtonPress.DOUBLE_PRESS).favoriteId)

        // Clearing favorite-1 removes it from every press that names it, including the shared key
        // that DOUBLE_PRESS reads. TRIPLE_PRESS names favorite-2 and keeps it.
        store.clearBluButtonFavorite("favorite-1")
        assertNull(store.getBluButtonActionConfig(ShellyButtonPress.SINGLE_PRESS).favoriteId)
        assertNull(store.getBluButtonActionConfig(ShellyButtonPress.DOUBLE_PRESS).favoriteId)
        assertNull(store.bluButtonFavoriteId)
        assertEquals("favorite-2", store.getBluButtonActionConfig(ShellyButtonPress.TRIPLE_PRESS).favoriteId)
    }
}
