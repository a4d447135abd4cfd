/*
 * Events a chat stream can emit: text tokens, the backend used and whether it switched, matched
 * cases, emergency and error messages, and Done.
 */
package com.dordevex.android.network

sealed interface ChatEvent {
    data class Token(val content: String) : ChatEvent
    data class Backend(val backend: String, val switched: Boolean) : ChatEvent
    data class Cases(val hits: List<CaseHit>) : ChatEvent
    data class Emergency(val message: String) : ChatEvent
    data class Error(val message: String) : ChatEvent
    data object Done : ChatEvent
}
