/*
 * Carries an event id, its status, a nullable mobileStatus and a live-enabled flag.
 */
package fr.quatania.sos.network

data class MobileEventStatus(val eventId: String, val status: String, val mobileStatus: String?, val liveEnabled: Boolean)
