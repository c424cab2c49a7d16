/*
 * Holds the event id, dashboard URL and status that triggerSos reads.
 */
package fr.quatania.sos.network

data class SosResult(val eventId: String, val dashboardUrl: String, val status: String)
