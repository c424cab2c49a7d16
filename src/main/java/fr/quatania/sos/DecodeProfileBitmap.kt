/*
 * Decodes the image behind a content URI into a bitmap, returning null if no stream opens or
 * decoding fails.
 */
package fr.quatania.sos

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

internal suspend fun MainActivity.decodeProfileBitmap(uri: Uri): Bitmap? {
    return contentResolver.openInputStream(uri)?.use(BitmapFactory::decodeStream)
}
