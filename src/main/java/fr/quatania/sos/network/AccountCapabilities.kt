/*
 * Holds three separate flags: login, registration and reset.
 */
package fr.quatania.sos.network

data class AccountCapabilities(val login: Boolean, val registration: Boolean, val reset: Boolean)
