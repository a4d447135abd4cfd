/*
 * Keeps the app's settings in a Preferences DataStore and exposes them as one Flow of AppPrefs,
 * which is rebuilt each time the stored data changes. Each setter runs a single edit transaction.
 * Values written together therefore appear to collectors of prefs all at once, never half applied.
 */
package com.dordevex.android.data

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.dordevex.android.BASE_URL_PROPERTY
import com.dordevex.android.FIXED_BASE_URL
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * [PrefsStore] 基于 Preferences DataStore 实现。
 *
 * 持久化的偏好：
 *  1. `base_url`：只会被清除，读取时始终使用固定地址。
 *  2. `token` / `user_id` / `identifier`：登录后写入，登出清空。
 *  3. `cloud_consent` / `photo_notice_seen`：布尔开关。
 *  4. `draft`：草稿文本。
 */
class DataStorePrefsStore(
    private val dataStore: DataStore<Preferences>,
) : PrefsStore {

    /**
     * Missing entries fall back to empty strings and false, so a fresh install emits a complete
     * AppPrefs with defaults instead of nulls.
     */
    override val prefs: Flow<AppPrefs> = dataStore.data.map { p ->
        AppPrefs(
            // 服务地址固定为 FIXED_BASE_URL（系统属性 BASE_URL_PROPERTY 可替换），不读取已存值。
            baseUrl = System.getProperty(BASE_URL_PROPERTY) ?: FIXED_BASE_URL,
            token = p[Keys.TOKEN].orEmpty(),
            userId = p[Keys.USER_ID].orEmpty(),
            identifier = p[Keys.IDENTIFIER].orEmpty(),
            cloudConsent = p[Keys.CLOUD_CONSENT] ?: false,
            photoNoticeSeen = p[Keys.PHOTO_NOTICE_SEEN] ?: false,
            draft = p[Keys.DRAFT].orEmpty(),
        )
    }

    override suspend fun setBaseUrl(baseUrl: String) {
        dataStore.edit { it.remove(Keys.BASE_URL) }
    }

    /**
     * All three values go in one edit, so a reader never sees a new token paired with an earlier
     * user id or identifier.
     */
    override suspend fun saveSession(token: String, userId: String, identifier: String) {
        dataStore.edit {
            it[Keys.TOKEN] = token
            it[Keys.USER_ID] = userId
            it[Keys.IDENTIFIER] = identifier
        }
    }

    /**
     * Only the three session keys are removed, so the consent flag, the notice flag and the draft
     * stay in place after a logout.
     */
    override suspend fun clearSession() {
        dataStore.edit {
            it.remove(Keys.TOKEN)
            it.remove(Keys.USER_ID)
            it.remove(Keys.IDENTIFIER)
        }
    }

    override suspend fun setCloudConsent(consent: Boolean) {
        dataStore.edit { it[Keys.CLOUD_CONSENT] = consent }
    }

    override suspend fun setPhotoNoticeSeen(seen: Boolean) {
        dataStore.edit { it[Keys.PHOTO_NOTICE_SEEN] = seen }
    }

    override suspend fun setDraft(draft: String) {
        dataStore.edit { it[Keys.DRAFT] = draft }
    }

    /**
     * These strings are the names stored on disk. Changing one leaves any value saved under the
     * old name unread, and prefs then reports that field's default.
     */
    private object Keys {
        val BASE_URL = stringPreferencesKey("base_url")
        val TOKEN = stringPreferencesKey("token")
        val USER_ID = stringPreferencesKey("user_id")
        val IDENTIFIER = stringPreferencesKey("identifier")
        val CLOUD_CONSENT = booleanPreferencesKey("cloud_consent")
        val PHOTO_NOTICE_SEEN = booleanPreferencesKey("photo_notice_seen")
        val DRAFT = stringPreferencesKey("draft")
    }
}
