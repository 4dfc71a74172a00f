/*
 * A small working stand-in of the AllaNex API server, which can't be had here. It keeps accounts,
 * tokens, folders, files and uploads in memory and answers the endpoints that AllaNexApi,
 * AppViewModel and GalleryBackupWorker call, on the JDK's HTTP server on a free loopback port.
 * The tests and the README's start command run it; sign-in is plain: the accounts it holds.
 */
package com.allanex.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLConnection
import java.net.URLDecoder
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class StandInServer(
    /** The release GET /api/releases/mobile serves; null serves none. */
    private val release: JSONObject? = null,
    private val pageSize: Int = 20,
    private val chunkSize: Int = 1024 * 1024
) {
    class Account(val id: String, val email: String, val name: String, val password: String, var quota: Long, val verified: Boolean) {
        var backupFolder: String? = null
    }

    class Item(val id: String, val owner: String, var name: String, val kind: String, val parent: String?, val bytes: ByteArray, val backupHash: String?) {
        var favorite = false
        var updated = 0L
    }

    class Upload(val id: String, val owner: String, val name: String, val size: Long, val parent: String?, val backupHash: String?) {
        val data = ByteArrayOutputStream()
    }

    private class Failure(val status: Int, val code: String) : Exception(code)

    val accounts = mutableMapOf<String, Account>()
    val tokens = mutableMapOf<String, String>()
    val items = linkedMapOf<String, Item>()
    val uploads = mutableMapOf<String, Upload>()
    /** The emails it would have sent: address and kind. */
    val outbox = mutableListOf<Pair<String, String>>()
    private var clock = 0L
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    fun start(): StandInServer = apply {
        server.createContext("/") { exchange -> synchronized(this) { answer(exchange) } }
        server.start()
    }

    fun stop() = server.stop(0)

    @Synchronized
    fun addAccount(email: String, password: String, name: String, quota: Long = 1L shl 30, verified: Boolean = true): Account =
        Account(UUID.randomUUID().toString(), email, name, password, quota, verified).also { accounts[it.id] = it }

    @Synchronized
    fun addItem(owner: Account, name: String, bytes: ByteArray? = null, parent: String? = null, backupHash: String? = null): Item =
        Item(UUID.randomUUID().toString(), owner.id, name, if (bytes == null) "folder" else "file", parent, bytes ?: ByteArray(0), backupHash)
            .also { it.updated = ++clock; items[it.id] = it }

    /** An upload begun earlier, holding its first bytes. */
    @Synchronized
    fun beginUpload(owner: Account, name: String, size: Long, received: ByteArray): Upload =
        Upload(UUID.randomUUID().toString(), owner.id, name, size, null, null).also { it.data.write(received); uploads[it.id] = it }

    private fun answer(exchange: HttpExchange) {
        var status = 200
        var reply: Any = JSONObject()
        try {
            reply = route(exchange)
        } catch (failure: Failure) {
            status = failure.status
            reply = JSONObject().put("error", failure.code).also { if (failure.code == "VERIFICATION_REQUIRED") it.put("verificationRequired", true) }
        }
        val bytes = if (reply is ByteArray) reply else reply.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", if (reply is ByteArray) "application/octet-stream" else "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange): Any {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.contains("=") }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val raw = exchange.requestBody.readBytes()
        val body by lazy { if (raw.isEmpty()) JSONObject() else JSONObject(String(raw)) }
        val parts = path.trim('/').split("/")
        return when {
            method == "POST" && path == "/api/mobile/auth/login" -> login(body)
            method == "POST" && path == "/api/mobile/auth/register" -> register(body)
            method == "POST" && path == "/api/mobile/auth/forgot-password" -> {
                val email = body.optString("email")
                // The same reply whether or not the address has an account.
                if (accounts.values.any { it.email == email }) outbox += email to "reset"
                JSONObject().put("ok", true)
            }
            method == "GET" && path == "/api/releases/mobile" -> JSONObject().also { if (release != null) it.put("android", release) }
            else -> {
                val account = authenticate(exchange)
                when {
                    method == "GET" && path == "/api/mobile/account" -> account(account)
                    method == "GET" && path == "/api/mobile/files" -> files(account, query["view"] ?: "files", query["folder"], query["page"]?.toIntOrNull() ?: 1)
                    method == "POST" && path == "/api/folders" -> JSONObject().put("id", createFolder(account, body.optString("name").trim(), body.optString("parentFolderId").takeUnless { body.isNull("parentFolderId") }).id)
                    method == "PATCH" && parts.size == 3 && parts[1] in listOf("folders", "files") -> change(account, parts[2], parts[1] == "folders", body)
                    method == "POST" && path == "/api/uploads" -> startUpload(account, body)
                    method == "PUT" && parts.size == 4 && parts[3] == "chunk" -> chunk(account, parts[2], exchange.requestHeaders.getFirst("Content-Range").orEmpty(), raw)
                    method == "POST" && parts.size == 4 && parts[3] == "complete" -> complete(account, parts[2])
                    method == "GET" && parts.size == 4 && parts[3] == "download" -> owned(account, parts[2]).takeIf { it.kind == "file" }?.bytes ?: throw Failure(404, "FILE_NOT_FOUND")
                    method == "POST" && path == "/api/auth/logout" -> {
                        tokens.values.removeAll { it == account.id }
                        JSONObject()
                    }
                    method == "POST" && path == "/api/mobile/backup-folder" -> {
                        val folder = account.backupFolder?.let { items[it] } ?: createFolder(account, "Camera backup", null).also { account.backupFolder = it.id }
                        JSONObject().put("folderId", folder.id)
                    }
                    else -> throw Failure(404, "FILE_NOT_FOUND")
                }
            }
        }
    }

    private fun login(body: JSONObject): JSONObject {
        val account = accounts.values.firstOrNull { it.email == body.optString("email") && it.password == body.optString("password") }
            ?: throw Failure(401, "INVALID_CREDENTIALS")
        if (!account.verified) throw Failure(403, "VERIFICATION_REQUIRED")
        val token = UUID.randomUUID().toString()
        tokens[token] = account.id
        return JSONObject().put("accessToken", token)
    }

    private fun register(body: JSONObject): JSONObject {
        val email = body.optString("email")
        if (!email.contains("@") || body.optString("password").length !in 12..128 || !body.optBoolean("terms")) throw Failure(400, "VALIDATION_ERROR")
        if (accounts.values.any { it.email == email }) throw Failure(409, "CONFLICT")
        addAccount(email, body.getString("password"), body.optString("displayName"), verified = false)
        outbox += email to "verification"
        return JSONObject().put("ok", true)
    }

    private fun authenticate(exchange: HttpExchange): Account {
        val header = exchange.requestHeaders.getFirst("Authorization") ?: throw Failure(401, "UNAUTHORIZED")
        return tokens[header.removePrefix("Bearer ")]?.let { accounts[it] } ?: throw Failure(401, "SESSION_EXPIRED")
    }

    private fun used(account: Account) = items.values.filter { it.owner == account.id }.sumOf { it.bytes.size.toLong() }

    private fun reserved(account: Account) = uploads.values.filter { it.owner == account.id }.sumOf { it.size - it.data.size() }

    private fun account(account: Account) = JSONObject()
        .put("id", account.id)
        .put("email", account.email)
        .put("name", account.name)
        .put("planName", JSONObject.NULL)
        .put("storage", JSONObject()
            .put("usedBytes", used(account).toString())
            .put("allocatedBytes", account.quota.toString())
            .put("reservedBytes", reserved(account).toString()))

    private fun owned(account: Account, id: String?): Item =
        items[id]?.takeIf { it.owner == account.id } ?: throw Failure(404, "FILE_NOT_FOUND")

    private fun files(account: Account, view: String, folder: String?, page: Int): JSONObject {
        val mine = items.values.filter { it.owner == account.id }
        val crumbs = generateSequence(folder?.let { owned(account, it) }) { item -> item.parent?.let { items[it] } }.toList().reversed()
        val listed = when (view) {
            "recent" -> mine.filter { it.kind == "file" }.sortedByDescending { it.updated }
            "photos" -> mine.filter { it.kind == "file" && mime(it.name).startsWith("image/") }.sortedByDescending { it.updated }
            "favorites" -> mine.filter { it.favorite }.sortedBy { it.name.lowercase() }
            else -> mine.filter { it.parent == folder }.sortedWith(compareBy({ it.kind != "folder" }, { it.name.lowercase() }))
        }
        val from = (page - 1).coerceAtLeast(0) * pageSize
        return JSONObject()
            .put("items", JSONArray(listed.drop(from).take(pageSize).map { item ->
                JSONObject().put("id", item.id).put("name", item.name).put("kind", item.kind).put("mimeType", mime(item.name))
                    .put("sizeBytes", item.bytes.size.toString()).put("updatedAt", Instant.ofEpochSecond(1_767_225_600 + item.updated).toString())
                    .put("isFavorite", item.favorite)
            }))
            .put("breadcrumbs", JSONArray(crumbs.map { JSONObject().put("id", it.id).put("name", it.name) }))
            .put("hasMore", listed.size > from + pageSize)
    }

    private fun mime(name: String): String = if (name.contains(".")) URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream" else "application/octet-stream"

    private fun checkName(account: Account, name: String, parent: String?) {
        if (name.isBlank()) throw Failure(400, "VALIDATION_ERROR")
        if (items.values.any { it.owner == account.id && it.parent == parent && it.name == name }) throw Failure(409, "CONFLICT")
    }

    private fun createFolder(account: Account, name: String, parent: String?): Item {
        if (parent != null && owned(account, parent).kind != "folder") throw Failure(400, "VALIDATION_ERROR")
        checkName(account, name, parent)
        return addItem(account, name, parent = parent)
    }

    private fun change(account: Account, id: String, folder: Boolean, body: JSONObject): JSONObject {
        val item = owned(account, id).takeIf { (it.kind == "folder") == folder } ?: throw Failure(404, "FILE_NOT_FOUND")
        when (body.optString("action")) {
            "favorite" -> item.favorite = body.getBoolean("value")
            "rename" -> body.optString("name").trim().let { checkName(account, it, item.parent); item.name = it }
            "delete" -> {
                // A folder goes with everything inside it.
                val gone = mutableSetOf(item.id)
                do {
                    val inside = items.values.filter { it.parent in gone && it.id !in gone }.map { it.id }
                    gone += inside
                } while (inside.isNotEmpty())
                gone.forEach { items.remove(it) }
                if (account.backupFolder in gone) account.backupFolder = null
            }
            else -> throw Failure(400, "VALIDATION_ERROR")
        }
        item.updated = ++clock
        return JSONObject().put("ok", true)
    }

    private fun startUpload(account: Account, body: JSONObject): JSONObject {
        val size = body.optLong("size")
        val name = body.optString("name")
        val parent = body.optString("parentFolderId").takeUnless { body.isNull("parentFolderId") }
        val hash = body.optString("backupHash").takeIf { body.has("backupHash") }
        if (size <= 0 || name.isBlank()) throw Failure(400, "VALIDATION_ERROR")
        if (hash != null) items.values.firstOrNull { it.owner == account.id && it.backupHash == hash }?.let {
            return JSONObject().put("alreadyUploaded", true).put("fileId", it.id)
        }
        // The same file begun earlier resumes where it stopped.
        val upload = uploads.values.firstOrNull { it.owner == account.id && it.name == name && it.size == size && it.parent == parent && it.backupHash == hash }
            ?: run {
                if (used(account) + reserved(account) + size > account.quota) throw Failure(413, "QUOTA_EXCEEDED")
                if (parent != null && owned(account, parent).kind != "folder") throw Failure(400, "VALIDATION_ERROR")
                Upload(UUID.randomUUID().toString(), account.id, name, size, parent, hash).also { uploads[it.id] = it }
            }
        return JSONObject().put("uploadId", upload.id).put("chunkSize", chunkSize).put("uploadedBytes", upload.data.size().toString())
    }

    private fun chunk(account: Account, id: String, range: String, bytes: ByteArray): JSONObject {
        val upload = uploads[id]?.takeIf { it.owner == account.id } ?: throw Failure(404, "FILE_NOT_FOUND")
        // "bytes first-last/total", last inclusive; a chunk must start where the received bytes end.
        val match = Regex("bytes (\\d+)-(\\d+)/(\\d+)").matchEntire(range) ?: throw Failure(400, "VALIDATION_ERROR")
        val (first, last, total) = match.destructured.toList().map { it.toLong() }
        if (first != upload.data.size().toLong() || total != upload.size || last - first + 1 != bytes.size.toLong() || last >= total) {
            throw Failure(409, "CONFLICT")
        }
        upload.data.write(bytes)
        return JSONObject().put("uploadedBytes", upload.data.size().toString())
    }

    private fun complete(account: Account, id: String): JSONObject {
        val upload = uploads[id]?.takeIf { it.owner == account.id } ?: throw Failure(404, "FILE_NOT_FOUND")
        if (upload.data.size().toLong() != upload.size) throw Failure(409, "UPLOAD_FAILED")
        uploads.remove(id)
        return JSONObject().put("fileId", addItem(account, upload.name, upload.data.toByteArray(), upload.parent, upload.backupHash).id)
    }
}
