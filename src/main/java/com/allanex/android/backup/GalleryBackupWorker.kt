/*
 * Backs up the device's photos, and videos when the session allows them, to a server folder as a
 * WorkManager job. doWork checks the stored session, confirms the account with the API and gets a
 * backup folder id. It then picks MediaStore collections from the granted permissions and walks
 * each one newest first. Each item gets a key built from account, device, URI, size and
 * modification time, and a local database row for that key holds its hash and upload status so
 * finished items are skipped on later runs. Runs stop after four minutes and ask to be retried,
 * and errors become success, retry or failure with an error code in the output data.
 */
package com.allanex.android.backup

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.allanex.android.data.ApiException
import com.allanex.android.data.AllaNexApi
import com.allanex.android.data.SessionStore
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class GalleryBackupWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val session = SessionStore(applicationContext)
        val accountId = session.accountId
        // If backup is off, or there is no token or account, the job returns success so
        // WorkManager does not keep retrying it.
        if (!session.backupEnabled || session.token() == null || accountId == null) {
            return@withContext Result.success()
        }
        val api = AllaNexApi(session)
        val dao = BackupDatabase.get(applicationContext).media()
        val resolver = applicationContext.contentResolver
        // Inside the loop, started is compared against a 240,000 ms limit.
        val started = System.currentTimeMillis()

        fun permission(name: String) = applicationContext.checkSelfPermission(
            name,
        ) == PackageManager.PERMISSION_GRANTED

        try {
            val account = api.account()
            // The account the server reports must match the stored accountId, otherwise nothing is
            // uploaded and the job fails with UNAUTHORIZED.
            if (account.id != accountId) {
                return@withContext Result.failure(workDataOf("error" to "UNAUTHORIZED"))
            }
            val folderId = api.json(
                path = "/api/mobile/backup-folder",
                method = "POST",
            ).getString("folderId")
            // Partial user-selected access on API 34+, or storage permission below API 33, opens
            // both images and video. Otherwise, on API 33+, READ_MEDIA_IMAGES and READ_MEDIA_VIDEO
            // decide each collection separately.
            val selectedPhotos = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
                permission(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
            val legacyPhotos = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU &&
                permission(Manifest.permission.READ_EXTERNAL_STORAGE)
            val targets = mutableListOf<Uri>()
            if (legacyPhotos || selectedPhotos) {
                targets += MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            } else if (
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                permission(Manifest.permission.READ_MEDIA_IMAGES)
            ) {
                targets += MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            }
            if (session.backupVideos) {
                if (legacyPhotos || selectedPhotos) {
                    targets += MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                } else if (
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    permission(Manifest.permission.READ_MEDIA_VIDEO)
                ) {
                    targets += MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                }
            }
            // With no readable collection no upload can happen, so the job fails instead of
            // retrying.
            if (targets.isEmpty()) {
                return@withContext Result.failure(
                    workDataOf("error" to "PERMISSION_REQUIRED"),
                )
            }

            // The order of these columns fixes the cursor indexes 0 to 3 read below.
            val columns = arrayOf(
                MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.SIZE,
                MediaStore.MediaColumns.DATE_MODIFIED,
            )
            targets.forEach { collection ->
                resolver.query(
                    collection,
                    columns,
                    "${MediaStore.MediaColumns.SIZE} > 0",
                    null,
                    "${MediaStore.MediaColumns.DATE_ADDED} DESC",
                )?.use { cursor ->
                    while (cursor.moveToNext()) {
                        kotlin.coroutines.coroutineContext.ensureActive()
                        // Stopping the worker or turning backup off mid-run returns success, not
                        // retry.
                        if (isStopped || !session.backupEnabled) return@withContext Result.success()
                        // Stop after four minutes of work and let WorkManager schedule the rest.
                        if (System.currentTimeMillis() - started > 240_000) {
                            return@withContext Result.retry()
                        }
                        val mediaId = cursor.getLong(0)
                        val name = cursor.getString(1) ?: "media-$mediaId"
                        val size = cursor.getLong(2)
                        val modified = cursor.getLong(3)
                        val uri = ContentUris.withAppendedId(collection, mediaId)
                        // Size and modification time are part of the key so edited files are uploaded again.
                        val backupId = "$accountId:${session.deviceId}:$uri:$size:$modified"
                        val existing = dao.get(backupId)
                        // Only rows marked UPLOADED with a non-blank remoteFileId are skipped.
                        // PENDING or UPLOADING rows left by an interrupted run are reused and keep
                        // any hash already computed.
                        if (existing?.status == "UPLOADED" && !existing.remoteFileId.isNullOrBlank()) {
                            continue
                        }

                        var item = existing ?: LocalMediaBackup(
                            identity = backupId,
                            accountId = accountId,
                            localMediaId = mediaId.toString(),
                            uri = uri.toString(),
                            size = size,
                            modified = modified,
                            hash = null,
                            remoteFileId = null,
                            uploadedAt = null,
                            status = "PENDING",
                        )
                        // The hash is computed once per key by streaming the file through SHA-256
                        // in 256 KB chunks and is stored as 64 lowercase hex characters. If the
                        // resolver gives no stream, requireNotNull throws, and the generic catch
                        // turns that into a retry.
                        if (item.hash == null) {
                            val digest = MessageDigest.getInstance("SHA-256")
                            resolver.openInputStream(uri).use { stream ->
                                val input = requireNotNull(stream)
                                val buffer = ByteArray(256 * 1024)
                                while (true) {
                                    kotlin.coroutines.coroutineContext.ensureActive()
                                    val read = input.read(buffer)
                                    if (read < 0) break
                                    digest.update(buffer, 0, read)
                                }
                            }
                            item = item.copy(
                                hash = digest.digest().joinToString("") { "%02x".format(it) },
                            )
                        }
                        // Marking the row UPLOADING before the transfer means an interrupted
                        // upload leaves a row that the next run uploads again rather than skips.
                        dao.save(item.copy(status = "UPLOADING"))
                        // Progress starts at 0 of size bytes, and the upload callback then reports
                        // the bytes sent so far under the same keys.
                        setProgress(workDataOf(
                            "file" to name,
                            "uploaded" to 0L,
                            "total" to size,
                        ))
                        val upload = api.upload(
                            resolver = resolver,
                            uri = uri,
                            name = name,
                            size = size,
                            folder = folderId,
                            backupHash = item.hash,
                        ) { uploaded ->
                            setProgressAsync(workDataOf(
                                "file" to name,
                                "uploaded" to uploaded,
                                "total" to size,
                            ))
                        }
                        // A blank file id is reported as a 409 error, which is not in the
                        // permanent failure list and so leads to a retry.
                        if (upload.fileId.isBlank()) {
                            throw ApiException(409, "UPLOAD_FAILED")
                        }
                        // Only this save makes the key skippable on later runs.
                        dao.save(
                            item.copy(
                                status = "UPLOADED",
                                remoteFileId = upload.fileId,
                                uploadedAt = System.currentTimeMillis(),
                                uploadedBytes = size,
                            ),
                        )
                    }
                }
            }
            // Reaching this point means every row of every target collection was uploaded or
            // skipped.
            Result.success()
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that the coroutine ends as cancelled and is not caught
            // below as a generic error.
            throw error
        } catch (error: ApiException) {
            // 401, 403 and QUOTA_EXCEEDED fail the job with the server's code, while any other API
            // error schedules a retry.
            if (error.status == 401 || error.status == 403 || error.code == "QUOTA_EXCEEDED") {
                Result.failure(workDataOf("error" to error.code))
            } else {
                Result.retry()
            }
        } catch (error: SecurityException) {
            // Media access revoked during a run shows up as a SecurityException and fails the job
            // with PERMISSION_REQUIRED.
            Result.failure(workDataOf("error" to "PERMISSION_REQUIRED"))
        } catch (error: Exception) {
            // Any other error leads to a retry, unless the worker was already stopped, in which
            // case success ends it.
            if (isStopped) Result.success() else Result.retry()
        }
    }
}
