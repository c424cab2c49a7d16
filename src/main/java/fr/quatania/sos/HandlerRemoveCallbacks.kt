/*
 * Wraps a Handler as a function that cancels pending runnable posts.
 */
package fr.quatania.sos

import android.os.Handler

private class HandlerRemoveCallbacks(private val handler: Handler) : (Runnable) -> Unit {
  override fun invoke(runnable: Runnable) {
    handler.removeCallbacks(runnable)
  }
}
