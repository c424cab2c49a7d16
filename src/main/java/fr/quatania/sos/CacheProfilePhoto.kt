/*
 * Saves profile photo bytes, skipping them if the stored token has changed.
 */
package fr.quatania.sos

fun MainActivity.cacheProfilePhoto(token: String, bytes: ByteArray) {
    if (store.mobileToken != token) return
    profilePhotoFile().writeBytes(bytes)
}
