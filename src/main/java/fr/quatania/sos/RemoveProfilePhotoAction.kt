/*
 * Wraps profile photo removal on the given activity in a no-argument callback.
 */
package fr.quatania.sos

internal fun removeProfilePhotoAction(activity: MainActivity): () -> Unit = {
    activity.removeProfilePhoto()
}
