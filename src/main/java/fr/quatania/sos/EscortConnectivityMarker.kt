/*
 * Declares a public, final class with no members, constructor parameters or explicit supertype.
 */
package fr.quatania.sos

class EscortConnectivityMarker
