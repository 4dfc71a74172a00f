/*
 * Wraps the mobile HTTP API. One shared OkHttp client adds locale, app identity, channel and, when
 * the SessionStore holds one, bearer-token headers to every request. json() turns each call into a
 * parsed JSONObject or an ApiException, and the other methods build on it. login() saves the token
 * before calling account(), so that lookup is already authorized. upload() mixes json() calls with
 * raw chunk PUTs on the same client, in the order start, chunks, complete.
 */
package com.allanex.android.data

import android.content.ContentResolver
import android.net.Uri
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class AllaNexApi(private val session: SessionStore) {
    /**
     * Redirects are not followed, so a 3xx reply reaches json() as an unsuccessful response and
     * becomes an ApiException carrying that status code.
     */
    val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .writeTimeout(90, TimeUnit.SECONDS)
        .followRedirects(false)
        .addInterceptor { chain ->
            val request = chain.request().newBuilder()
                .header("Accept-Language", session.locale)
                .header("User-Agent", "AllaNex-Android/0.1.2")
                .header("X-AllaNex-Version", "0.1.2")
                .header("X-AllaNex-Build", "3")
                .header("X-AllaNex-Channel", session.channel)
            // The token is read on each request, so a token saved after login applies to the next
            // call without rebuilding the client. A null token sends no Authorization header.
            session.token()?.let { request.header("Authorization", "Bearer $it") }
            chain.proceed(request.build())
        }
        .build()

    /**
     * The path is appended unchanged, so callers pass it with its leading slash.
     */
    fun url(path: String) = "${session.apiBase}$path"

    suspend fun json(path: String, method: String = "GET", body: JSONObject? = null): JSONObject = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(url(path))
        // Non-GET calls always carry a JSON body, "{}" when there is no body, since methods
        // such as POST need one.
        if (method != "GET") request.method(method, (body?.toString() ?: "{}").toRequestBody("application/json".toMediaType()))
        client.newCall(request.build()).execute().use { response ->
            val body = JSONObject(response.body?.string() ?: "{}")
            // A failed response with verificationRequired true maps to "VERIFICATION_REQUIRED".
            // Otherwise the server's "error" text is used, or "NETWORK" when it is absent.
            if (!response.isSuccessful) throw ApiException(response.code, if (body.optBoolean("verificationRequired")) "VERIFICATION_REQUIRED" else body.optString("error", "NETWORK"))
            body
        }
    }

    suspend fun login(email: String, password: String, deviceName: String) {
        val body = json("/api/mobile/auth/login", "POST", JSONObject().put("email", email).put("password", password).put("deviceId", session.deviceId).put("deviceName", deviceName).put("platform", "ANDROID").put("appVersion", "0.1.2").put("appBuild", 3).put("channel", session.channel))
        session.saveToken(body.getString("accessToken"))
        // This must follow saveToken, because account() relies on the interceptor to attach the
        // new token.
        session.accountId = account().id
    }

    suspend fun account(): CloudAccount {
        val body = json("/api/mobile/account")
        val storage = body.getJSONObject("storage")
        val email = body.getString("email")
        return CloudAccount(
            body.getString("id"),
            email,
            body.optString("name").takeIf { it != "null" && it.isNotBlank() } ?: email.substringBefore("@"),
            storage.getString("usedBytes").toLong(),
            storage.getString("allocatedBytes").toLong(),
            storage.getString("reservedBytes").toLong(),
            body.optString("planName").takeIf { it != "null" }
        )
    }

    suspend fun files(view: String, folder: String?, page: Int = 1): FilePage {
        // The full URL is built only to encode the query parameters. The apiBase prefix is then
        // stripped so json() can add it back, leaving a path such as
        // "/api/mobile/files?view=all&page=1".
        val httpUrl = url("/api/mobile/files").toHttpUrl().newBuilder().addQueryParameter("view", view).addQueryParameter("page", page.toString())
        if (folder != null) httpUrl.addQueryParameter("folder", folder)
        val body = json(httpUrl.build().toString().removePrefix(session.apiBase))
        val items = body.getJSONArray("items")
        val files = (0 until items.length()).map { index ->
            val file = items.getJSONObject(index)
            // A missing sizeBytes counts as 0.
            CloudFile(file.getString("id"), file.getString("name"), file.getString("kind"), file.optString("mimeType"), file.optString("sizeBytes", "0").toLong(), file.optString("updatedAt"), file.optBoolean("isFavorite"))
        }
        // Breadcrumbs are optional, and their absence gives an empty list.
        val crumbs = body.optJSONArray("breadcrumbs")?.let { array -> (0 until array.length()).map { val item = array.getJSONObject(it); Breadcrumb(item.getString("id"), item.getString("name")) } } ?: emptyList()
        return FilePage(files, crumbs, body.optBoolean("hasMore"))
    }

    suspend fun upload(resolver: ContentResolver, uri: Uri, name: String, size: Long, folder: String?, backupHash: String? = null, progress: (Long) -> Unit = {}): UploadResult = withContext(Dispatchers.IO) {
        require(size > 0)
        // backupHash is sent only when given, and a null folder is sent as JSON null.
        val start = json("/api/uploads", "POST", JSONObject().put("name", name).put("size", size).put("parentFolderId", folder ?: JSONObject.NULL).also { if (backupHash != null) it.put("backupHash", backupHash) })
        // When the server already holds the file, no bytes are sent and the full size is reported.
        if (start.optBoolean("alreadyUploaded")) return@withContext UploadResult(start.getString("fileId"), size)
        val uploadId = start.getString("uploadId")
        val chunkSize = start.getInt("chunkSize")
        // Resumes from the server's uploadedBytes, so a retried upload skips chunks that were
        // already accepted.
        var offset = start.optString("uploadedBytes", "0").toLong()
        resolver.openInputStream(uri).use { stream ->
            val input = requireNotNull(stream)
            // Skip the bytes the server already has, falling back to single reads when skip makes no progress
            var skipped = 0L
            // If skip returns 0, one byte is read instead. A read of -1 means the stream is
            // shorter than the server's offset and the upload fails with INVALID_FILE.
            while (skipped < offset) skipped += input.skip(offset - skipped).takeIf { it > 0 } ?: (input.read().takeIf { it >= 0 } ?: throw ApiException(409, "INVALID_FILE")).let { 1L }
            val buffer = ByteArray(chunkSize)
            while (offset < size) {
                // Cancellation is checked before each chunk, so a cancelled upload stops between
                // PUTs.
                currentCoroutineContext().ensureActive()
                // The last chunk is shorter, e.g. size 10, chunkSize 4, offset 8 gives wanted 2.
                val wanted = minOf(chunkSize.toLong(), size - offset).toInt()
                var read = 0
                // read may return fewer bytes than asked, so this loops until the chunk is full.
                while (read < wanted) {
                    val count = input.read(buffer, read, wanted - read)
                    if (count < 0) throw ApiException(409, "INVALID_FILE")
                    read += count
                }
                // The Content-Range end is inclusive, e.g. offset 8 and read 2 give "bytes
                // 8-9/10".
                val request = Request.Builder().url(url("/api/uploads/$uploadId/chunk")).header("Content-Range", "bytes $offset-${offset + read - 1}/$size").put(buffer.toRequestBody("application/octet-stream".toMediaType(), 0, read)).build()
                client.newCall(request).execute().use { response -> if (!response.isSuccessful) throw ApiException(response.code, JSONObject(response.body?.string() ?: "{}").optString("error", "UPLOAD_FAILED")) }
                offset += read
                // progress receives cumulative bytes, counting any resumed offset.
                progress(offset)
            }
        }
        val complete = json("/api/uploads/$uploadId/complete", "POST")
        // optString yields an empty fileId if the response lacks one.
        UploadResult(complete.optString("fileId"), size)
    }

    suspend fun latestVersion(): MobileVersion? {
        val body = json("/api/releases/mobile")
        val android = body.optJSONObject("android") ?: return null
        val download = android.getString("downloadUrl").toHttpUrl()
        val trustedPlayStore = download.host == "play.google.com" && download.encodedPath == "/store/apps/details" && download.queryParameter("id") == "com.allanex.android"
        // The download link is accepted only over https, and only when it is on the API host or is
        // the exact store details page for this package id. Anything else throws ApiException 400.
        if (download.scheme != "https" || (download.host != session.apiBase.toHttpUrl().host && !trustedPlayStore)) throw ApiException(400, "INVALID_FILE")
        return MobileVersion(
            android.getString("version"),
            android.getInt("versionCode"),
            android.getInt("minimumSupportedVersionCode"),
            download.toString(),
            android.getString("sha256"),
            android.optBoolean("mandatory")
        )
    }
}
