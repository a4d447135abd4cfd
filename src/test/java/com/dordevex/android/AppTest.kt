/*
 * Base for the app tests. Before each test it clears FileProvider's static cache, starts a
 * StubServer on a free port and publishes its URL as a system property; after each test it closes
 * the activity and stops the server. Helpers launch MainActivity, read ChatViewModel state and
 * stored prefs, and wait for or click texts through the compose rule. launch must come before any
 * state, activity or click call.
 */
package com.dordevex.android

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dordevex.android.data.AppPrefs
import com.dordevex.android.ui.chat.ChatUiState
import com.dordevex.android.ui.chat.ChatViewModel
import com.dordevex.stub.StubServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule

/** Starts a fresh stand-in server per test and launches [MainActivity] against it. */
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    lateinit var stub: StubServer
    lateinit var scenario: ActivityScenario<MainActivity>

    val app: ZykApplication get() = ApplicationProvider.getApplicationContext()

    @Before
    fun startStub() {
        // FileProvider caches its roots statically; each test has a new data dir in this JVM.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // Port 0 lets the OS choose a free port, so each test gets a port that is not in use.
        stub = StubServer.start(0)
        System.setProperty(BASE_URL_PROPERTY, stub.baseUrl())
    }

    @After
    fun stopStub() {
        // Tests that never call launch have no scenario to close.
        if (::scenario.isInitialized) scenario.close()
        stub.stop()
    }

    fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForIdle()
    }

    fun activity(): MainActivity {
        lateinit var found: MainActivity
        // onActivity runs its block before returning, so found is assigned by the time it is read.
        scenario.onActivity { found = it }
        return found
    }

    /**
     * A ViewModelProvider on the activity returns the same ChatViewModel instance the screen uses.
     */
    fun state(): ChatUiState = ViewModelProvider(activity())[ChatViewModel::class.java].state.value

    /**
     * Every wait gives up after 15 seconds.
     */
    fun waitUntil(condition: () -> Boolean) = compose.waitUntil(15_000, condition)

    fun waitForText(text: String) = waitUntil {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    fun click(text: String) {
        waitForText(text)
        compose.onNodeWithText(text).performClick()
        compose.waitForIdle()
    }

    /** Types into the composer and taps send. */
    fun ask(text: String) {
        // onNode fails unless exactly one editable field is on screen, which here is the composer.
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithText("发送").performClick()
        compose.waitForIdle()
    }

    fun waitForReply() = waitUntil { !state().sending && state().messages.lastOrNull()?.role == "assistant" }

    fun prefs(): AppPrefs = runBlocking { app.container.prefsStore.prefs.first() }

    /** Signs in on the stand-in server and stores the session, as the app does after login. */
    fun saveSession() = runBlocking {
        val login = app.container.repository.login(stub.baseUrl(), "13800000000", "secret123")
        app.container.prefsStore.saveSession(login.token, login.userId, login.identifier)
    }
}
