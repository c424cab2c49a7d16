/*
 * Makes a dialog window span the full width, fit its height to content and sit at the top start
 * corner, as a reusable callback.
 */
package fr.quatania.sos.navigation

import android.view.Gravity
import android.view.Window
import android.view.WindowManager

internal class WindowLayoutAction(private val dialogWindow: Window?) : () -> Unit {
    override fun invoke() {
        // With no window the call does nothing.
        dialogWindow?.let { window ->
            if (window.attributes.width != WindowManager.LayoutParams.MATCH_PARENT ||
                window.attributes.height != WindowManager.LayoutParams.WRAP_CONTENT
            ) {
                // Attributes are compared first so setLayout and setGravity run only when a value
                // differs, which keeps repeated calls from updating the window needlessly.
                window.setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT
                )
            }
            val gravity = Gravity.TOP or Gravity.START
            if (window.attributes.gravity != gravity) {
                window.setGravity(gravity)
            }
        }
    }
}
