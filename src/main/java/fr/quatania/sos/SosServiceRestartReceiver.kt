package fr.quatania.sos

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Target of the restart and watchdog alarms that SosServiceRestarter schedules: starts the
 * configured protection monitors again, the foreground service among them.
 */
class SosServiceRestartReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        SosServiceRestarter.startNow(context, SosServiceRestarter.reason(intent))
    }
}
