/*
 * Sends a chat request as a JSON POST and turns the server-sent event stream it returns into a
 * flow of ChatEvent values. stream registers the call in activeCall, then runs two helper
 * coroutines beside a blocking read loop: one cancels the call when collection stops, and a
 * watchdog is fed through a conflated channel whenever bytes arrive. Chunks pass through
 * StreamingUtf8Decoder, then SseParser, then mapEvent before being emitted. Failures surface as
 * ChatSseException, preferring the watchdog's timeout text, and teardown always cancels the call.
 */
package com.dordevex.android.network

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.dordevex.android.model.ChatRequest
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.StandardCharsets
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okio.Buffer
import okio.BufferedSource

/**
 * 通过 SSE 请求 /api/chat，把 token / cases / warning / meta / done / error 事件映射为 [ChatEvent]。
 *
 * 取消与超时：
 * 1. 收集协程被取消时，cancellationWatcher 同步调用 call.cancel()。
 * 2. 看门狗在收到首个数据块前按首字超时计时，之后按空闲超时计时；超时后记录提示文案并取消 call。
 * 3. 无论正常结束还是异常，收尾都在 NonCancellable 中取消 call、停止两个辅助协程、关闭通道，
 *    并仅在 activeCall 仍指向本次 call 时将其清空。
 */
class ChatSseClient(
    baseUrl: String,
    okHttpClient: OkHttpClient = OkHttpClient(),
    private val gson: Gson = Gson(),
    private val firstByteTimeoutMillis: Long = 60_000L,
    private val idleTimeoutMillis: Long = 90_000L,
) : ChatStreamer {

    private val chatUrl: String = baseUrl.trimEnd('/') + "/api/chat"

    /**
     * A read timeout of 0 disables OkHttp's own timeout, so pauses in the stream are limited only
     * by the watchdog below.
     */
    private val client: OkHttpClient = okHttpClient.newBuilder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()

    /**
     * Shared by every stream and by cancel(); it holds the call of the most recently started
     * stream.
     */
    private val activeCall = AtomicReference<Call?>()

    init {
        // The watchdog passes these values to withTimeout, which expires at once for a
        // non-positive duration.
        require(firstByteTimeoutMillis > 0)
        require(idleTimeoutMillis > 0)
    }

    override fun stream(request: ChatRequest): Flow<ChatEvent> = flow {
        val call = client.newCall(
            Request.Builder()
                .url(chatUrl)
                .post(gson.toJson(request).toRequestBody(JSON_MEDIA_TYPE))
                .header("Accept", "text/event-stream")
                .build()
        )
        // Starting a new stream cancels the previous in-flight call, so one client keeps at most
        // one live request.
        activeCall.getAndSet(call)?.cancel()
        coroutineScope {
            // Because the channel is conflated, trySend from the read loop never blocks, and
            // several chunks between watchdog receives count as one signal.
            val feedDeadline = Channel<Unit>(Channel.CONFLATED)
            // compareAndSet(null, …) keeps only the first timeout reason.
            val timeoutMessage = AtomicReference<String?>()
            // 记录本次收集协程的上下文；它不再活跃时由 cancellationWatcher 同步取消 call。
            val ownerJob = currentCoroutineContext()
            // call.execute() blocks a thread and does not react to coroutine cancellation.
            // Cancelling the call makes the blocked read throw instead. During normal teardown the
            // owner is still active, so nothing is cancelled here.
            val cancellationWatcher = launch {
                try {
                    awaitCancellation()
                } finally {
                    if (!ownerJob.isActive) call.cancel()
                }
            }
            val watchdog = launch {
                // 首个数据块前按首字超时计时，之后按空闲超时计时；每收到数据都重新计时。
                var receivedAny = false
                while (true) {
                    try {
                        // With the defaults, the first chunk may take up to 60 s, and each later
                        // gap between chunks may take up to 90 s.
                        withTimeout(
                            if (receivedAny) idleTimeoutMillis else firstByteTimeoutMillis
                        ) {
                            feedDeadline.receive()
                        }
                        receivedAny = true
                    } catch (timedOut: TimeoutCancellationException) {
                        timeoutMessage.compareAndSet(
                            null,
                            if (receivedAny) IDLE_TIMEOUT_MESSAGE else FIRST_BYTE_TIMEOUT_MESSAGE
                        )
                        // The cancelled call makes the blocked read throw IOException, which the
                        // handler below turns into the stored timeout message.
                        call.cancel()
                        break
                    }
                }
            }
            try {
                // Blocks until the response headers arrive; only call.cancel() from a helper
                // coroutine or from cancel() can stop it early.
                call.execute().use { response ->
                    val body = response.body
                        ?: throw ChatSseException("服务器返回了空响应")
                    // For a non-2xx response, the error body is read under a size cap. Its
                    // "detail" field is used if present. A non-JSON or empty body makes
                    // runCatching yield null, which falls back to a message such as "请求失败（HTTP
                    // 500）".
                    if (!response.isSuccessful) {
                        val errorBody = readBody(body.source(), feedDeadline)
                        val detail = runCatching {
                            gson.fromJson(errorBody, HttpError::class.java).detail
                        }.getOrNull()
                        throw ChatSseException(
                            detail?.takeIf { it.isNotBlank() }
                                ?: "请求失败（HTTP ${response.code}）"
                        )
                    }
                    // The parser and decoder persist across chunks, so an event or character split
                    // between two reads is still handled.
                    val parser = SseParser()
                    val utf8Decoder = StreamingUtf8Decoder()
                    val buffer = Buffer()
                    val source = body.source()
                    while (true) {
                        // read returns -1 at end of stream.
                        val read = source.read(buffer, READ_SIZE)
                        if (read < 0) break
                        // The watchdog is fed before decoding, so the time spent parsing and
                        // emitting does not count as network silence.
                        feedDeadline.trySend(Unit)
                        // readByteArray drains the buffer, leaving it empty for the next read.
                        val text = utf8Decoder.decode(buffer.readByteArray())
                        for (raw in parser.feed(text)) {
                            mapEvent(raw)?.let { emit(it) }
                        }
                    }
                    // 流正常读完：刷出 UTF-8 分块尾部字节和 SSE 尾部数据。
                    val trailing = utf8Decoder.finish()
                    // Trailing text exists only when the stream ended partway through a multi-byte
                    // character.
                    if (trailing.isNotEmpty()) {
                        for (raw in parser.feed(trailing)) {
                            mapEvent(raw)?.let { emit(it) }
                        }
                    }
                }
            } catch (e: ChatSseException) {
                // 已构造好的错误原样抛出，不经过下面的 IOException 分支改写。
                throw e
            } catch (io: IOException) {
                // OkHttp 在用户 Job 取消时也会抛 IOException；此处取协程取消一侧 throw，避免抛 ChatSseException。
                currentCoroutineContext().ensureActive()
                // If the watchdog fired, its first-byte or idle message replaces the generic
                // network message.
                throw ChatSseException(
                    timeoutMessage.get() ?: "网络请求失败，请检查网络后重试",
                    cause = io
                )
            } finally {
                // NonCancellable lets the cancelAndJoin calls suspend and complete even when the
                // collector has been cancelled.
                withContext(NonCancellable) {
                    call.cancel()
                    watchdog.cancelAndJoin()
                    cancellationWatcher.cancelAndJoin()
                    feedDeadline.close()
                    // Clears activeCall only if it still holds this call, so a newer stream's call
                    // is never forgotten.
                    activeCall.compareAndSet(call, null)
                }
            }
        }
    }.flowOn(Dispatchers.IO)

    /**
     * The running stream's read then fails with IOException. Since its coroutine is still active,
     * it ends with the generic network error message.
     */
    override fun cancel() {
        activeCall.getAndSet(null)?.cancel()
    }

    /**
     * Malformed JSON returns null instead of failing the stream. Unknown event names, and warnings
     * whose kind is not "emergency", are also skipped.
     */
    private fun mapEvent(raw: RawSseEvent): ChatEvent? {
        return try {
            when (raw.event) {
                "token" -> ChatEvent.Token(
                    gson.fromJson(raw.data, TokenPayload::class.java).content
                )
                "cases" -> ChatEvent.Cases(
                    gson.fromJson(raw.data, CasesPayload::class.java).hits
                )
                "warning" -> {
                    val payload = gson.fromJson(raw.data, WarningPayload::class.java)
                    if (payload.kind == "emergency") ChatEvent.Emergency(payload.message) else null
                }
                "meta" -> {
                    val payload = gson.fromJson(raw.data, MetaPayload::class.java)
                    ChatEvent.Backend(payload.backend, payload.switched)
                }
                "done" -> ChatEvent.Done
                "error" -> ChatEvent.Error(
                    gson.fromJson(raw.data, ErrorPayload::class.java).message
                )
                else -> null
            }
        } catch (e: JsonParseException) {
            null
        }
    }

    /**
     * Every parameter has a default, so Kotlin generates a no-arg constructor, and Gson leaves
     * missing fields at these defaults.
     */
    private data class TokenPayload(val content: String = "")
    private data class CasesPayload(val hits: List<CaseHit> = emptyList())
    private data class WarningPayload(val kind: String = "", val message: String = "")
    private data class MetaPayload(val backend: String = "", val switched: Boolean = false)
    private data class ErrorPayload(val message: String = "")
    private data class HttpError(val detail: String? = null)

    /**
     * SSE 是 UTF-8 文本，但网络读取会按字节块返回，多字节字符可能被切开。
     * 这里保留尾部残缺字节，留到下一块一起解码。
     */
    private class StreamingUtf8Decoder {
        private val decoder = StandardCharsets.UTF_8.newDecoder()

        /**
         * Holds the leading bytes of a character cut off at the end of the previous chunk.
         */
        private var pending: ByteArray = ByteArray(0)

        fun decode(bytes: ByteArray): String = decode(bytes, endOfInput = false)

        fun finish(): String = decode(ByteArray(0), endOfInput = true)

        private fun decode(bytes: ByteArray, endOfInput: Boolean): String {
            // For example, "é" is C3 A9. If a chunk ends with C3, the decoder stops before it, C3
            // stays in pending, and it is prepended to the next chunk.
            val input = ByteBuffer.wrap(pending + bytes)
            // UTF-8 yields at most one char per byte, so this buffer cannot overflow; the +1 keeps
            // it non-empty for empty input.
            val output = CharBuffer.allocate(input.remaining() + 1)
            decoder.decode(input, output, endOfInput)
            pending = ByteArray(input.remaining())
            input.get(pending)
            if (endOfInput) {
                // flush is needed only after the final endOfInput decode.
                decoder.flush(output)
            }
            // flip switches the buffer from writing to reading, so toString returns only the
            // decoded chars.
            output.flip()
            return output.toString()
        }
    }

    private companion object {
        const val FIRST_BYTE_TIMEOUT_MESSAGE = "AI 服务响应超时，请稍后重试，或切换模型后端。"
        const val IDLE_TIMEOUT_MESSAGE = "AI 响应中断（长时间无新内容），请重试。"
        /** 错误响应体的读取上限。 */
        const val MAX_ERROR_BODY_BYTES = 64 * 1024L
        const val READ_SIZE = 8_192L

        val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

        /**
         * 读取错误响应体，每读到数据就通知看门狗；超过 [MAX_ERROR_BODY_BYTES] 时放弃。
         */
        fun readBody(source: BufferedSource, byteReceived: Channel<Unit>): String {
            val buffer = Buffer()
            var bytesRead = 0L
            while (true) {
                val read = source.read(buffer, READ_SIZE)
                if (read < 0) return buffer.readUtf8()
                bytesRead += read
                // Feeds the watchdog, so a slowly arriving error body is not treated as idle.
                byteReceived.trySend(Unit)
                // The check runs after each read, so up to 64 KiB plus one 8 KiB read can be
                // buffered before the body is rejected.
                if (bytesRead > MAX_ERROR_BODY_BYTES) {
                    throw ChatSseException("服务器错误响应过大，请稍后重试。")
                }
            }
        }
    }
}
