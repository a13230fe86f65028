package ru.fenmera.app.data

import android.net.Uri
import java.util.Locale

object SubscriptionParser {

    fun parse(body: String): List<ServerProfile> {
        // sortedBy is stable, so servers with equal priority keep the order they had in the body.
        return body.lineSequence()
            .map { it.trim() }
            .filter { it.startsWith("vless://") }
            .mapNotNull { parseVless(it) }
            .toList()
            .sortedBy { it.priority }
    }

    fun parseExpiry(body: String): Long {
        // Ищем в заголовке: #subscription-userinfo: upload=...; download=...; total=...; expire=1770000000
        val line = body.lineSequence().firstOrNull { it.startsWith("#subscription-userinfo:") } ?: return 0L
        // Returns 0 when the header line, the expire key or its digits are missing, or when the
        // number overflows Long.
        val regex = Regex("""expire=(\d+)""")
        return regex.find(line)?.groupValues?.get(1)?.toLongOrNull() ?: 0L
    }

    private fun parseVless(link: String): ServerProfile? {
        return try {
            val uri = Uri.parse(link)
            val uuid = uri.userInfo ?: return null
            val host = uri.host ?: return null
            // Uri.port is -1 when the link gives no port, so such links are rejected.
            val port = uri.port.takeIf { it > 0 } ?: return null
            fun q(key: String): String? = uri.getQueryParameter(key)

            ServerProfile(
                uuid = uuid,
                host = host,
                port = port,
                security = q("security")?.lowercase(Locale.ROOT) ?: "none",
                network = q("type")?.lowercase(Locale.ROOT) ?: "tcp",
                sni = q("sni") ?: host,
                // getQueryParameter и fragment уже декодированы
                path = q("path"),
                flow = q("flow"),
                publicKey = q("pbk"),
                shortId = q("sid"),
                fingerprint = q("fp") ?: "chrome",
                label = uri.fragment ?: ""
            )
        } catch (e: Exception) {
            // A parse exception drops only this link rather than the whole list.
            null
        }
    }
}
