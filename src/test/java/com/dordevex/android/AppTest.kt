package com.dordevex.android

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dordevex.android.ui.chat.ChatUiState
import com.dordevex.android.ui.chat.ChatViewModel
import com.dordevex.stub.StubServer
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
        stub = StubServer.start(0)
        System.setProperty(BASE_URL_PROPERTY, stub.baseUrl())
    }

    @After
    fun stopStub() {
        if (::scenario.isInitialized) scenario.close()
        stub.stop()
    }

    fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForIdle()
    }

    fun activity(): MainActivity {
        lateinit var found: MainActivity
        scenario.onActivity { found = it }
        return found
    }

    fun state(): ChatUiState = ViewModelProvider(activity())[ChatViewModel::class.java].state.value

    fun waitUntil(condition: () -> Boolean) = compose.waitUntil(15_000, condition)

    fun waitForText(text: String) = waitUntil {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    fun click(text: String) {
        waitForText(text)
        compose.onNodeWithText(text).performClick()
        compose.waitForIdle()
    }
}
