/*
 * Exception holding a status number and a code that doubles as its message.
 */
package com.allanex.android.data

class ApiException(val status: Int, val code: String) : Exception(code)
