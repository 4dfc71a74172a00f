/*
 * Immutable account record with identity, storage usage figures and an optional plan.
 */
package com.allanex.android.data

data class CloudAccount(
    val id: String,
    val email: String,
    val name: String,
    val used: Long,
    val quota: Long,
    val reserved: Long,
    val plan: String?
)
