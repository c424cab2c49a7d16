package fr.quatania.sos.network

/**
 * An event the centre closed while the user's safety is still to be confirmed.
 */
data class PendingSafetyConfirmation(val eventId: String, val eventType: String)
