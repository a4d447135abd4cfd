/*
 * Splits a streamed server-sent event text into named events across calls. feed appends each chunk
 * to a buffer shared between calls and returns every complete block ending in a blank line. It
 * keeps any partial block for later, so one instance must receive one stream's chunks in order.
 */
package com.dordevex.android.network

class SseParser {
    private var buffer = ""

    fun feed(chunk: String): List<RawSseEvent> {
        // Replacing after joining also catches a CRLF pair split across two chunks.
        buffer = (buffer + chunk).replace("\r\n", "\n")
        val output = mutableListOf<RawSseEvent>()
        while (true) {
            val index = buffer.indexOf("\n\n")
            if (index < 0) break
            val block = buffer.substring(0, index)
            buffer = buffer.substring(index + 2)
            var name = "message"
            val data = mutableListOf<String>()
            block.lineSequence().forEach { line ->
                when {
                    line.startsWith("event:") -> name = line.substringAfter(':').trim()
                    // Several data lines join with newlines, and only one leading space is
                    // removed.
                    line.startsWith("data:") -> data += line.substringAfter(':').removePrefix(" ")
                }
            }
            // Blocks without any data line produce no event.
            if (data.isNotEmpty()) output += RawSseEvent(name, data.joinToString("\n"))
        }
        // Guard against an event that never terminates growing the buffer without bound.
        if (buffer.length > MAX_UNTERMINATED_BLOCK_CHARS) {
            throw SseParseException("服务器返回的事件过大，请重试。")
        }
        return output
    }

    private companion object {
        /**
         * The limit counts characters left over after complete events are removed, not bytes.
         */
        const val MAX_UNTERMINATED_BLOCK_CHARS = 1_048_576
    }
}
