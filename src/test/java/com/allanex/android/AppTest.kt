package com.allanex.android

import android.content.Context
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.testing.WorkManagerTestInitHelper
import com.allanex.android.data.SessionStore
import com.allanex.stub.StandInServer
import java.util.UUID
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith

/** Runs the app against a fresh stand-in that holds one account; a test starts MainActivity with launch(). */
@RunWith(AndroidJUnit4::class)
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    protected open val pageSize = 20
    lateinit var server: StandInServer
    lateinit var account: StandInServer.Account
    val context: Context get() = ApplicationProvider.getApplicationContext()
    val session get() = SessionStore(context)

    @Before
    fun startStandIn() {
        // Robolectric keeps statics across tests: the shared AndroidViewModelFactory would hand
        // AppViewModel the first test's Application, and with it that test's session.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        server = StandInServer(pageSize = pageSize, chunkSize = 4).start()
        session.apiBase = server.url
        // Robolectric starts no provider of the manifest, so WorkManager is set up as its
        // initializer would, with the test driver.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        account = server.addAccount("ana@example.com", "correct horse battery", "Ana")
    }

    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    @After
    fun stop() {
        scenarios.forEach { it.close() }
        server.stop()
    }

    /** A session as login leaves it, made without the sign-in screen. */
    fun signIn(): String = UUID.randomUUID().toString().also {
        server.tokens[it] = account.id
        session.saveToken(it)
        session.accountId = account.id
    }

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { scenarios += it }

    fun text(id: Int): String = context.getString(id)

    fun await(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    fun type(label: Int, value: String) = compose.onNodeWithText(text(label)).performTextInput(value)

    /** Scrolls the node into view first where it lies in a scrolling screen. */
    fun tap(node: SemanticsNodeInteraction) {
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    fun click(text: String) = tap(compose.onNodeWithText(text))
}
