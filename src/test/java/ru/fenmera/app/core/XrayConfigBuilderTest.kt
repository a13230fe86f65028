/*
 * Checks the JSON that XrayConfigBuilder.build produces for a single ServerProfile, parsed back
 * with org.json. The assertions cover the TUN descriptor passed through env, and the routing rules
 * and DNS servers for split versus full routing. They also cover the proxy outbound's stream
 * settings, chosen by the profile's security and network.
 */
package ru.fenmera.app.core

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import ru.fenmera.app.data.ServerProfile

@RunWith(AndroidJUnit4::class)
class XrayConfigBuilderTest {
    /**
     * Only security, network and flow vary. fingerprint and path are null here, so the "chrome"
     * fingerprint and the "/" xhttp path asserted later are defaults filled in by the builder.
     */
    private fun server(security: String, network: String, flow: String? = null) = ServerProfile(
        uuid = "0f4e0a52-1111-4c2b-9a77-1c6b3e1d2a10", host = "203.0.113.7", port = 443,
        security = security, network = network, sni = "cdn.example", path = null, flow = flow,
        publicKey = "K3y", shortId = "ab", fingerprint = null, label = "",
    )

    /**
     * tunFd 42 should come back as the string "42" under env, and serverIpForDirect equals the
     * profile's host.
     */
    private fun build(server: ServerProfile, split: Boolean) =
        JSONObject(XrayConfigBuilder.build(server, tunFd = 42, splitRouting = split, serverIpForDirect = "203.0.113.7"))

    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

    @Test fun splitRoutingSendsRussianDomainsAndIpsDirectWithTheDomesticDns() {
        val config = build(server("reality", "tcp"), split = true)
        assertEquals("42", config.getJSONObject("env").getString("xray.tun.fd"))
        val rules = config.getJSONObject("routing").getJSONArray("rules").objects()
        // Split routing yields exactly four rules in this order. Index 2 is the domain rule,
        // starting with geosite:private and including the RoutingRules domain list. Index 3 sends
        // geoip:ru addresses direct.
        assertEquals(listOf("direct", "block", "direct", "direct"), rules.map { it.getString("outboundTag") })
        assertEquals("geosite:private", rules[2].getJSONArray("domain").getString(0))
        assertTrue(rules[2].getJSONArray("domain").toString().contains("\"domain:gosuslugi.ru\""))
        assertTrue(rules[3].getJSONArray("ip").toString().contains("geoip:ru"))
        val dns = config.getJSONObject("dns")
        val domestic = dns.getJSONArray("servers").getJSONObject(0)
        // The domestic resolver comes first and answers only for the direct domains, one entry per
        // RoutingRules.DIRECT_DOMAINS item.
        assertEquals(RoutingRules.DOMESTIC_DNS, domestic.getString("address"))
        assertEquals(RoutingRules.DIRECT_DOMAINS.size, domestic.getJSONArray("domains").length())
        assertTrue(dns.getBoolean("disableFallbackIfMatch"))
        // sniffing with routeOnly is expected on the first inbound in split mode.
        assertTrue(config.getJSONArray("inbounds").getJSONObject(0).getJSONObject("sniffing").getBoolean("routeOnly"))
    }

    @Test fun fullRoutingProxiesEverythingButTheServerItself() {
        val config = build(server("reality", "tcp"), split = false)
        val routing = config.getJSONObject("routing")
        // Full routing uses AsIs and has exactly two rules. The first keeps traffic to the
        // server's own /32 out of the proxy, and the second matches UDP on port 443.
        assertEquals("AsIs", routing.getString("domainStrategy"))
        val rules = routing.getJSONArray("rules").objects()
        assertEquals(2, rules.size)
        assertEquals("203.0.113.7/32", rules[0].getJSONArray("ip").getString(0))
        assertEquals("direct", rules[0].getString("outboundTag"))
        assertEquals("udp", rules[1].getString("network"))
        assertEquals("443", rules[1].getString("port"))
        val dns = config.getJSONObject("dns")
        assertEquals(listOf(RoutingRules.REMOTE_DNS, "1.1.1.1"), (0 until 2).map { dns.getJSONArray("servers").getString(it) })
        assertFalse(dns.getBoolean("disableFallbackIfMatch"))
        assertEquals("proxy", config.getJSONArray("outbounds").getJSONObject(0).getString("tag"))
    }

    @Test fun streamSettingsFollowTheServersSecurityAndTransport() {
        // REALITY with a flow: realitySettings takes serverName from sni, publicKey from pbk and
        // shortId from the profile, and fingerprint from the default.
        val reality = build(server("reality", "tcp", flow = "xtls-rprx-vision"), split = true)
            .getJSONArray("outbounds").getJSONObject(0)
        val realityStream = reality.getJSONObject("streamSettings")
        with(realityStream.getJSONObject("realitySettings")) {
            assertEquals("cdn.example", getString("serverName"))
            assertEquals("K3y", getString("publicKey"))
            assertEquals("ab", getString("shortId"))
            assertEquals("chrome", getString("fingerprint"))
        }
        // A REALITY stream carries no TLS or xhttp settings.
        assertFalse(realityStream.has("tlsSettings") || realityStream.has("xhttpSettings"))
        val user = reality.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0).getJSONArray("users").getJSONObject(0)
        assertEquals("xtls-rprx-vision", user.getString("flow"))

        // TLS over xhttp gets tlsSettings and xhttpSettings but no realitySettings, and a null
        // flow leaves no flow key on the user.
        val xhttp = build(server("tls", "xhttp"), split = true).getJSONArray("outbounds").getJSONObject(0)
        val xhttpStream = xhttp.getJSONObject("streamSettings")
        assertEquals("cdn.example", xhttpStream.getJSONObject("tlsSettings").getString("serverName"))
        assertEquals("/", xhttpStream.getJSONObject("xhttpSettings").getString("path"))
        assertFalse(xhttpStream.has("realitySettings"))
        assertFalse(xhttp.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
            .getJSONArray("users").getJSONObject(0).has("flow"))
    }
}
