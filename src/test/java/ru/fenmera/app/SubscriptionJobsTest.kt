/*
 * Drives the subscription flow through MainActivity's real screen against an in-process
 * HttpServer, which answers per token from the answers map. Each test types into the single text
 * field, presses save or refresh, and waits for text to appear. It then checks what Prefs stored:
 * token, cached links and expiry epoch. startServer must run before any launch because it points
 * the global SubscriptionRepository.baseUrl at this server. stopServer stops the server and clears
 * Prefs so that no test inherits another's token.
 */
package ru.fenmera.app

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import ru.fenmera.app.data.Prefs
import ru.fenmera.app.data.SubscriptionRepository

/** Saving a subscription link and refreshing the servers, from the real screen against a local server. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class SubscriptionJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val prefs = Prefs(ApplicationProvider.getApplicationContext())
    /** What the server answers for each token: HTTP status and body; unknown tokens get 404. */
    private val answers = ConcurrentHashMap<String, Pair<Int, String>>()
    /**
     * Port 0 lets the system pick a free loopback port, read back in startServer, and a backlog of
     * 0 takes the system default.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // The token is whatever follows "/sub/" in the request path, so a request for
        // /sub/Tok3n_valid-0001 looks up that key; missing keys fall back to 404 with an empty
        // body.
        createContext("/sub/") { ex ->
            val (code, body) = answers[ex.requestURI.path.removePrefix("/sub/")] ?: (404 to "")
            val bytes = body.toByteArray()
            // A length of -1 tells HttpServer the response has no body, which covers the 404 and
            // the 500 with an empty body; otherwise a fixed length is declared before writing.
            ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
    }

    @Before fun startServer() {
        server.start()
        SubscriptionRepository.baseUrl = "http://127.0.0.1:${server.address.port}/sub/"
    }

    @After fun stopServer() {
        server.stop(0)
        runBlocking { prefs.clear() }
    }

    /**
     * Builds a body whose userinfo line carries only the expiry epoch, followed by one REALITY
     * vless link, so tests vary nothing but the expiry.
     */
    private fun subscription(expire: Long) =
        "#subscription-userinfo: upload=0; download=0; total=0; expire=$expire\n" +
            "vless://0f4e0a52-1111-4c2b-9a77-1c6b3e1d2a10@203.0.113.7:443?security=reality&pbk=K3y&type=tcp#b\n"

    private fun save(text: String) {
        // Clearing first keeps text from the previous iteration of the save loop from being
        // appended to.
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithText("Сохранить и продолжить").performClick()
    }

    /**
     * onAllNodesWithText returns an empty list rather than throwing, so the condition can be
     * polled for up to 5000 ms.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun savingAPastedLinkShowsTheExpiryOnTheConnectScreen() {
        val body = subscription(1_893_499_200) // 2030-01-01 12:00 UTC
        answers["Tok3n_valid-0001"] = 200 to body
        ActivityScenario.launch(MainActivity::class.java).use {
            // The pasted text has spaces, quotes, a path, a query and a fragment, yet the token
            // asserted below is the bare one, so the app normalizes before it requests and saves.
            save("  \"https://sub.example.org/sub/Tok3n_valid-0001/?name=phone#main\" ")
            waitForText("Действует до")
            compose.onNodeWithText("01.01.2030").assertExists()
            compose.onNodeWithText("Отключено").assertExists()
        }
        runBlocking {
            assertEquals("Tok3n_valid-0001", prefs.token.first())
            // The cached links are the response body byte for byte, including the userinfo line.
            assertEquals(body, prefs.cachedLinks.first())
            assertEquals(1_893_499_200L, prefs.expiryEpoch.first())
        }
    }

    @Test fun refreshUpdatesTheServersAndAFailedOneKeepsThem() {
        val old = subscription(1_893_499_200)
        val new = subscription(1_925_035_200) // 2031-01-01 12:00 UTC
        runBlocking {
            prefs.setToken("Tok3n_valid-0002")
            prefs.setSubscription(old, 1_893_499_200)
        }
        answers["Tok3n_valid-0002"] = 200 to new
        ActivityScenario.launch(MainActivity::class.java).use {
            waitForText("01.01.2030")
            compose.onNodeWithText("Обновить серверы").performClick()
            waitForText("01.01.2031")
            // A successful refresh replaces both the shown expiry and the cached body with the new
            // answer.
            assertEquals(new, runBlocking { prefs.cachedLinks.first() })

            // From here the server fails with 500, so the second refresh must leave the previous
            // servers and expiry in place.
            answers["Tok3n_valid-0002"] = 500 to ""
            compose.onNodeWithText("Обновить серверы").performClick()
            // The button is disabled while the refresh runs.
            compose.waitUntil(5_000) { runCatching { compose.onNodeWithText("Обновить серверы").assertIsEnabled() }.isSuccess }
            compose.onNodeWithText("01.01.2031").assertExists()
        }
        runBlocking {
            assertEquals(new, prefs.cachedLinks.first())
            assertEquals(1_925_035_200L, prefs.expiryEpoch.first())
        }
    }

    @Test fun aFailedSaveShowsWhyOnTheCardAndSavesNothing() {
        // This body has an expiry but only a non-vless link, which is expected to yield the
        // load-failure message rather than a saved subscription.
        answers["Tok3n_empty-0003"] = 200 to "#subscription-userinfo: expire=1893499200\nss://not-vless\n"
        ActivityScenario.launch(MainActivity::class.java).use {
            // Each pair is what is typed and the message expected on the card. Bare quotes
            // normalize to nothing, and the URL ends in "abc", which is too short for a token. The
            // unknown token gets the server's 404, and the last token's body has no usable server.
            for ((typed, shown) in listOf(
                "\"\"" to "Вставьте ссылку подписки",
                "https://sub.example.org/sub/abc" to "Неверный формат ссылки подписки",
                "Tok3n_unknown-0004" to "Подписка не найдена",
                "Tok3n_empty-0003" to "Не удалось загрузить подписку",
            )) {
                save(typed)
                waitForText(shown)
                // The card's title still showing means the app stayed on the subscription card
                // after the failure.
                compose.onNodeWithText("Подписка").assertExists()
            }
        }
        // After all four failures no token was stored, so Prefs still returns an empty string.
        assertEquals("", runBlocking { prefs.token.first() })
    }
}
