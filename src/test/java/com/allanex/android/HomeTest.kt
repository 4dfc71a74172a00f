package com.allanex.android

import androidx.compose.ui.test.onNodeWithText
import com.allanex.android.backup.BackupDatabase
import com.allanex.android.backup.LocalMediaBackup
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class HomeTest : AppTest() {
    @Test
    fun homeShowsStorageAndTheSixMostRecentFiles() {
        (1..7).forEach { server.addItem(account, "file$it.txt", ByteArray(it * 100)) }
        signIn()
        launch()
        await("file7.txt")
        compose.onNodeWithText("Hello, Ana").assertExists()
        // 2,800 bytes of 1 GiB
        compose.onNodeWithText("2.7 KB of 1 GB").assertExists()
        (2..7).forEach { compose.onNodeWithText("file$it.txt").assertExists() }
        compose.onNodeWithText("file1.txt").assertDoesNotExist()
    }

    @Test
    fun anEmptyAccountShowsTheEmptyText() {
        signIn()
        launch()
        await(text(R.string.files_emptytitle))
        compose.onNodeWithText("Hello, Ana").assertExists()
    }

    @Test
    fun anErrorOffersARetryThatWorks() {
        signIn()
        session.apiBase = "http://127.0.0.1:9"
        launch()
        await(text(R.string.android_network))
        session.apiBase = server.url
        click(text(R.string.common_retry))
        await("Hello, Ana")
        compose.onNodeWithText(text(R.string.android_network)).assertDoesNotExist()
    }

    @Test
    fun logOutEndsTheSessionOnBothSidesAndForgetsTheBackupRows() {
        val token = signIn()
        val dao = BackupDatabase.get(context).media()
        // A backup row for this account, which logout must delete.
        runBlocking { dao.save(LocalMediaBackup("k1", account.id, "1", "content://media/external/images/media/1", 1, 1, null, null, null, "PENDING")) }
        launch()
        await("Hello, Ana")
        click(text(R.string.page_settings))
        click(text(R.string.settings_logout))
        await(text(R.string.auth_logintitle))
        assertFalse(token in server.tokens)
        assertEquals(null, session.token())
        assertEquals(null, runBlocking { dao.get("k1") })
    }

    @Test
    fun anExpiredSessionSignsOut() {
        signIn()
        launch()
        await("Hello, Ana")
        // With no tokens left, the next authenticated request answers SESSION_EXPIRED, which must
        // sign the app out and clear the account id.
        server.tokens.clear()
        click(text(R.string.page_photos))
        await(text(R.string.auth_logintitle))
        assertEquals(null, session.token())
        assertEquals(null, session.accountId)
    }
}
