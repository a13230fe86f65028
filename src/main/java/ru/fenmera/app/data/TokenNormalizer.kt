package ru.fenmera.app.data

/**
 * Нормализация токена подписки.
 *
 * Пользователь может вставить либо чистый токен,
 * либо полную ссылку вида .../sub/<токен>.
 *
 * Возвращаем только сам токен.
 */
object TokenNormalizer {

    private val TOKEN_RE = Regex("")

    fun normalize(raw: String): String {
        var t = raw.trim()
        if (t.isEmpty()) return ""

        t = t.trim(*charArrayOf())

        // Если это URL — берём часть после /sub/.
        val afterQuery = t.substringBefore('?').substringBefore('#')
        t = if ("/sub/" in afterQuery) {
            afterQuery.substringAfterLast("/sub/")
        } else if ("/" in afterQuery) {
            afterQuery.substringAfterLast('/')
        } else {
            afterQuery
        }

        // Финальная обработка.
        t = t.trim().trim(*charArrayOf())
        return TOKEN_RE.find(t)?.value ?: t
    }

    fun looksValid(token: String): Boolean = TOKEN_RE.matches(token)
}
