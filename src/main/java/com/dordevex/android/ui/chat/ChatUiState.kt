/*
 * Gathers everything the chat screen shows into one immutable value: the login session, model
 * choices, the message thread and history, the composer draft and attachments, dialog flags,
 * notices, errors and app-update status. Because it is a data class, a change is made by building
 * a new instance with copy, and equality compares every field.
 */
package com.dordevex.android.ui.chat

import com.dordevex.android.model.AboutResponse
import com.dordevex.android.model.AppVersionResponse
import com.dordevex.android.model.BackendOption
import com.dordevex.android.model.ContactResponse
import com.dordevex.android.model.ConversationSummary
import com.dordevex.android.network.CaseHit

/**
 * Every field has a default, so the no-argument constructor gives the starting state: signed out,
 * no messages or open conversation, RAG on, nothing sending, every dialog hidden, and neither
 * cloud consent nor the photo notice given yet.
 */
data class ChatUiState(
    val baseUrl: String = "https://ai.service.example",
    val session: UserSession? = null,
    val models: List<BackendOption> = emptyList(),
    val selectedBackend: String = "",
    val useRag: Boolean = true,
    val messages: List<UiMessage> = emptyList(),
    val history: List<ConversationSummary> = emptyList(),
    val currentConversationId: String? = null,
    val draft: String = "",
    val sending: Boolean = false,
    val emergencyNotices: List<String> = emptyList(),
    val caseHits: List<CaseHit> = emptyList(),
    /** 本次回复实际作答的模型后端（meta 事件）。 */
    val lastBackend: String? = null,
    val banner: String? = null,
    val error: String? = null,
    val loginError: String? = null,
    val showLogin: Boolean = false,
    val showIntake: Boolean = false,
    val showCloudConsent: Boolean = false,
    val showAbout: Boolean = false,
    val pendingBackend: String? = null,
    val cloudConsent: Boolean = false,         // 本次会话是否已同意云端发送
    val photoNoticeSeen: Boolean = false,      // 照片上传免责提醒是否已确认
    val attachments: List<AttachmentUi> = emptyList(),
    /** 触发“重试 AI 回复”的提问 */
    val retryAiMessage: String? = null,
    val contact: ContactResponse? = null,
    val about: AboutResponse? = null,
    val appUpdate: AppVersionResponse? = null,
    val appUpdateDownloading: Boolean = false,
    val appUpdateError: String? = null,
)
