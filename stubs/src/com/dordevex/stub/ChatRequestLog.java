// Stand-in for the consultation server used by the app's tests and start command.
package com.dordevex.stub;

/** What the stand-in server received in the last POST /api/chat body; backend is null when not sent. */
public record ChatRequestLog(String message, String backend, boolean useRag, int historySize) {
}
