/*
 * Immutable record describing one cloud file entry and its metadata.
 */
package com.allanex.android.data

data class CloudFile(
    val id: String,
    val name: String,
    val kind: String,
    val mime: String,
    val size: Long,
    val updated: String,
    val favorite: Boolean
)
