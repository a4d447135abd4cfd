/*
 * IOException raised for chat stream failures, with an optional underlying cause.
 */
package com.dordevex.android.network

import java.io.IOException

class ChatSseException(
    message: String,
    cause: Throwable? = null,
) : IOException(message, cause)
