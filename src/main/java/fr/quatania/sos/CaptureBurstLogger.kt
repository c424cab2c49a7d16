/*
 * Logs each message as an Android warning under a fixed tag.
 */
package fr.quatania.sos

import android.util.Log

internal object CaptureBurstLogger : (String) -> Unit {
  override fun invoke(message: String) {
    Log.w("ShellyBluService", "Capture compagnon indisponible: $message")
  }
}
