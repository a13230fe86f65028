/*
 * Fetches a subscription over HTTP on the IO dispatcher and turns the outcome into a SubResult.
 * The token is normalized and checked before any network call, then appended to baseUrl. Only the
 * response body is read and passed to SubscriptionParser. Caught exceptions and bad statuses
 * become SubResult.Error with a short code instead of being thrown.
 */
package ru.fenmera.app.data

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Скачиваем подписку по токену. Токен в URL —
 * нормализуется через TokenNormalizer (принимает и чистый токен,
 * и вставленные ссылки вида .../sub/<token>).
 *
 * Из ответа берём только тело.
 */
object SubscriptionRepository {

    /**
     * Used for both the connect and read timeouts; the read limit applies to each blocking read,
     * not to the whole body.
     */
    private const val TIMEOUT_MS = 15_000

    /** Адрес сервера подписки; запрос идёт на baseUrl + токен. Запуск направляет его на свой сервер. */
    @Volatile var baseUrl: String = "https://subscription.example/sub/"

    suspend fun fetch(token: String): SubResult = withContext(Dispatchers.IO) {
        val clean = TokenNormalizer.normalize(token)
        // The empty check comes first, so a blank input reports empty_token rather than bad_token.
        if (clean.isEmpty()) {
            return@withContext SubResult.Error("empty_token")
        }
        // normalize can return unmatched text, so this check is needed: for example, "abc" is
        // shorter than 8 characters and gives bad_token.
        if (!TokenNormalizer.looksValid(clean)) {
            return@withContext SubResult.Error("bad_token")
        }

        var conn: HttpURLConnection? = null
        try {
            val url = URL(baseUrl + clean)
            conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                setRequestProperty("User-Agent", "FenmeRa/1.0.1 android")
                instanceFollowRedirects = true
            }
            // Reading responseCode sends the request. A 404 is matched before the generic range
            // check, and 503, for example, yields "http_503".
            val code = conn.responseCode
            when {
                code == HttpURLConnection.HTTP_NOT_FOUND -> {
                    SubResult.Error("not_found")
                }
                code !in 200..299 -> {
                    SubResult.Error("http_$code")
                }
                else -> {
                    val body = conn.inputStream.bufferedReader().use { it.readText() }
                    val servers = SubscriptionParser.parse(body)
                    // A 2xx body with no parsable servers is still reported as an error.
                    if (servers.isEmpty()) {
                        SubResult.Error("no_servers")
                    } else {
                        SubResult.Ok(
                            body = body,
                            servers = servers,
                            expiry = SubscriptionParser.parseExpiry(body)
                        )
                    }
                }
            }
        } catch (e: Exception) {
            // Otherwise the exception's raw message becomes the error code.
            SubResult.Error(e.message ?: "network_error")
        } finally {
            // conn stays null if building the URL throws, so there is nothing to disconnect then.
            conn?.disconnect()
        }
    }
}
