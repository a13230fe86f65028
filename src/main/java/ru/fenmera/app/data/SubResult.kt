/*
 * Either a parsed subscription with its raw body and expiry, or an error message.
 */
package ru.fenmera.app.data

sealed class SubResult {
    data class Ok(val body: String, val servers: List<ServerProfile>, val expiry: Long) : SubResult()
    data class Error(val message: String) : SubResult()
}
