/*
 * One page of file listings, with breadcrumbs and a further-pages flag.
 */
package com.allanex.android.data

data class FilePage(
    val items: List<CloudFile>,
    val breadcrumbs: List<Breadcrumb>,
    val hasMore: Boolean
)
