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
