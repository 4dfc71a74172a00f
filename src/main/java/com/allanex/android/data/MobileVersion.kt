/*
 * Describes an app release: version codes, download URL, SHA-256 string, mandatory flag.
 */
package com.allanex.android.data

data class MobileVersion(
    val version: String,
    val code: Int,
    val minimumCode: Int,
    val downloadUrl: String,
    val sha256: String,
    val mandatory: Boolean
)
