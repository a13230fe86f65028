/*
 * Persists client settings in one preferences DataStore and exposes each as a Flow that re-emits
 * on every store change, falling back to a default when its key is absent. Writes are suspend edit
 * calls, each applied as one transaction.
 */
package ru.fenmera.app.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

// DataStore-обёртка над настройками клиента: токен подписки, кэш ссылок, срок действия, время синхронизации, split-режим.
val Context.dataStore by preferencesDataStore(name = "fenmera")

class Prefs(private val context: Context) {
    private val KEY_TOKEN = stringPreferencesKey("sub_token")
    private val KEY_LINKS = stringPreferencesKey("cached_links")
    private val KEY_EXPIRY = longPreferencesKey("expiry_epoch")
    private val KEY_SPLIT = booleanPreferencesKey("split_routing")
    private val KEY_LAST_SYNC = longPreferencesKey("last_sync")

    // A missing token reads as an empty string, so unset and blank look the same to collectors.
    val token: Flow<String> = context.dataStore.data.map { it[KEY_TOKEN] ?: "" }
    val cachedLinks: Flow<String> = context.dataStore.data.map { it[KEY_LINKS] ?: "" }
    val expiryEpoch: Flow<Long> = context.dataStore.data.map { it[KEY_EXPIRY] ?: 0L }
    // Split routing counts as on until it is explicitly saved as false.
    val splitRouting: Flow<Boolean> = context.dataStore.data.map { it[KEY_SPLIT] ?: true }
    val lastSync: Flow<Long> = context.dataStore.data.map { it[KEY_LAST_SYNC] ?: 0L }

    suspend fun setToken(v: String) {
        // Whitespace is trimmed first, so "  abc " is stored as "abc".
        context.dataStore.edit { it[KEY_TOKEN] = v.trim() }
    }

    suspend fun setSubscription(links: String, expiry: Long) {
        context.dataStore.edit {
            it[KEY_LINKS] = links
            it[KEY_EXPIRY] = expiry
            // The sync time is stamped in epoch milliseconds within the same edit, so links,
            // expiry and sync time change together.
            it[KEY_LAST_SYNC] = System.currentTimeMillis()
        }
    }

    suspend fun setSplitRouting(v: Boolean) {
        context.dataStore.edit { it[KEY_SPLIT] = v }
    }

    suspend fun clear() {
        // This removes every key, the token included, after which each flow emits its default.
        context.dataStore.edit { it.clear() }
    }
}
