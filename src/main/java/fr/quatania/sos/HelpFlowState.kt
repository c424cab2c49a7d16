package fr.quatania.sos

/**
 * Progress of a help request, from the home screen's point of view. The name is stored in the
 * device store, so a flow survives a restart of the app.
 */
enum class HelpFlowState {
    NORMAL,
    REQUEST_SENT,
    CENTER_CONNECTED,
    ASSISTANCE_ACTIVE,
}

/**
 * The help flow state that a help request's event status on the server stands for: the operator
 * opening it connects the centre, the live session starting means assistance is active, closing
 * or cancelling it ends the flow; any other status means the request is still waiting.
 */
internal fun helpFlowStateForServerStatus(status: String): HelpFlowState = when (status) {
    "OPERATOR_OPENED" -> HelpFlowState.CENTER_CONNECTED
    "LIVE_STARTED" -> HelpFlowState.ASSISTANCE_ACTIVE
    "CLOSED", "CANCELLED" -> HelpFlowState.NORMAL
    else -> HelpFlowState.REQUEST_SENT
}
