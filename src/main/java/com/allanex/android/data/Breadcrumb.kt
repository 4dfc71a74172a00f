package com.allanex.android.data

data class Breadcrumb(
    val id: String,
    val name: String
)
