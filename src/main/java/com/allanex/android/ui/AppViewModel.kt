/*
 * Holds the app's Compose-observable UI state and turns user actions into calls on the session
 * store and the API client. Most actions go through run, which launches in viewModelScope, raises
 * busy, clears error and notice, and sends any failure to failure. The listing state (view,
 * folder, page) is read by loadFiles to choose the listing kind and page, so navigate sets it
 * before refreshing. Preferences are copied into the session store so they persist.
 */
package com.allanex.android.ui

import android.app.Application
import android.net.Uri
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.allanex.android.backup.BackupDatabase
import com.allanex.android.backup.BackupScheduler
import com.allanex.android.data.ApiException
import com.allanex.android.data.Breadcrumb
import com.allanex.android.data.CloudAccount
import com.allanex.android.data.CloudFile
import com.allanex.android.data.AllaNexApi
import com.allanex.android.data.MobileVersion
import com.allanex.android.data.SessionStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

class AppViewModel(application: Application) : AndroidViewModel(application) {
    val session = SessionStore(application)
    val api = AllaNexApi(session)

    /**
     * Starts signed in whenever the session still holds a token, and init then loads the account
     * and files.
     */
    var signedIn by mutableStateOf(session.token() != null)
    var account by mutableStateOf<CloudAccount?>(null)
    var view by mutableStateOf("home")
    var folder by mutableStateOf<String?>(null)
    var files by mutableStateOf<List<CloudFile>>(emptyList())
    var breadcrumbs by mutableStateOf<List<Breadcrumb>>(emptyList())
    var hasMore by mutableStateOf(false)
    /**
     * Page of the current listing, starting at 1; more increments it and navigate resets it.
     */
    var page by mutableIntStateOf(1)
    var busy by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var notice by mutableStateOf<String?>(null)
    /**
     * Upload fraction from 0 to 1, or null while no upload is running.
     */
    var progress by mutableStateOf<Float?>(null)
    var theme by mutableStateOf(session.theme)
    var locale by mutableStateOf(session.locale)
    var currency by mutableStateOf(session.currency)
    var update by mutableStateOf<MobileVersion?>(null)

    /**
     * A failed version lookup leaves update null and shows no error, because runCatching swallows
     * it.
     */
    init {
        if (signedIn) refresh()
        viewModelScope.launch {
            // Offer the update only for version codes above 3
            runCatching { api.latestVersion() }.getOrNull()
                ?.takeIf { it.code > 3 }
                ?.let { update = it }
        }
    }

    /**
     * An API failure shows its server code; any other exception shows "NETWORK". A 401 also wipes
     * the session and stops background backup, so the UI returns to sign-in.
     */
    private fun failure(exception: Exception) {
        val apiError = exception as? ApiException
        error = apiError?.code ?: "NETWORK"
        if (apiError?.status == 401) {
            session.clear()
            signedIn = false
            BackupScheduler.stop(getApplication<Application>())
        }
    }

    fun run(action: suspend () -> Unit) = viewModelScope.launch {
        busy = true
        error = null
        notice = null
        try {
            action()
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            failure(exception)
        } finally {
            busy = false
        }
    }

    fun login(email: String, password: String) = run {
        // The device label is built from the manufacturer and model. Account and first listing
        // load in the same run, so a failure in either one becomes the error.
        api.login(email, password, "${Build.MANUFACTURER} ${Build.MODEL}")
        signedIn = true
        account = api.account()
        loadFiles()
    }

    fun register(name: String, email: String, password: String) = run {
        api.json("/api/mobile/auth/register", "POST", body = JSONObject()
            .put("displayName", name)
            .put("email", email)
            .put("password", password)
            .put("terms", true))
        notice = "EMAIL_PENDING"
    }

    fun forgot(email: String) = run {
        api.json("/api/mobile/auth/forgot-password", "POST", body = JSONObject().put("email", email))
        notice = "RESET_SENT"
    }

    suspend fun loadFiles(append: Boolean = false) {
        // For example, "home" lists "recent", "settings" and "backup" list "files", and "trash"
        // would be passed through unchanged.
        val kind = when (view) {
            "home" -> "recent"
            in listOf("settings", "backup") -> "files"
            else -> view
        }
        val result = api.files(kind, folder, page)
        // Appending keeps earlier pages; otherwise the listing is replaced with this page alone.
        files = if (append) files + result.items else result.items
        breadcrumbs = result.breadcrumbs
        hasMore = result.hasMore
    }

    fun refresh() = run {
        account = api.account()
        loadFiles()
    }

    fun navigate(destination: String, folderId: String? = null) {
        view = destination
        folder = folderId
        // Resetting to page 1 makes the refresh load the first page of the new destination.
        page = 1
        refresh()
    }

    fun more() = run {
        // Page goes back when the fetch fails, so the next "load more" asks for the same page.
        page += 1
        // getOrThrow rethrows after the rollback, so run still reports the failure.
        runCatching { loadFiles(append = true) }.onFailure { page -= 1 }.getOrThrow()
    }

    fun createFolder(name: String) = run {
        // JSONObject.NULL sends an explicit JSON null for a root folder, because put with null
        // would drop the key.
        api.json("/api/folders", "POST", body = JSONObject().put("name", name).put("parentFolderId", folder ?: JSONObject.NULL))
        loadFiles()
    }

    fun fileAction(file: CloudFile, action: String, name: String? = null) = run {
        val route = if (file.kind == "folder") "/api/folders/${file.id}" else "/api/files/${file.id}"
        val body = JSONObject().put("action", action)
        if (name != null) body.put("name", name)
        // Sends the opposite of the current flag, so each call toggles the favorite.
        if (action == "favorite") body.put("value", !file.favorite)
        api.json(route, "PATCH", body = body)
        account = api.account()
        loadFiles()
    }

    fun upload(uri: Uri, name: String, size: Long) = run {
        progress = 0f
        try {
            // Progress is bytes sent over the total size; for example, 512 of 2048 bytes gives
            // 0.25.
            api.upload(getApplication<Application>().contentResolver, uri, name, size, folder, progress = { sent -> progress = sent.toFloat() / size })
            notice = "UPLOADED"
            account = api.account()
            loadFiles()
        } finally {
            progress = null
        }
    }

    fun download(file: CloudFile, destination: Uri) = run {
        withContext(Dispatchers.IO) {
            // The blocking OkHttp call runs on the IO dispatcher. A non-success status raises
            // "DOWNLOAD_FAILED", and a 401 there signs out like any API error.
            api.client.newCall(
                Request.Builder()
                    .url(api.url("/api/files/${file.id}/download"))
                    .build()
            ).execute().use { response ->
                if (!response.isSuccessful) throw ApiException(response.code, "DOWNLOAD_FAILED")
                getApplication<Application>().contentResolver.openOutputStream(destination).use { output ->
                    requireNotNull(output)
                    requireNotNull(response.body).byteStream().use { input -> input.copyTo(output) }
                }
            }
        }
        notice = "DOWNLOADED"
    }

    fun logout() = run {
        // Server logout is best effort, so local sign-out still happens offline.
        runCatching { api.json("/api/auth/logout", "POST") }
        // Reads the account id before session.clear erases it, so that account's backup records
        // are forgotten.
        session.accountId?.let { BackupDatabase.get(getApplication<Application>()).media().forgetAccount(it) }
        session.clear()
        BackupScheduler.stop(getApplication<Application>())
        signedIn = false
        account = null
        files = emptyList()
    }

    /**
     * Defaults keep current values, so callers pass only what changes. It runs synchronously,
     * outside run.
     */
    fun setPreferences(newTheme: String = theme, newLocale: String = locale, newCurrency: String = currency) {
        theme = newTheme
        locale = newLocale
        currency = newCurrency
        session.theme = theme
        session.locale = locale
        session.currency = currency
    }
}
