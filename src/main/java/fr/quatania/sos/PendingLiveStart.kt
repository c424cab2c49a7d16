/*
 * Holds an event id with an optional siren source as one value.
 */
package fr.quatania.sos

internal data class PendingLiveStart(
    val eventId: String,
    val sirenSource: SosSirenSource?
)
