/*
 * Groups a device id, token and logout key in one value.
 */
package fr.quatania.sos.network

data class AccountSession(val deviceId: String, val token: String, val logoutKey: String)
