/*
 * Holds one parsed server entry and derives its display name and sort priority.
 */
package ru.fenmera.app.data

data class ServerProfile(
    val uuid: String,
    val host: String,
    val port: Int,
    val security: String,
    val network: String,
    val sni: String,
    val path: String?,
    val flow: String?,
    val publicKey: String?,
    val shortId: String?,
    val fingerprint: String?,
    val label: String
) {
    /**
     * Network is checked first, so an xhttp entry with reality security still gets the first name;
     * a blank label falls back to host:port.
     */
    val displayName: String get() = when {
        network == "xhttp" -> "Основной"
        security == "reality" -> "Запасной"
        else -> label.ifBlank { "$host:$port" }
    }

    /**
     * xhttp gets 0 and every other network 1, so an ascending sort lists xhttp first.
     */
    val priority: Int get() = if (network != "xhttp") 1 else 0
}
