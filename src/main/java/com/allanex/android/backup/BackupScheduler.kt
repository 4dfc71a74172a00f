/*
 * Schedules or cancels WorkManager runs of GalleryBackupWorker, based on settings read from
 * SessionStore. schedule either cancels all backup work or enqueues a 15-minute periodic job plus
 * an immediate one-time job. Both jobs share the same constraints, backoff and tag, so stop can
 * cancel them together.
 */
package com.allanex.android.backup

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.allanex.android.data.SessionStore
import java.util.concurrent.TimeUnit

object BackupScheduler {
    fun schedule(context: Context) {
        val session = SessionStore(context)
        val manager = WorkManager.getInstance(context)
        // Backup that is turned off or has no session token cancels any scheduled jobs instead of
        // leaving them queued.
        if (!session.backupEnabled || session.token() == null) {
            stop(context)
            return
        }

        // wifiOnly maps to UNMETERED; otherwise any connected network is allowed.
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(if (session.wifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED)
            .setRequiresCharging(session.chargingOnly)
            .setRequiresBatteryNotLow(true)
            .build()

        val periodic = PeriodicWorkRequestBuilder<GalleryBackupWorker>(15, TimeUnit.MINUTES)
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .addTag("allanex-backup")
            .build()
        // UPDATE applies changed settings to an already scheduled periodic job rather than keeping
        // the old one.
        manager.enqueueUniquePeriodicWork("allanex-gallery-periodic", ExistingPeriodicWorkPolicy.UPDATE, periodic)

        val now = OneTimeWorkRequestBuilder<GalleryBackupWorker>()
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .addTag("allanex-backup")
            .build()
        // KEEP leaves a pending or running one-time job in place, so repeated calls do not stack
        // extra runs.
        manager.enqueueUniqueWork("allanex-gallery-now", ExistingWorkPolicy.KEEP, now)
    }

    fun stop(context: Context) {
        WorkManager.getInstance(context).cancelAllWorkByTag("allanex-backup")
    }
}
