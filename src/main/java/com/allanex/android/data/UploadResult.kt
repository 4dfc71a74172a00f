package com.allanex.android.data

/**
 * fileId is the server's id of the stored file; size is the byte count of the upload.
 */
data class UploadResult(
    val fileId: String,
    val size: Long
)
