package com.allanex.android

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AuthTest : AppTest() {
    private fun signInWith(email: String, password: String) {
        launch()
        type(R.string.auth_email, email)
        type(R.string.auth_password, password)
        click(text(R.string.nav_login))
    }

    @Test
    fun startsSignedOutOnTheSignInScreen() {
        launch()
        await(text(R.string.auth_logintitle))
        compose.onNodeWithText(text(R.string.auth_loginbody)).assertExists()
        compose.onNodeWithText(text(R.string.auth_email)).assertExists()
        compose.onNodeWithText(text(R.string.nav_login)).assertIsNotEnabled()
    }

    @Test
    fun signInGreetsTheAccount() {
        signInWith("ana@example.com", "correct horse battery")
        await("Hello, Ana")
        assertEquals(account.id, session.accountId)
        assertTrue(session.token() in server.tokens)
    }

    @Test
    fun aWrongPasswordShowsItsErrorAndStaysOnSignIn() {
        signInWith("ana@example.com", "wrong horse battery")
        await(text(R.string.android_invalidlogin))
        compose.onNodeWithText(text(R.string.auth_logintitle)).assertExists()
        assertEquals(null, session.token())
    }

    @Test
    fun anUnverifiedAccountIsAskedToConfirmItsEmail() {
        server.addAccount("new@example.com", "a long enough password", "New", verified = false)
        signInWith("new@example.com", "a long enough password")
        await(text(R.string.auth_verifybody))
    }

    @Test
    fun registerNeedsAGoodPasswordAndShowsTheEmailNotice() {
        launch()
        click(text(R.string.nav_register))
        type(R.string.auth_name, "Bea")
        type(R.string.auth_email, "bea@example.com")
        tap(compose.onNode(isToggleable()))
        val submit = compose.onNodeWithText(text(R.string.nav_register))
        type(R.string.auth_password, "elevenchars")
        type(R.string.auth_confirmpassword, "elevenchars")
        submit.assertIsNotEnabled()
        type(R.string.auth_password, "!")
        submit.assertIsNotEnabled()
        compose.onNodeWithText(text(R.string.auth_confirmpassword)).performTextInput("!")
        submit.assertIsEnabled()
        click(text(R.string.nav_register))
        await(text(R.string.android_emailpending))
        assertEquals("bea@example.com" to "verification", server.outbox.single())
        assertEquals("Bea", server.accounts.values.single { it.email == "bea@example.com" }.name)
    }

    @Test
    fun forgotPasswordShowsTheResetNotice() {
        launch()
        click(text(R.string.auth_forgot))
        type(R.string.auth_email, " ana@example.com ")
        click(text(R.string.auth_sendlink))
        await(text(R.string.android_resetsent))
        assertEquals("ana@example.com" to "reset", server.outbox.single())
    }
}
