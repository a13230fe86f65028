/*
 * Assembles one Xray JSON config string from a server profile, an open tun descriptor and a
 * split-routing flag. build fills env, log, dns, inbounds, outbounds and routing in turn, and
 * hands each complex section to a private helper. The helpers read shared constants from
 * RoutingRules. The tags proxy, direct and block created in buildOutbounds are the names that
 * buildRouting's rules point at, so renaming one side silently breaks routing. Nothing is kept
 * between calls.
 */
package ru.fenmera.app.core

import org.json.JSONArray
import org.json.JSONObject
import ru.fenmera.app.data.ServerProfile

/**
 * Генератор JSON-конфигурации Xray (VLESS + REALITY / TLS) под
 * разделяемый с приложением TUN-дескриптор (xray.tun.fd):
 *  - DNS: в split-режиме домены [RoutingRules.DIRECT_DOMAINS] — через
 *    Yandex DNS, остальное — DoH и 1.1.1.1.
 *  - routing: обход прокси для самого сервера (anti-loop), срез UDP/443 (QUIC),
 *    в split-режиме РФ-IP/домены напрямую, остальное — через прокси.
 *  - routeOnly = splitRouting — в split-режиме sniffing влияет только на routing.
 */
object XrayConfigBuilder {

    /**
     * serverIpForDirect is pasted into a /32 CIDR rule, so it must be an IPv4 literal and not a
     * hostname, or the anti-loop rule cannot match.
     */
    fun build(
        server: ServerProfile,
        tunFd: Int,
        splitRouting: Boolean,
        serverIpForDirect: String,
    ): String {
        val root = JSONObject()

        // env: xray.tun.fd — указатель на уже открытый VpnService-дескриптор.
        root.put("env", JSONObject().put("xray.tun.fd", tunFd.toString()))

        root.put("log", JSONObject().put("loglevel", "warning"))

        root.put("dns", buildDns(splitRouting))

        root.put("inbounds", JSONArray().put(
            JSONObject().apply {
                put("tag", "tun-in")
                put("protocol", "tun")
                put("settings", JSONObject().apply {
                    put("mtu", RoutingRules.TUN_MTU)
                    put("gateway", JSONArray().put("${RoutingRules.TUN_ADDRESS}/${RoutingRules.TUN_PREFIX}"))
                    put("dns", JSONArray().put("1.1.1.1"))
                })
                put("sniffing", JSONObject().apply {
                    put("enabled", true)
                    put("destOverride", JSONArray().put("http").put("tls").put("quic"))
                    // В split-режиме сниффнутый домен используется только для
                    // routing-решения и не подменяет destination.
                    put("routeOnly", splitRouting)
                })
            },
        ))

        root.put("outbounds", buildOutbounds(server))
        root.put("routing", buildRouting(splitRouting, serverIpForDirect))

        return root.toString()
    }

    private fun buildDns(split: Boolean): JSONObject {
        val servers = JSONArray()
        if (split) {
            servers.put(JSONObject().apply {
                put("address", RoutingRules.DOMESTIC_DNS)
                put("domains", JSONArray().apply {
                    RoutingRules.DIRECT_DOMAINS.forEach { put("domain:$it") }
                })
                // Keeps this domestic server out of the fallback chain, so it is never asked about
                // domains outside its list.
                put("skipFallback", true)
            })
        }
        // Всё остальное резолвится через DoH, затем через 1.1.1.1.
        servers.put(RoutingRules.REMOTE_DNS)
        servers.put("1.1.1.1")

        return JSONObject().apply {
            put("servers", servers)
            // Only A records are requested, which matches the IPv4-only /32 anti-loop rule.
            put("queryStrategy", "UseIPv4")
            // Only true in split mode, where a domain matched by the domestic server is not
            // retried on DoH if that lookup fails.
            put("disableFallbackIfMatch", split)
        }
    }

    /**
     * Order matters: Xray sends traffic that matches no routing rule to the first outbound, so
     * proxy must stay at index 0.
     */
    private fun buildOutbounds(server: ServerProfile): JSONArray {
        val vless = JSONObject().apply {
            put("tag", "proxy")
            put("protocol", "vless")
            put("settings", JSONObject().apply {
                put("vnext", JSONArray().put(JSONObject().apply {
                    put("address", server.host)
                    put("port", server.port)
                    put("users", JSONArray().put(JSONObject().apply {
                        put("id", server.uuid)
                        put("encryption", "none")
                        // Blank or null flow leaves the key out entirely rather than writing an
                        // empty value.
                        if (!server.flow.isNullOrBlank()) put("flow", server.flow)
                    }))
                }))
            })
            put("streamSettings", buildStream(server))
        }
        val direct = JSONObject().apply {
            put("tag", "direct")
            put("protocol", "freedom")
            // UseIP makes direct connections resolve domains through the dns section above, so
            // split domains are resolved by the domestic server.
            put("settings", JSONObject().apply { put("domainStrategy", "UseIP") })
        }
        val block = JSONObject().apply {
            put("tag", "block")
            put("protocol", "blackhole")
        }
        return JSONArray().put(vless).put(direct).put(block)
    }

    /**
     * A security value other than reality or tls adds no security settings block, and a network
     * other than xhttp keeps Xray's defaults.
     */
    private fun buildStream(server: ServerProfile) = JSONObject().apply {
        put("network", server.network)
        put("security", server.security)
        when (server.security) {
            "reality" -> put("realitySettings", JSONObject().apply {
                put("serverName", server.sni)
                // Missing fingerprint falls back to chrome, and missing publicKey or shortId
                // become empty strings.
                put("fingerprint", server.fingerprint ?: "chrome")
                put("publicKey", server.publicKey ?: "")
                put("shortId", server.shortId ?: "")
                put("spiderX", "")
            })
            "tls" -> put("tlsSettings", JSONObject().apply {
                put("serverName", server.sni)
                put("allowInsecure", false)
                put("fingerprint", "chrome")
            })
        }
        if (server.network == "xhttp") {
            put("xhttpSettings", JSONObject().apply {
                put("path", server.path ?: "/")
                put("mode", "auto")
            })
        }
        // The first keepalive probe goes after 30 idle seconds, then every 15 seconds.
        put("sockopt", JSONObject().apply {
            put("tcpKeepAliveIdle", 30)
            put("tcpKeepAliveInterval", 15)
        })
    }

    /**
     * Xray checks rules top to bottom and stops at the first match, so anti-loop and the QUIC
     * block come before the split rules.
     */
    private fun buildRouting(split: Boolean, serverIp: String): JSONObject {
        val rules = JSONArray()

        // Anti-loop — первым правилом: трафик к самому серверу идёт напрямую,
        // а не обратно в tun.
        rules.put(JSONObject().apply {
            put("type", "field")
            put("ip", JSONArray().put("$serverIp/32"))
            put("outboundTag", "direct")
        })

        // Срез только UDP/443 — QUIC. TCP/443 (HTTPS) не трогаем.
        rules.put(JSONObject().apply {
            put("type", "field"); put("network", "udp"); put("port", "443"); put("outboundTag", "block")
        })

        if (split) {
            rules.put(JSONObject().apply {
                put("type", "field"); put("domain", JSONArray().apply { RoutingRules.directDomainRules().forEach { put(it) } })
                put("outboundTag", "direct")
            })
            rules.put(JSONObject().apply {
                put("type", "field"); put("ip", JSONArray().apply { RoutingRules.DIRECT_IPS.forEach { put(it) } })
                put("outboundTag", "direct")
            })
        }
        return JSONObject().apply {
            // IPIfNonMatch resolves a domain that matched no domain rule and checks the IP rules
            // again, so an unlisted site hosted on a geoip:ru address still goes direct. AsIs
            // never resolves, so without split everything except the server and UDP/443 falls to
            // proxy.
            put("domainStrategy", if (split) "IPIfNonMatch" else "AsIs")
            put("rules", rules)
        }
    }
}
