/*
 * Immutable snapshot of the bridge screen, whose defaults describe a signed-out, idle start with
 * no spaces, location or test history.
 */
package fr.quatania.sos.ajaxbridge

data class AjaxBridgeState(
    val email: String = "",
    val password: String = "",
    val totp: String = "",
    val totpRequestId: String? = null,
    val isAuthenticated: Boolean = false,
    val sessionLabel: String = "Non connecte",
    val spaces: List<AjaxSpace> = emptyList(),
    val selectedSpaceId: String? = null,
    val currentLocationLabel: String = "GPS non lu",
    val statusLabel: String = "Aucun test",
    val isBusy: Boolean = false,
    val history: List<AjaxTestHistoryItem> = emptyList()
) {
    /**
     * Recomputed on every read by matching selectedSpaceId against spaces; null when no id is set
     * or no listed space has that id.
     */
    val selectedSpace: AjaxSpace?
        get() = spaces.firstOrNull { it.id == selectedSpaceId }
}
