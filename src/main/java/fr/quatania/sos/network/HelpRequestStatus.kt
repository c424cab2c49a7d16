/*
 * Carries an event id, its status string and a live-enabled flag, none of them defaulted.
 */
package fr.quatania.sos.network

data class HelpRequestStatus(val eventId: String, val status: String, val liveEnabled: Boolean)
