package com.dordevex.android.data

import kotlinx.coroutines.flow.Flow

/**
 * 持久化偏好：5 项。
 *  - 服务地址
 *  - Token / 用户 / 标识
 *  - 云端授权
 *  - 照片说明已读
 *  - 草稿
 */
interface PrefsStore {
    /** 实时偏好流。 */
    val prefs: Flow<AppPrefs>

    /** 清除已存的服务地址。 */
    suspend fun setBaseUrl(baseUrl: String)

    /** 保存登录态。 */
    suspend fun saveSession(token: String, userId: String, identifier: String)

    /** 清除登录态（保留服务地址）。 */
    suspend fun clearSession()

    /** 设置云端授权。 */
    suspend fun setCloudConsent(consent: Boolean)

    /** 标记照片说明已读。 */
    suspend fun setPhotoNoticeSeen(seen: Boolean)

    /** 写入草稿。 */
    suspend fun setDraft(draft: String)
}
