/*
 * Checks which screen MainActivity opens at launch, depending on whether Prefs holds a token. With
 * no token it shows the subscription card and its save button. With a saved token it shows the
 * connect screen instead.
 */
package ru.fenmera.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import ru.fenmera.app.data.Prefs

@RunWith(AndroidJUnit4::class)
class AppStartTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val prefs = Prefs(ApplicationProvider.getApplicationContext())

    /**
     * Clearing after each test stops a token saved by one test from sending the next launch to the
     * connect screen.
     */
    @After fun clearPrefs() = runBlocking { prefs.clear() }

    @Test fun newUserSeesTheSubscriptionCard() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Подписка").assertExists()
            compose.onNodeWithText("Сохранить и продолжить").assertExists()
            compose.onNodeWithText("Отключено").assertDoesNotExist()
        }
    }

    @Test fun savedTokenOpensTheConnectScreen() {
        // The token is written and awaited before launch, so it is already stored when
        // MainActivity first reads Prefs.
        runBlocking { prefs.setToken("Tok3n_saved-0001") }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Отключено").assertExists()
            compose.onNodeWithText("Обновить серверы").assertExists()
            compose.onNodeWithText("Подписка").assertDoesNotExist()
        }
    }
}
