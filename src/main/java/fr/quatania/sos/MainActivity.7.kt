package fr.quatania.sos

import androidx.activity.ComponentActivity
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import fr.quatania.sos.location.CriticalLocationFix
import fr.quatania.sos.sia.MobileSiaConfig
import fr.quatania.sos.sia.MobileSiaSendResult
import fr.quatania.sos.sia.MobileSiaSender
import fr.quatania.sos.storage.SecureDeviceStore

class MainActivity : ComponentActivity() {

    companion object

    private lateinit var store: SecureDeviceStore
    private val snackbarHostState = SnackbarHostState()
    suspend fun runMobileSiaTransmissionTest(): Boolean {
        // The in-memory config wins; the stored JSON is used only when it is null.
        val config = getMobileSiaConfig() ?: MobileSiaConfig.fromJson(store.mobileSiaConfigJson)
        if (config == null || !config.enabled) {
            val raison = config?.disabledReason ?: "Sender SIA secours non synchronise"
            snackbarHostState.showSnackbar(raison)
            return false
        }
        // A blank test code is replaced only in the displayed text; the config sent is unchanged.
        val code = config.test.code.ifBlank { "602" }
        // A thrown send ends the test with false. Nothing is persisted or recorded in history.
        val result = runCatching {
            MobileSiaSender.sendTest(config, store.nextMobileSiaSequence())
        }.getOrElse { error ->
            snackbarHostState.showSnackbar("Transmission SIA $code impossible : ${error.message ?: "erreur sender"}", duration = SnackbarDuration.Long)
            return false
        }
        store.mobileSiaLastResultJson = result.toJson().toString()
        setMobileSiaLastResult(result)
        recordHistory(
            "SIA_MOBILE",
            if (result.acknowledged) "Test SIA $code acquitte" else "Test SIA $code en echec",
            "${result.endpoint ?: "receiver"} - ${result.status}"
        )
        val msg = if (result.acknowledged) {
            "Transmission SIA $code ACK : cela fonctionne"
        } else {
            "Transmission SIA $code non acquittee : ${result.error ?: result.status}"
        }
        snackbarHostState.showSnackbar(msg, duration = SnackbarDuration.Long)
        // A reply without acknowledgement is still stored and recorded, but counts as failure.
        return result.acknowledged
    }
    private suspend fun sendImmediateMobileSiaFallback(reason: String, initialFix: CriticalLocationFix?) {
        val config = getMobileSiaConfig() ?: MobileSiaConfig.fromJson(store.mobileSiaConfigJson)
        if (config == null || !config.enabled) {
            val raison = config?.disabledReason ?: "configuration absente"
            val message = "Mode dégradé : secours direct SIA DC-09 indisponible ($raison)."
            setSessionStatus(message)
            snackbarHostState.showSnackbar(message, duration = SnackbarDuration.Long)
            recordHistory("SIA_MOBILE", "Secours SIA indisponible", reason)
            return
        }
        setSessionStatus("Mode dégradé : envoi direct du SOS en SIA DC-09.")
        // The non-null assertion relies on the status set just above.
        snackbarHostState.showSnackbar(getSessionStatus()!!, duration = SnackbarDuration.Long)
        // Position falls back from the given fix to a recent fix, then the last known one. It may
        // still be null, and then the SOS goes out without coordinates.
        val fix = initialFix ?: getCriticalLocation().peekRecentFix() ?: getCriticalLocation().loadRecentLastKnown()
        val result = try {
            // A new sequence is drawn for each attempt, including attempts that throw.
            val sequence = store.nextMobileSiaSequence()
            MobileSiaSender.sendSosFallback(
                config,
                sequence,
                fix?.latitude,
                fix?.longitude
            )
        } catch (error: Exception) {
            val message = "Mode dégradé : échec du secours direct SIA DC-09 (${error.message ?: "erreur sender"})."
            setSessionStatus(message)
            recordHistory("SIA_MOBILE", "Secours SIA impossible", "$reason - ${error.message ?: ""}")
            snackbarHostState.showSnackbar(message, duration = SnackbarDuration.Long)
            // Unlike the test path, a send failure is rethrown after being shown and recorded, so
            // the caller also sees it.
            throw error
        }
        store.mobileSiaLastResultJson = result.toJson().toString()
        setMobileSiaLastResult(result)
        recordHistory(
            "SIA_MOBILE",
            if (result.acknowledged) "Secours SIA mobile acquitte" else "Secours SIA mobile en echec",
            "$reason - ${result.endpoint ?: "receiver"} - ${result.status}"
        )
        snackbarHostState.showSnackbar(
            if (result.acknowledged) {
                "Mode dégradé : SOS direct SIA DC-09 acquitté par le centre."
            } else {
                "Mode dégradé : SOS direct SIA DC-09 non acquitté : ${result.error ?: result.status}"
            },
            duration = SnackbarDuration.Long
        )
    }
}
