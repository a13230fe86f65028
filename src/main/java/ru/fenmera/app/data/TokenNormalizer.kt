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

    // Токен подписки: латиница, цифры, '-' и '_', не короче 8 символов.
    private val TOKEN_RE = Regex("[A-Za-z0-9_-]{8,}")

    // Что вставленная ссылка несёт вокруг токена: кавычки, угловые скобки, слэш.
    private val WRAPPING = charArrayOf('"', '\'', '`', '«', '»', '<', '>', '/')

    fun normalize(raw: String): String {
        var t = raw.trim()
        if (t.isEmpty()) return ""

        t = t.trim(*WRAPPING)

        // Если это URL — берём часть после /sub/.
        val withoutQuery = t.substringBefore('?').substringBefore('#')
        t = if ("/sub/" in withoutQuery) {
            withoutQuery.substringAfterLast("/sub/")
        } else if ("/" in withoutQuery) {
            withoutQuery.substringAfterLast('/')
        } else {
            withoutQuery
        }

        // Финальная обработка.
        t = t.trim().trim(*WRAPPING)
        return TOKEN_RE.find(t)?.value ?: t
    }

    fun looksValid(token: String): Boolean = TOKEN_RE.matches(token)
}
