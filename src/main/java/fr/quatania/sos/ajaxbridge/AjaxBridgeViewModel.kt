/*
 * Drives a debug screen that signs in to Ajax, lists spaces and sends a test panic, keeping
 * everything the UI shows in one Compose state object. The view model builds a chain of
 * collaborators: storage feeds the session manager, the session manager feeds the gRPC client, and
 * the repositories share that client. Network work goes through launchBusy on a main-thread
 * supervisor scope, which marks the state busy and turns exceptions into status text. A login can
 * end in a 2FA step that submitTotp completes using the saved request id, and both success paths
 * then reload spaces.
 */
package fr.quatania.sos.ajaxbridge

import android.content.Context

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import fr.quatania.sos.location.CriticalLocationManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AjaxBridgeViewModel(context: Context) {
    private val appContext = context.applicationContext
    private val storage = AjaxSecureStorage(appContext)
    private val sessionManager = AjaxSessionManager(storage)
    private val client = AjaxGrpcClient(sessionManager)
    private val authRepository = AjaxAuthRepository(client, sessionManager)
    private val spacesRepository = AjaxSpacesRepository(client)
    /**
     * The lambda reads the stored space id each time a panic is sent, so changes from selectSpace
     * and loadSpacesInternal take effect without rebuilding the repository.
     */
    private val panicRepository = AjaxPanicRepository(client) { storage.selectedSpaceId }
    private val locationManager = CriticalLocationManager.get(appContext)
    /**
     * SupervisorJob stops one failed launch from cancelling the others, and Main keeps every state
     * write on the UI thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Starts from what storage already holds (session email, selection, history), so a restart
     * shows the previous session without a new login.
     */
    var state by mutableStateOf(
        AjaxBridgeState(
            email = sessionManager.session?.email ?: "",
            isAuthenticated = sessionManager.isAuthenticated,
            sessionLabel = if (sessionManager.isAuthenticated) "Session stockee" else "Non connecte",
            selectedSpaceId = storage.selectedSpaceId,
            history = storage.loadHistory()
        )
    )
        private set

    /**
     * Spaces are fetched here only when a stored session exists, since the request needs
     * authentication.
     */
    init {
        refreshLocation()
        if (sessionManager.isAuthenticated) refreshSpaces()
    }

    /**
     * After cancel, work launched from this scope no longer runs, so the view model should not be
     * used again.
     */
    fun clear() {
        scope.cancel()
    }

    fun setEmail(value: String) {
        state = state.copy(email = value)
    }

    fun setPassword(value: String) {
        state = state.copy(password = value)
    }

    fun setTotp(value: String) {
        state = state.copy(totp = value)
    }

    /**
     * Storage is written first so the panic repository's lambda sees the new id right away.
     */
    fun selectSpace(spaceId: String) {
        storage.selectedSpaceId = spaceId
        state = state.copy(selectedSpaceId = spaceId)
    }

    fun login() {
        val email = state.email.trim()
        val password = state.password
        // Only the email is trimmed, and the password is checked exactly as typed.
        if (email.isBlank() || password.isBlank()) {
            state = state.copy(statusLabel = "Email et mot de passe requis")
            return
        }
        launchBusy("Connexion Ajax...") {
            when (val result = authRepository.login(email, password)) {
                is AjaxLoginResult.Success -> {
                    state = state.copy(
                        password = "",
                        isAuthenticated = true,
                        sessionLabel = "Connecte ${result.session.userHexId}",
                        statusLabel = "Connexion reussie",
                        totpRequestId = null
                    )
                    // Runs inside the same busy block, so isBusy stays true until spaces arrive,
                    // and a listing error replaces the success label.
                    loadSpacesInternal()
                }
                is AjaxLoginResult.TotpRequired -> {
                    state = state.copy(
                        totpRequestId = result.requestId,
                        statusLabel = "Code 2FA requis",
                        sessionLabel = "2FA requise"
                    )
                }
                is AjaxLoginResult.Failure -> {
                    state = state.copy(statusLabel = result.message, sessionLabel = "Echec", isAuthenticated = false)
                }
            }
        }
    }

    fun submitTotp() {
        val requestId = state.totpRequestId
        // Returns without any status message when there is no pending 2FA request or the code is
        // blank.
        if (requestId.isNullOrBlank() || state.totp.isBlank()) return
        launchBusy("Validation 2FA...") {
            when (val result = authRepository.loginTotp(state.email, requestId, state.totp)) {
                is AjaxLoginResult.Success -> {
                    state = state.copy(
                        isAuthenticated = true,
                        password = "",
                        totp = "",
                        totpRequestId = null,
                        sessionLabel = "Connecte ${result.session.userHexId}",
                        statusLabel = "2FA validee"
                    )
                    loadSpacesInternal()
                }
                is AjaxLoginResult.TotpRequired -> {
                    // The request id is kept so the user can enter another code.
                    state = state.copy(statusLabel = "2FA encore requise")
                }
                is AjaxLoginResult.Failure -> {
                    state = state.copy(statusLabel = result.message)
                }
            }
        }
    }

    fun refreshSpaces() {
        launchBusy("Lecture espaces Ajax...") { loadSpacesInternal() }
    }

    fun refreshLocation() {
        scope.launch {
            // Location lookup runs on IO. A recent fix is preferred over the last known position.
            // For example, an accuracy of 12.7 is truncated to "+/- 12 m", and a missing accuracy
            // shows 0.
            val location = withContext(Dispatchers.IO) {
                locationManager.peekRecentFix() ?: locationManager.loadRecentLastKnown()
            }
            state = state.copy(
                currentLocationLabel = location?.let {
                    "GPS disponible +/- ${it.accuracy?.toInt() ?: 0} m"
                } ?: "GPS indisponible"
            )
        }
    }

    fun testPanic(useLocation: Boolean) {
        val selectedSpace = state.selectedSpace
        if (selectedSpace == null) {
            state = state.copy(statusLabel = "Selectionner un espace Ajax")
            return
        }
        launchBusy("Envoi Panic Ajax...") {
            val location = if (useLocation) {
                withContext(Dispatchers.IO) {
                    locationManager.peekRecentFix() ?: locationManager.loadRecentLastKnown()
                }?.let { fix ->
                    AjaxPanicLocation.fromFix(fix)
                }
            } else {
                null
            }
            // Failures become a status instead of propagating, so a history entry is written even
            // when the panic fails.
            val status = try {
                panicRepository.triggerPanicFromExternalSource(
                    source = "ajax_bridge_debug_button",
                    location = location
                )
            } catch (error: AjaxBridgeException) {
                error.status
            } catch (_: Exception) {
                AjaxPanicStatus.ERROR
            }
            val label = status.userLabel()
            // History is appended before state reloads it from storage, so the new entry appears
            // in the list.
            storage.appendHistory(
                AjaxTestHistoryItem(
                    at = System.currentTimeMillis(),
                    source = "ajax_bridge_debug_button",
                    spaceId = selectedSpace.id,
                    spaceName = selectedSpace.name,
                    withLocation = location != null,
                    status = status,
                    detail = label
                )
            )
            // With no location sent, the previous GPS label stays as it was.
            state = state.copy(
                statusLabel = label,
                currentLocationLabel = location?.let {
                    "GPS disponible +/- ${it.accuracy?.toInt() ?: 0} m"
                } ?: state.currentLocationLabel,
                history = storage.loadHistory()
            )
        }
    }

    /**
     * Runs synchronously, outside launchBusy. The email and history stay in state.
     */
    fun logout() {
        sessionManager.clear()
        state = state.copy(
            isAuthenticated = false,
            sessionLabel = "Deconnecte",
            spaces = emptyList(),
            selectedSpaceId = null,
            statusLabel = "Session locale effacee"
        )
    }

    /**
     * For example, a stored "b" with spaces [a, b] stays "b". A stored "c" falls back to "a". An
     * empty list stores null.
     */
    private suspend fun loadSpacesInternal() {
        val spaces = spacesRepository.listSpaces()
        // Keep the stored selection if it still exists, otherwise fall back to the first space.
        val selected = state.selectedSpaceId?.takeIf { selectedId -> spaces.any { it.id == selectedId } }
            ?: spaces.firstOrNull()?.id
        storage.selectedSpaceId = selected
        state = state.copy(
            spaces = spaces,
            selectedSpaceId = selected,
            statusLabel = if (spaces.isEmpty()) "Aucun espace Ajax" else "${spaces.size} espace(s) Ajax"
        )
    }

    /**
     * Every network action shares this wrapper: it shows the label, runs the block and reports an
     * AjaxBridgeException by its status label or any other error by its message.
     */
    private fun launchBusy(label: String, block: suspend () -> Unit) {
        scope.launch {
            state = state.copy(isBusy = true, statusLabel = label)
            try {
                block()
            } catch (error: AjaxBridgeException) {
                state = state.copy(statusLabel = error.status.userLabel())
            } catch (error: Exception) {
                state = state.copy(statusLabel = error.message ?: "Erreur Ajax")
            } finally {
                // Copying the current state clears only the busy flag, so status text set by the
                // block or the catch survives.
                state = state.copy(isBusy = false)
            }
        }
    }
}
