/*
 * Checks SubscriptionParser on subscription bodies. It covers which lines become servers, the
 * order and display names they get, and how the expiry is read from the userinfo line.
 */
package ru.fenmera.app.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SubscriptionParserTest {
    private val id = "0f4e0a52-1111-4c2b-9a77-1c6b3e1d2a10"

    @Test fun xhttpServersComeFirstAndMalformedLinksAreSkipped() {
        // Of the seven link lines, four are dropped: one has no port, one has no user, one uses
        // another scheme and one is commented out. That leaves three servers.
        val servers = SubscriptionParser.parse(
            """
            #subscription-userinfo: expire=1893499200
            vless://$id@reality.example:443?security=reality&pbk=K3y&sid=ab&type=tcp#Reserve
            vless://$id@no-port.example?type=tcp
            vless://no-user.example:443
            vmess://$id@other.example:443
            # vless://$id@commented.example:443
            vless://$id@plain.example:8443?security=tls#
            vless://$id@xhttp.example:443?security=tls&type=xhttp&path=%2Fapi%2Fx#Main
            """.trimIndent()
        )
        // The xhttp server moves to the front though it is listed last; the rest keep their input
        // order.
        assertEquals(listOf("xhttp.example", "reality.example", "plain.example"), servers.map { it.host })
        val (xhttp, reality, plain) = servers
        assertEquals("/api/x", xhttp.path)
        assertEquals("K3y", reality.publicKey)
        // The fragments Main and Reserve are shown as the two Russian labels, and an empty
        // fragment falls back to host:port.
        assertEquals(listOf("Основной", "Запасной", "plain.example:8443"), servers.map { it.displayName })
        assertEquals("chrome", plain.fingerprint)
    }

    @Test fun expiryComesFromTheUserinfoLine() {
        // The userinfo line is found even after a link, with expire among other fields.
        assertEquals(1_893_499_200L, SubscriptionParser.parseExpiry(
            "vless://x@h:1\n#subscription-userinfo: upload=1; total=9; expire=1893499200\n"))
        assertEquals(0L, SubscriptionParser.parseExpiry("vless://$id@h.example:443\n"))
        // A number too large for a Long gives 0, the same as a body with no userinfo line.
        assertEquals(0L, SubscriptionParser.parseExpiry("#subscription-userinfo: expire=99999999999999999999"))
    }
}
