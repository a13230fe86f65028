/*
 * Checks TokenNormalizer.normalize, which pulls the subscription token out of whatever was pasted,
 * and looksValid, which accepts only a whole token.
 */
package ru.fenmera.app.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TokenNormalizerTest {
    private val token = "Ab3_-xYz0123"

    @Test fun takesTheTokenOutOfWhateverWasPasted() {
        // Each entry wraps the same token differently: with whitespace, as a URL, in quotes with a
        // trailing slash, in angle brackets with query and fragment, or in guillemets under
        // another path. The pasted text is the assertion message.
        for (pasted in listOf(
            token,
            "  $token\n",
            "https://sub.example.org/sub/$token",
            "'https://sub.example.org/sub/$token/'",
            "<https://sub.example.org/sub/$token?format=raw#phone>",
            "«https://sub.example.org/path/$token/»",
        )) assertEquals(pasted, token, TokenNormalizer.normalize(pasted))
    }

    @Test fun blankOrWrappingOnlyIsEmpty() {
        assertEquals("", TokenNormalizer.normalize("   "))
        // A slash inside quotes leaves nothing once the wrapping is removed.
        assertEquals("", TokenNormalizer.normalize("\"/\""))
    }

    @Test fun onlyAWholeTokenLooksValid() {
        assertTrue(TokenNormalizer.looksValid(token))
        assertFalse(TokenNormalizer.looksValid("abc"))
        // Extra characters after the token, here a domain suffix, make it invalid.
        assertFalse(TokenNormalizer.looksValid("$token.ru"))
        assertFalse(TokenNormalizer.looksValid(TokenNormalizer.normalize("токен подписки")))
    }
}
