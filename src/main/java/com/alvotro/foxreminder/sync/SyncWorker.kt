/*
 * Background WorkManager job that runs one sync and maps the resulting phase to a worker result.
 * Only WAITING_FOR_NETWORK asks WorkManager to retry; an expired session also reports success and
 * is not retried.
 */
package com.alvotro.foxreminder.sync

import android.content.Context

import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.alvotro.foxreminder.data.SyncPhase

class SyncWorker(
    context: Context,
    parameters: WorkerParameters
) : Worker(context, parameters) {
    override fun doWork(): ListenableWorker.Result = when (SyncEngine(applicationContext).synchronize().phase) {
        SyncPhase.SYNCED, SyncPhase.IDLE, SyncPhase.SESSION_EXPIRED -> ListenableWorker.Result.success()
        SyncPhase.WAITING_FOR_NETWORK -> ListenableWorker.Result.retry()
        SyncPhase.SYNCING -> ListenableWorker.Result.success()
    }
}
