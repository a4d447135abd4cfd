/*
 * One server-sent event, held as its event name and its data text.
 */
package com.dordevex.android.network

data class RawSseEvent(val event: String, val data: String)
