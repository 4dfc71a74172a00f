package com.allanex.android

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onNodeWithText
import com.allanex.android.ui.AppViewModel
import com.allanex.stub.StandInServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SettingsTest : AppTest() {
    private val store = "https://play.google.com/store/apps/details?id=com.allanex.android"

    private fun openSettings() {
        signIn()
        launch()
        click(text(R.string.page_settings))
        await(text(R.string.common_theme))
    }

    /** Starts the app on a stand-in that serves a release with this version code. */
    private fun launchWithRelease(code: Int, minimum: Int = 1) {
        server.stop()
        // The tests treat code 3 as this build: a release with code 3 must not be offered, while
        // one with code 4 must be.
        server = StandInServer(JSONObject().put("version", "0.$code.0").put("versionCode", code).put("minimumSupportedVersionCode", minimum)
            .put("downloadUrl", store).put("sha256", "00").put("mandatory", false)).start()
        session.apiBase = server.url
        launch()
        await(text(R.string.auth_logintitle))
    }

    @Test
    fun aPreferenceIsAppliedAndKeptForANewViewModel() {
        openSettings()
        click(text(R.string.common_dark))
        click("USD")
        compose.onNodeWithText(text(R.string.common_dark)).assertIsSelected()
        // A new view model on the same application must read the stored choices.
        val next = AppViewModel(context as Application)
        assertEquals("dark" to "USD", next.theme to next.currency)
    }

    @Test
    fun choosingSpanishShowsSpanishText() {
        openSettings()
        click("Español")
        await("Ajustes")
        compose.onNodeWithText("Tema").assertExists()
        assertEquals("es", session.locale)
    }

    @Test
    fun aNewerReleaseIsOfferedWithItsLink() {
        launchWithRelease(4)
        await(text(R.string.android_update))
        click(text(R.string.android_updateaction))
        val opened = shadowOf(context as Application).nextStartedActivity
        // The update action must open the release's download link with a view intent.
        assertEquals(Intent.ACTION_VIEW to Uri.parse(store), opened.action to opened.data)
    }

    @Test
    fun aReleaseThatDropsThisBuildIsRequired() {
        // A minimum of 4 is above this build's code, so the update becomes required.
        launchWithRelease(5, minimum = 4)
        await(text(R.string.android_updaterequired))
    }

    @Test
    fun theSameReleaseIsNotOffered() {
        launchWithRelease(3)
        // The release call is answered from the stand-in's memory; give it time to come back.
        Thread.sleep(500)
        compose.waitForIdle()
        compose.onNodeWithText(text(R.string.android_update)).assertDoesNotExist()
    }
}
