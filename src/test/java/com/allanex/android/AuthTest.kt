package com.allanex.android

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import org.junit.Test

class AuthTest : AppTest() {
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
        launch()
        compose.onNodeWithText(text(R.string.auth_email)).performTextInput("ana@example.com")
        compose.onNodeWithText(text(R.string.auth_password)).performTextInput("correct horse battery")
        click(text(R.string.nav_login))
        await("Ana")
    }
}
