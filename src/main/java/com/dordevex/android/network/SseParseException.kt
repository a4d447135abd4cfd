/*
 * Thrown when a server-sent event stream cannot be parsed.
 */
package com.dordevex.android.network

class SseParseException(message: String) : Exception(message)
