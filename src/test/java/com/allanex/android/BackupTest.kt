package com.allanex.android

import android.Manifest
import android.app.Application
import android.provider.MediaStore
import androidx.compose.ui.test.onNodeWithText
import androidx.work.ListenableWorker.Result
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import com.allanex.android.backup.BackupDatabase
import com.allanex.android.backup.GalleryBackupWorker
import com.allanex.android.backup.LocalMediaBackup
import com.allanex.android.ui.mediaPermissions
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class BackupTest : AppTest() {
    private val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    private val dao get() = BackupDatabase.get(context).media()

    @Before
    fun registerMedia() {
        // The provider's map lives in a companion object and outlasts each test, so it is cleared
        // first. Ids come from the map's size, so the two images always get ids 1 and 2.
        TestMediaProvider.media.clear()
        Robolectric.setupContentProvider(TestMediaProvider::class.java, MediaStore.AUTHORITY)
        TestMediaProvider.add(images, "a.jpg", "first image".toByteArray())
        TestMediaProvider.add(images, "b.jpg", "second image".toByteArray())
        signIn()
        // The worker tests expect backup on. The switch test turns it off again so that it starts
        // from the off switch.
        session.backupEnabled = true
    }

    /**
     * Without this grant the worker ends with PERMISSION_REQUIRED, as
     * theWorkerFailsWithoutThePermission checks.
     */
    private fun grant() = shadowOf(context as Application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)

    /**
     * A fresh worker is built for each call, so each call is one complete backup pass.
     */
    private fun work(): Result = runBlocking { TestListenableWorkerBuilder<GalleryBackupWorker>(context).build().doWork() }

    @Test
    fun theWorkerUploadsNewImagesOnceToTheBackupFolder() {
        grant()
        assertEquals(Result.success(), work())
        val folder = server.accounts.getValue(account.id).backupFolder
        val uploaded = server.items.values.filter { it.parent == folder }
        assertEquals(setOf("a.jpg", "b.jpg"), uploaded.map { it.name }.toSet())
        val rows = runBlocking { dao.observe(account.id).first() }
        assertEquals(uploaded.map { it.id }.toSet(), rows.map { it.remoteFileId }.toSet())
        assertEquals(listOf("UPLOADED", "UPLOADED"), rows.map { it.status })
        assertEquals(Result.success(), work())
        assertEquals(3, server.items.size)
    }

    @Test
    fun theWorkerFailsWithoutThePermission() {
        assertEquals(Result.failure(workDataOf("error" to "PERMISSION_REQUIRED")), work())
    }

    @Test
    fun theWorkerStopsOnAFullQuota() {
        grant()
        account.quota = 5
        assertEquals(Result.failure(workDataOf("error" to "QUOTA_EXCEEDED")), work())
    }

    @Test
    fun theWorkerRefusesAnotherAccount() {
        grant()
        session.accountId = "another-account"
        assertEquals(Result.failure(workDataOf("error" to "UNAUTHORIZED")), work())
        assertEquals(0, server.items.size)
    }

    /**
     * singleOrNull gives null both when no work has that name and when several have it.
     */
    private fun unique(name: String): WorkInfo? = WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get().singleOrNull()

    @Test
    fun theSwitchesScheduleAndCancelTheWork() {
        shadowOf(context as Application).grantPermissions(*mediaPermissions())
        // Starting from off makes the click on the backup switch turn it on.
        session.backupEnabled = false
        launch()
        click(text(R.string.page_settings))
        click(text(R.string.android_backup))
        click(text(R.string.android_backupon))
        // The granted permission's answer comes through the main looper.
        compose.waitForIdle()
        for (name in listOf("allanex-gallery-periodic", "allanex-gallery-now")) {
            val work = unique(name)!!
            assertEquals(WorkInfo.State.ENQUEUED, work.state)
            // Both works start on an unmetered network and without a charging requirement.
            assertEquals(NetworkType.UNMETERED to false, work.constraints.requiredNetworkType to work.constraints.requiresCharging())
        }
        // The periodic work takes changed constraints; a pending immediate run is kept as it is.
        click(text(R.string.android_charging))
        assertEquals(true, unique("allanex-gallery-periodic")!!.constraints.requiresCharging())
        click(text(R.string.android_backupon))
        // Switching off again cancels both unique works.
        assertEquals(WorkInfo.State.CANCELLED, unique("allanex-gallery-periodic")!!.state)
        assertEquals(WorkInfo.State.CANCELLED, unique("allanex-gallery-now")!!.state)
    }

    @Test
    fun theStatusListShowsTheRows() {
        runBlocking {
            // One uploaded row and one pending row, so the list must show both the complete and
            // the pending labels.
            dao.save(LocalMediaBackup("k1", account.id, "1", "content://media/external/images/media/1", 11, 1, "h", "f1", 1, "UPLOADED"))
            dao.save(LocalMediaBackup("k2", account.id, "2", "content://media/external/images/media/2", 12, 2, null, null, null, "PENDING"))
        }
        launch()
        click(text(R.string.page_settings))
        click(text(R.string.android_backup))
        await(text(R.string.android_backupcomplete))
        compose.onNodeWithText(text(R.string.android_backuppending)).assertExists()
    }
}
