/*
 * Unit tests for SseParser.feed, which takes text chunks and returns only the events completed so
 * far; partial input carries over to the next call.
 */
package com.dordevex.android.network

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class SseParserTest {
    @Test
    fun crlfSplitAcrossFeedsStillEndsTheEvent() {
        val parser = SseParser()
        // The blank line is not complete until the final '\n' arrives after the '\r', so this
        // first chunk yields no event.
        assertEquals(emptyList<RawSseEvent>(), parser.feed("event: token\r\ndata: a\r\n\r"))
        assertEquals(listOf(RawSseEvent("token", "a")), parser.feed("\n"))
    }

    @Test
    fun commentBlockYieldsNothingAndDataLinesJoinUnderDefaultName() {
        val events = SseParser().feed(": ping\n\ndata: x\ndata: y\n\n")
        assertEquals(listOf(RawSseEvent("message", "x\ny")), events)
    }

    @Test
    fun onlyAnUnterminatedBlockOverTheLimitThrows() {
        // The payload is 1,048,576 characters. Terminated by a blank line it parses as one event,
        // but left unterminated it throws.
        val big = "data: " + "a".repeat(1_048_576)
        assertEquals(1, SseParser().feed("$big\n\n").size)
        assertThrows(SseParseException::class.java) { SseParser().feed(big) }
    }
}
