/*
 * Tests the repository against MockWebServer with real Retrofit and ChatSseClient instances, so
 * error mapping and URL building run end to end. failure() queues one response and requires the
 * call to throw IOException, which each test then checks for its subtype or message. Each test
 * consumes exactly the responses it enqueues, and the server is shut down after every test.
 */
package com.dordevex.android.data

import com.dordevex.android.model.ChatRequest
import com.dordevex.android.model.normalizeBaseUrl
import com.dordevex.android.network.ChatSseClient
import com.dordevex.android.network.RestApi
import com.google.gson.Gson
import java.io.IOException
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class DefaultZykRepositoryTest {
    private val server = MockWebServer()
    private val gson = Gson()
    private val client = OkHttpClient()
    /**
     * Both factories normalize the base URL first; the Retrofit one then adds back a single '/',
     * because Retrofit rejects a base URL that does not end in a slash.
     */
    private val repository = DefaultZykRepository(
        { baseUrl ->
            Retrofit.Builder()
                .baseUrl(normalizeBaseUrl(baseUrl) + "/")
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()
                .create(RestApi::class.java)
        },
        { baseUrl -> ChatSseClient(normalizeBaseUrl(baseUrl), client, gson) },
        gson,
    )
    private val base get() = server.url("/").toString()
    private val request = ChatRequest("问", emptyList(), null, true)

    @After
    fun stop() = server.shutdown()

    private fun failure(code: Int, body: String, call: suspend () -> Unit): IOException {
        server.enqueue(MockResponse().setResponseCode(code).setBody(body))
        // runBlocking lets the suspending call run inside the non-suspending lambda that
        // assertThrows takes.
        return assertThrows(IOException::class.java) { runBlocking { call() } }
    }

    @Test
    fun restErrorsBecomeAuthExpiredDetailOrStatusFallback() {
        assertTrue(failure(401, "{}") { repository.models(base) } is AuthExpiredException)
        assertEquals("x", failure(400, """{"detail":"x"}""") { repository.models(base) }.message)
        // With no detail field, the message falls back to the status code, as the 503 case shows.
        assertEquals("请求失败（HTTP 503）", failure(503, "{}") { repository.models(base) }.message)
    }

    @Test
    fun chatHttpErrorSurfacesAsIOExceptionWithServerDetail() {
        val error = failure(400, """{"detail":"模型不可用"}""") { repository.chat(base, request).collect() }
        // The classes are compared exactly, so a chat 400 must surface as a plain IOException and
        // not as a subclass such as AuthExpiredException.
        assertEquals(IOException::class.java, error.javaClass)
        assertEquals("模型不可用", error.message)
    }

    @Test
    fun trailingSlashBaseReachesApiPathsWithoutDoubleSlash() {
        server.enqueue(MockResponse().setBody("""{"default":"a","backends":[]}"""))
        // A stream that holds only a done event, so collect() can finish after one read.
        server.enqueue(MockResponse().setBody("event: done\ndata: {}\n\n"))
        runBlocking {
            repository.models("$base/")
            repository.chat("$base/", request).collect()
        }
        assertEquals("/api/models", server.takeRequest().path)
        assertEquals("/api/chat", server.takeRequest().path)
    }
}
