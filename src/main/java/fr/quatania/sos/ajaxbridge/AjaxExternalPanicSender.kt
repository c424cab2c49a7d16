/*
 * Sends a panic alarm on behalf of an outside caller and records the outcome in stored history.
 * The constructor wires storage, session manager, gRPC client and repository once, and the
 * repository reads the selected space id from storage on demand. trigger first checks for a saved
 * session and a selected space, sends only when both exist, turns send failures into a result,
 * then appends one history entry built from that result.
 */
package fr.quatania.sos.ajaxbridge

import android.content.Context
import kotlinx.coroutines.CancellationException

class AjaxExternalPanicSender(context: Context) {
    private val storage = AjaxSecureStorage(context.applicationContext)
    private val sessionManager = AjaxSessionManager(storage)
    private val client = AjaxGrpcClient(sessionManager)
    /**
     * The lambda reads storage at each call, so a space selected after this sender was built is
     * still used.
     */
    private val panicRepository = AjaxPanicRepository(
        client = client,
        selectedSpaceIdProvider = { storage.selectedSpaceId }
    )

    /**
     * A missing session is checked first, so with neither a session nor a space the status is
     * ERROR. Send failures come back as results, but a cancellation is rethrown and no history
     * entry is written.
     */
    suspend fun trigger(source: String, location: AjaxPanicLocation?): AjaxExternalPanicResult {
        val session = storage.loadSession()
        val spaceId = storage.selectedSpaceId
        val result = when {
            session == null -> AjaxExternalPanicResult(
                status = AjaxPanicStatus.ERROR,
                detail = "Session Ajax absente",
                spaceId = spaceId,
                withLocation = location != null
            )
            // isNullOrBlank also rejects an empty or whitespace-only id, giving SPACE_NOT_FOUND
            // without calling the repository.
            spaceId.isNullOrBlank() -> AjaxExternalPanicResult(
                status = AjaxPanicStatus.SPACE_NOT_FOUND,
                detail = "Espace Ajax non selectionne",
                spaceId = spaceId,
                withLocation = location != null
            )
            else -> {
                try {
                    val status = panicRepository.triggerPanicFromExternalSource(source, location)
                    AjaxExternalPanicResult(
                        status = status,
                        detail = status.userLabel(),
                        spaceId = spaceId,
                        withLocation = location != null
                    )
                } catch (throwable: Throwable) {
                    // Any failure but a cancellation becomes a result instead of propagating; only
                    // AjaxBridgeException keeps its own status.
                    if (throwable is CancellationException) throw throwable
                    val status = (throwable as? AjaxBridgeException)?.status ?: AjaxPanicStatus.ERROR
                    AjaxExternalPanicResult(
                        status = status,
                        detail = status.userLabel(),
                        spaceId = spaceId,
                        withLocation = location != null
                    )
                }
            }
        }

        // spaceName falls back to "Ajax" only for a null id; for example, null stores spaceId ""
        // and spaceName "Ajax", while a blank id "  " is stored unchanged in both fields.
        storage.appendHistory(
            AjaxTestHistoryItem(
                at = System.currentTimeMillis(),
                source = source,
                spaceId = result.spaceId.orEmpty(),
                spaceName = result.spaceId ?: "Ajax",
                withLocation = result.withLocation,
                status = result.status,
                detail = result.detail
            )
        )

        return result
    }
}
