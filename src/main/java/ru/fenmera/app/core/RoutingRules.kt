package ru.fenmera.app.core

/**
 * Единая точка правил split-routing:
 *
 *  - [DIRECT_IPS] — IP-правила, идущие напрямую.
 *  - [DIRECT_DOMAINS] — основной список для доменных правил (domain:xxx).
 *  - [REMOTE_DNS] — DoH для всех остальных доменов.
 *  - [DOMESTIC_DNS] — обычный DNS, в split-режиме ТОЛЬКО для [DIRECT_DOMAINS].
 */
object RoutingRules {

    // ── IP-уровень ───────────────────────────────────────────────────────
    val DIRECT_IPS = listOf(
        "geoip:private", // localhost/LAN
        "geoip:ru",      // RU-сегмент
        // Частные диапазоны (RFC 1918):
        "10.0.0.0/8", "172.16.0.0/12", "192.168.0.0/16",
    )

    // ── Доменный уровень: типовые RU-сервисы ─────────────────────────────
    val DIRECT_DOMAINS = listOf(
        "ozon.ru", "ozonapp.ru", "ozonmarket.com", "ozoncdn.com",
        "wildberries.ru", "wb.ru", "wildberries.by",
        "yandex.ru", "yandex.ua", "ya.ru", "yastatic.net", "yandex.net", "yandex.com",
        "2gis.ru", "2gis.me",
        "sberbank.ru", "online.sberbank.ru", "tinkoff.ru", "alfabank.ru", "vtb.ru", "banki.ru",
        "cbr.ru",
        "vk.com", "vk.ru", "ok.ru", "vkvideo.ru",
        "mail.ru", "bk.ru", "list.ru",
        "lenta.ru", "rbc.ru", "rt.com", "tass.ru", "kp.ru", "rambler.ru", "gazeta.ru",
        "gosuslugi.ru", "esia.gosuslugi.ru", "gov.ru",
        "avito.ru", "cian.ru", "drom.ru", "auto.ru", "ria.com",
        "tutu.ru", "aviasales.ru",
        "habr.com", "vc.ru",
        "rustore.ru", "cloud.mail.ru",
        "vkplay.ru",
        "kinopoisk.ru", "okko.tv", "ivi.ru", "premier.one",
        "mts.ru", "beeline.ru", "megafon.ru", "tele2.ru",
        "gismeteo.ru", "nalog.ru", "superjob.ru", "hh.ru",
        "mos.ru", "kremlin.ru",
        // Игры: Supercell (Brawl Stars и др.).
        "supercell.com", "bo-supercell.com", "game.supercell.com", "brawlstars.com",
    )

    // ── DNS ───────────────────────────────────────────────────────────────
    val REMOTE_DNS = "https://cloudflare-dns.com/dns-query"
    /**
     * A plain IP, so it needs no name resolution of its own, unlike the DoH entry above.
     */
    val DOMESTIC_DNS = "77.88.8.8" // Yandex DNS — для РФ-доменов direct

    // ── Общие параметры tun/socks ─────────────────────────────────────────
    const val SOCKS_PORT = 10808
    const val TUN_ADDRESS = "10.24.0.1"
    const val TUN_PREFIX = 30
    /**
     * This MTU is written into the tun inbound, so it should match the MTU used when the interface
     * is created.
     */
    const val TUN_MTU = 8500

    /**
     * Полный список доменных правил direct: `geosite:private` первым,
     * затем [DIRECT_DOMAINS] с префиксом `domain:`.
     */
    fun directDomainRules(): List<String> =
        listOf("geosite:private") +
                DIRECT_DOMAINS.map { "domain:$it" }
}
