/*
 * Passes mobile logout transmission to MobileLogoutJob with the application context instead of the
 * activity.
 */
package fr.quatania.sos

internal suspend fun MainActivity.transmitMobileLogout() {
    MobileLogoutJob.transmit(applicationContext)
}
