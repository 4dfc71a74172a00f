/*
 * Serves the shared map through the ContentProvider calls. query builds a MatrixCursor from the
 * rows that match a collection uri or an item uri. openFile copies a row's bytes to a temporary
 * file and returns a read-only descriptor for it. Tests fill the map with add and clear it
 * themselves, because the map is shared by every instance of the provider.
 */
package com.allanex.android

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.MediaColumns
import java.io.File

/**
 * The device's media and documents as the tests need them, at the MediaStore's authority: rows
 * with a name, a size and a date, and their bytes. Documents use the same columns.
 */
class TestMediaProvider : ContentProvider() {
    class Media(val collection: Uri, val name: String, val bytes: ByteArray, val modified: Long)

    companion object {
        /**
         * Keyed by the id appended to each row's uri.
         */
        val media = mutableMapOf<Long, Media>()

        /**
         * The id is the map's size plus one, so ids run 1, 2, 3 after a clear.
         */
        fun add(collection: Uri, name: String, bytes: ByteArray, modified: Long = 1_767_225_600): Uri =
            (media.size + 1L).let { id -> media[id] = Media(collection, name, bytes, modified); ContentUris.withAppendedId(collection, id) }
    }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): MatrixCursor {
        // With no projection, the four columns the provider knows are returned.
        val columns = projection ?: arrayOf(MediaColumns._ID, MediaColumns.DISPLAY_NAME, MediaColumns.SIZE, MediaColumns.DATE_MODIFIED)
        val cursor = MatrixCursor(columns)
        // A row matches a query on its whole collection or on its own item uri. The same id under
        // another collection does not match.
        media.filter { (id, item) -> uri == item.collection || uri == ContentUris.withAppendedId(item.collection, id) }.forEach { (id, item) ->
            cursor.addRow(columns.map {
                // Any other requested column is present, with null values.
                when (it) {
                    MediaColumns._ID -> id
                    MediaColumns.DISPLAY_NAME -> item.name
                    MediaColumns.SIZE -> item.bytes.size.toLong()
                    MediaColumns.DATE_MODIFIED -> item.modified
                    else -> null
                }
            })
        }
        return cursor
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // The uri's last segment picks the row. getValue throws NoSuchElementException for an
        // unknown id.
        val file = File.createTempFile("media", null).apply { writeBytes(media.getValue(ContentUris.parseId(uri)).bytes) }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    /**
     * Read-only: writes change nothing and report no rows.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}
