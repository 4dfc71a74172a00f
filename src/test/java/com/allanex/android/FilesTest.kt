package com.allanex.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class FilesTest : AppTest() {
    /**
     * Three items per page: four files make two pages and seven make three, which the paging tests
     * count on.
     */
    override val pageSize = 3
    private val content = "0123456789".toByteArray()

    @Before
    fun registerMedia() {
        // Cleared so that the ids handed out by add start again at 1.
        TestMediaProvider.media.clear()
        Robolectric.setupContentProvider(TestMediaProvider::class.java, MediaStore.AUTHORITY)
    }

    /** Signs in and opens the file list through home's Upload button. */
    private fun openFiles(): ActivityScenario<MainActivity> {
        signIn()
        val scenario = launch()
        click(text(R.string.common_upload))
        await(text(R.string.files_newfolder))
        return scenario
    }

    /** Answers the picker the app started with a document. */
    private fun pick(scenario: ActivityScenario<MainActivity>, uri: Uri) = scenario.onActivity {
        // The activity most recently started for a result is taken to be the picker, and it is
        // answered as if the user chose uri.
        val started = shadowOf(it).nextStartedActivityForResult
        shadowOf(it).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun menu(item: Int) {
        // onNodeWithContentDescription fails when more than one node matches, so the tests that
        // use menu keep a single item in the list.
        tap(compose.onNodeWithContentDescription(text(R.string.files_actions)))
        click(text(item))
    }

    @Test
    fun browseIntoAFolderAndBack() {
        val docs = server.addItem(account, "Docs")
        server.addItem(account, "inside.txt", content, docs.id)
        server.addItem(account, "outside.txt", content)
        openFiles()
        await("Docs")
        click("Docs")
        await("inside.txt")
        compose.onNodeWithText("outside.txt").assertDoesNotExist()
        // The first back leaves Docs for the root list; the second leaves the file list for home.
        tap(compose.onNodeWithContentDescription(text(R.string.common_back)))
        await("outside.txt")
        tap(compose.onNodeWithContentDescription(text(R.string.common_back)))
        await("Hello, Ana")
    }

    @Test
    fun loadMoreAddsTheNextPage() {
        (1..4).forEach { server.addItem(account, "f$it.txt", content) }
        openFiles()
        await("f1.txt")
        // With three items per page, the fourth file is not on the first page.
        compose.onNodeWithText("f4.txt").assertDoesNotExist()
        click(text(R.string.android_loadmore))
        await("f4.txt")
        compose.onNodeWithText("f1.txt").assertExists()
        compose.onNodeWithText(text(R.string.android_loadmore)).assertDoesNotExist()
    }

    @Test
    fun aFailedLoadMoreThenARetryGetsTheNextPage() {
        (1..7).forEach { server.addItem(account, "f$it.txt", content) }
        openFiles()
        await("f1.txt")
        // An address where the request is expected to fail, so that load more ends in the network
        // message.
        session.apiBase = "http://127.0.0.1:9"
        click(text(R.string.android_loadmore))
        await(text(R.string.android_network))
        session.apiBase = server.url
        click(text(R.string.android_loadmore))
        await("f4.txt")
        // The retry must fetch page two, f4 to f6, not page three. A failed load must not advance
        // the page, and f7 remains for the third page.
        compose.onNodeWithText("f6.txt").assertExists()
        compose.onNodeWithText("f7.txt").assertDoesNotExist()
    }

    @Test
    fun createAFolder() {
        openFiles()
        click(text(R.string.files_newfolder))
        compose.onNodeWithText(text(R.string.files_name)).performTextInput("Holidays")
        click(text(R.string.common_save))
        await("Holidays")
        assertEquals("folder", server.items.values.single { it.name == "Holidays" }.kind)
    }

    @Test
    fun favouriteRenameAndDelete() {
        val file = server.addItem(account, "plan.txt", content)
        openFiles()
        await("plan.txt")
        menu(R.string.files_favorite)
        compose.waitUntil { file.favorite }
        menu(R.string.files_rename)
        compose.onNodeWithText(text(R.string.files_name)).performTextClearance()
        compose.onNodeWithText(text(R.string.files_name)).performTextInput("plan-b.txt")
        click(text(R.string.common_save))
        await("plan-b.txt")
        assertEquals("plan-b.txt", file.name)
        tap(compose.onNodeWithContentDescription(text(R.string.files_actions)))
        // The menu now offers unfavourite, so the list has taken the change.
        compose.onNodeWithText(text(R.string.files_unfavorite)).assertExists()
        click(text(R.string.files_delete))
        await(text(R.string.files_emptytitle))
        assertTrue(server.items.isEmpty())
    }

    @Test
    fun uploadSendsThePickedDocumentInChunks() {
        val scenario = openFiles()
        click(text(R.string.common_upload))
        // Documents go in the Files collection. add returns the content uri that is handed back as
        // the picked document.
        pick(scenario, TestMediaProvider.add(MediaStore.Files.getContentUri("external"), "notes.txt", content))
        await(text(R.string.android_uploaded))
        await("notes.txt")
        // complete only succeeds once every byte has arrived in order, so equal bytes mean the
        // whole document was sent.
        assertArrayEquals(content, server.items.values.single().bytes)
    }

    @Test
    fun anUploadPartlyReceivedSendsOnlyTheRest() {
        server.beginUpload(account, "notes.txt", content.size.toLong(), content.copyOf(6))
        val scenario = openFiles()
        click(text(R.string.common_upload))
        pick(scenario, TestMediaProvider.add(MediaStore.Files.getContentUri("external"), "notes.txt", content))
        await(text(R.string.android_uploaded))
        // The stand-in refuses a chunk that does not start where its received bytes end.
        assertArrayEquals(content, server.items.values.single().bytes)
        // complete removes the finished upload, so none is left open.
        assertTrue(server.uploads.isEmpty())
    }

    @Test
    fun downloadWritesTheFileWhereTheUserPicks() {
        server.addItem(account, "report.pdf", content)
        val scenario = openFiles()
        await("report.pdf")
        menu(R.string.files_download)
        // A real temporary file stands for the location the user picks; its file uri is given to
        // the app.
        val destination = File.createTempFile("report", ".pdf")
        pick(scenario, Uri.fromFile(destination))
        await(text(R.string.android_downloaded))
        assertArrayEquals(content, destination.readBytes())
    }
}
