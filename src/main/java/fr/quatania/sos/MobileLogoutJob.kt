/*
 * Keeps retrying stored account logouts in the background until the server accepts each one.
 * schedule queues one persisted, network-bound job, but only while SecureDeviceStore holds pending
 * logouts. The job runs transmit in a coroutine and passes its result to jobFinished. transmit
 * reads each stored body as JSON with url, key and event fields, sends it through SosApi, and
 * deletes it only on success. onStopJob cancels the coroutine.
 */
package fr.quatania.sos

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import fr.quatania.sos.network.SosApi
import fr.quatania.sos.storage.SecureDeviceStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

class MobileLogoutJob : JobService() {

    private var attempt: Job? = null

    override fun onStartJob(params: JobParameters): Boolean {
        attempt = CoroutineScope(Dispatchers.Main).launch {
            val hasPendingLogout = transmit(applicationContext)
            // A true flag asks for a retry, with exponential backoff starting at 30 seconds.
            jobFinished(params, hasPendingLogout)
        }
        // True means the work continues after return, so jobFinished must be called from the
        // coroutine.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        attempt?.cancel()
        return true
    }

    companion object {
        private const val JOB_ID = 78164

        fun schedule(context: Context) {
            val store = SecureDeviceStore(context)
            if (store.pendingLogouts().isEmpty()) return
            val scheduler = context.getSystemService(JobScheduler::class.java)
            // Skips scheduling when the job is already queued, so repeated calls don't replace it.
            if (scheduler.allPendingJobs.any { it.id == JOB_ID }) return
            scheduler.schedule(
                JobInfo.Builder(JOB_ID, ComponentName(context, MobileLogoutJob::class.java))
                    .setPersisted(true)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                    .build()
            )
        }

        // Sends every stored logout; failed ones stay pending for a later retry.
        suspend fun transmit(context: Context): Boolean {
            val store = SecureDeviceStore(context)
            store.pendingLogouts().forEach { (eventId, body) ->
                try {
                    val json = JSONObject(body)
                    SosApi(json.getString("url")).logoutAccount(
                        json.getString("key"),
                        json.getJSONObject("event")
                    )
                    store.removePendingLogout(eventId)
                } catch (exception: CancellationException) {
                    // Rethrown so a cancellation from onStopJob ends the loop instead of counting
                    // as a failed send.
                    throw exception
                } catch (_: Exception) {
                }
            }
            // Re-reads the store, so any entry that failed to send yields true.
            return store.pendingLogouts().isNotEmpty()
        }
    }
}
