/*
 * STAND-IN for the messenger's backend server, which can't be had here: the .php endpoints of
 * api/MessengerApi.kt and the call-signaling socket ("signaling"), on OkHttp's MockWebServer,
 * with all state in memory. Settings (system properties): stub.port (main only), stub.version,
 * stub.turn.secret, stub.turn.urls, stub.turn.ttl.
 */
package stubs

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Clock
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

class StubServer {

    private class Key(val publicKey: String, val fingerprint: String)
    private class User(val id: Int, val username: String, val salt: ByteArray, val passwordHash: ByteArray) {
        val keys = mutableListOf<Key>()
    }
    private class Msg(
        val id: Int, val senderId: Int, val receiverId: Int, val encryptedKeys: Map<String, String>,
        val encryptedMessage: String, val iv: String, val tag: String, val messageType: String,
        val createdAt: Instant, val destructAt: Instant?
    ) {
        var readAt: Instant? = null
        val hiddenFor = mutableSetOf<Int>()
    }

    private class HttpError(val code: Int, message: String) : Exception(message)

    private val gson = Gson()
    private val random = SecureRandom()
    private val server = MockWebServer()
    private val users = mutableListOf<User>()
    private val tokens = mutableMapOf<String, Int>()
    private val messages = mutableListOf<Msg>()
    private val sockets = mutableMapOf<Int, WebSocket>()
    private val queued = mutableMapOf<Int, MutableList<JsonObject>>()
    private var nextMessageId = 1

    /** Destruct times are measured on this clock. */
    @Volatile
    var clock: Clock = Clock.systemUTC()

    val url: String get() = server.url("/").toString()

    fun start(port: Int = 0) {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start(port)
    }

    fun shutdown() = server.shutdown()

    private fun handle(request: RecordedRequest): MockResponse = try {
        val path = request.requestUrl!!.encodedPath.trimStart('/')
        if (path == "version.php") json(mapOf("version" to System.getProperty("stub.version", "1.1.23")))
        else synchronized(this) {
            when (path) {
                "register.php" -> register(body(request))
                "login.php" -> login(body(request))
                else -> authorized(path, userOf(request), request)
            }
        }
    } catch (e: HttpError) {
        json(mapOf("error" to e.message), e.code)
    } catch (e: Exception) {
        json(mapOf("error" to e.toString()), 400)
    }

    private fun authorized(path: String, me: User, request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        return when (path) {
            "signaling" -> MockResponse().withWebSocketUpgrade(socketListener(me.id))
            "update_key.php" -> {
                addKey(me, body(request).str("public_key"))
                json(mapOf("success" to true))
            }
            "keys.php" -> {
                val user = users.find { it.id == url.queryParameter("user_id")?.toIntOrNull() }
                    ?: throw HttpError(404, "unknown user")
                json(mapOf(
                    "user_id" to user.id, "username" to user.username, "public_key" to user.keys.lastOrNull()?.publicKey,
                    "keys" to user.keys.map { mapOf("public_key" to it.publicKey, "fingerprint" to it.fingerprint) }
                ))
            }
            "users.php" -> {
                val q = url.queryParameter("q").orEmpty()
                json(mapOf("users" to users.filter { it.username.contains(q, ignoreCase = true) }.map {
                    mapOf("user_id" to it.id, "username" to it.username, "public_key" to it.keys.lastOrNull()?.publicKey)
                }))
            }
            "send.php" -> send(me, body(request))
            "messages.php" -> messages(me, url.queryParameter("with")!!.toInt(),
                url.queryParameter("after")?.toInt() ?: 0, url.queryParameter("limit")?.toInt() ?: 50,
                request.getHeader("X-Key-Fingerprint"))
            "conversations.php" -> conversations(me)
            "delete_messages.php" -> delete(me, body(request))
            "cleanup.php" -> json(mapOf("deleted" to dropDestructed()))
            "signal.php" -> {
                val b = body(request)
                deliver(me.id, b.get("to").asInt, b.str("type"), b.str("callId"), b.get("payload"))
                json(mapOf("success" to true))
            }
            "signals.php" -> json(mapOf("signals" to (queued.remove(me.id) ?: emptyList<JsonObject>())))
            "turn_credentials.php" -> turnCredentials(me)
            else -> throw HttpError(404, "no such endpoint")
        }
    }

    private fun register(b: JsonObject): MockResponse {
        val name = b.str("username").trim()
        val password = b.str("password")
        val publicKey = b.str("public_key")
        if (name.isEmpty() || password.isEmpty() || publicKey.isEmpty()) throw HttpError(400, "missing field")
        if (users.any { it.username.equals(name, ignoreCase = true) }) throw HttpError(409, "username taken")
        val salt = ByteArray(16).also { random.nextBytes(it) }
        val user = User((users.maxOfOrNull { it.id } ?: 0) + 1, name, salt, hash(password, salt))
        users.add(user)
        addKey(user, publicKey)
        return auth(user)
    }

    private fun login(b: JsonObject): MockResponse {
        val user = users.find { it.username.equals(b.str("username").trim(), ignoreCase = true) }
        if (user == null || !MessageDigest.isEqual(user.passwordHash, hash(b.str("password"), user.salt)))
            throw HttpError(401, "wrong username or password")
        return auth(user)
    }

    private fun auth(user: User): MockResponse {
        val token = ByteArray(32).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        tokens[token] = user.id
        return json(mapOf(
            "user_id" to user.id, "username" to user.username, "public_key" to user.keys.lastOrNull()?.publicKey,
            "fingerprint" to user.keys.lastOrNull()?.fingerprint, "token" to token
        ))
    }

    private fun send(me: User, b: JsonObject): MockResponse {
        val receiver = users.find { it.id == b.get("receiver_id")?.asInt } ?: throw HttpError(404, "unknown receiver")
        val keys = b.getAsJsonArray("encrypted_keys").associate {
            it.asJsonObject.str("fingerprint") to it.asJsonObject.str("encrypted_key")
        }
        if (keys.isEmpty()) throw HttpError(400, "no encrypted keys")
        val now = clock.instant()
        val msg = Msg(
            nextMessageId++, me.id, receiver.id, keys, b.str("encrypted_message"), b.str("iv"), b.str("tag"),
            b.get("message_type")?.asString ?: "text", now,
            b.get("destruct_seconds")?.asLong?.let { now.plusSeconds(it) }
        )
        messages.add(msg)
        return json(mapOf("message_id" to msg.id, "sent_at" to time(now)))
    }

    private fun messages(me: User, with: Int, after: Int, limit: Int, fingerprint: String?): MockResponse {
        dropDestructed()
        val list = visible(me).filter { it.id > after && between(it, me.id, with) }.take(limit)
        val now = clock.instant()
        list.filter { it.receiverId == me.id && it.readAt == null }.forEach { it.readAt = now }
        return json(mapOf("messages" to list.map {
            mapOf(
                "id" to it.id, "sender_id" to it.senderId, "receiver_id" to it.receiverId,
                "encrypted_key" to (it.encryptedKeys[fingerprint] ?: ""),
                "encrypted_message" to it.encryptedMessage, "iv" to it.iv, "tag" to it.tag,
                "created_at" to time(it.createdAt), "message_type" to it.messageType,
                "read_at" to it.readAt?.let(::time), "destruct_at" to it.destructAt?.let(::time)
            )
        }))
    }

    private fun conversations(me: User): MockResponse {
        dropDestructed()
        val latest = visible(me).filter { it.senderId == me.id || it.receiverId == me.id }
            .groupBy { if (it.senderId == me.id) it.receiverId else it.senderId }
            .map { (partner, list) -> partner to list.last() }
            .sortedByDescending { it.second.id }
        return json(mapOf("conversations" to latest.map { (partner, msg) ->
            mapOf(
                "user_id" to partner, "username" to users.first { it.id == partner }.username,
                "last_message_id" to msg.id, "last_message_at" to time(msg.createdAt), "is_sender" to (msg.senderId == me.id)
            )
        }))
    }

    private fun delete(me: User, b: JsonObject): MockResponse {
        val partner = b.get("partner_id")?.asInt
        val ids = b.getAsJsonArray("message_ids")?.map { it.asInt }?.toSet() ?: emptySet()
        val targets = messages.filter {
            (it.senderId == me.id || it.receiverId == me.id) &&
                if (partner != null) between(it, me.id, partner) else it.id in ids
        }
        if (b.get("delete_for_both")?.asBoolean == true) messages.removeAll(targets.toSet())
        else targets.forEach { it.hiddenFor.add(me.id) }
        return json(mapOf("deleted" to targets.size))
    }

    private fun turnCredentials(me: User): MockResponse {
        val ttl = System.getProperty("stub.turn.ttl", "86400").toLong()
        val username = "${clock.instant().epochSecond + ttl}:${me.id}"
        val mac = Mac.getInstance("HmacSHA1")
        mac.init(SecretKeySpec(System.getProperty("stub.turn.secret", "stub-turn-secret").toByteArray(), "HmacSHA1"))
        return json(mapOf(
            "username" to username, "credential" to Base64.getEncoder().encodeToString(mac.doFinal(username.toByteArray())),
            "ttl" to ttl, "urls" to System.getProperty("stub.turn.urls", "turn:localhost:3478?transport=udp").split(',')
        ))
    }

    /** To the receiver's open socket, else into its queue for signals.php. */
    private fun deliver(from: Int, to: Int, type: String, callId: String, payload: JsonElement?) {
        val envelope = JsonObject().apply {
            addProperty("from", from); addProperty("type", type); addProperty("callId", callId); add("payload", payload)
        }
        if (sockets[to]?.send(envelope.toString()) != true) queued.getOrPut(to) { mutableListOf() }.add(envelope)
    }

    private fun socketListener(userId: Int) = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(this@StubServer) { sockets[userId] = webSocket }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            synchronized(this@StubServer) {
                runCatching {
                    val frame = JsonParser.parseString(text).asJsonObject
                    deliver(userId, frame.get("to").asInt, frame.str("type"), frame.str("callId"), frame.get("payload"))
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            gone(webSocket)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)

        private fun gone(webSocket: WebSocket) {
            synchronized(this@StubServer) { sockets.remove(userId, webSocket) }
        }
    }

    private fun dropDestructed(): Int {
        val now = clock.instant()
        val gone = messages.filter { it.destructAt?.isAfter(now) == false }
        messages.removeAll(gone.toSet())
        return gone.size
    }

    private fun visible(me: User) = messages.filter { me.id !in it.hiddenFor }

    private fun between(m: Msg, a: Int, b: Int) =
        (m.senderId == a && m.receiverId == b) || (m.senderId == b && m.receiverId == a)

    private fun addKey(user: User, publicKey: String) {
        if (publicKey.isEmpty()) throw HttpError(400, "missing public_key")
        val fingerprint = fingerprint(publicKey)
        if (user.keys.none { it.fingerprint == fingerprint }) user.keys.add(Key(publicKey, fingerprint))
    }

    private fun userOf(request: RecordedRequest): User {
        val token = request.getHeader("Authorization")?.removePrefix("Bearer ")
        val id = tokens[token] ?: throw HttpError(401, "not logged in")
        return users.first { it.id == id }
    }

    private fun body(request: RecordedRequest): JsonObject = JsonParser.parseString(request.body.readUtf8()).asJsonObject

    private fun JsonObject.str(name: String): String = get(name)?.takeIf { !it.isJsonNull }?.asString ?: ""

    private fun json(value: Any, code: Int = 200) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(gson.toJson(value))

    companion object {
        private val TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC)

        fun time(instant: Instant): String = TIME.format(instant)

        /** As the app's CryptoManager.computeFingerprint: SHA-256 of the Base64 text, lowercase hex. */
        fun fingerprint(publicKey: String): String =
            MessageDigest.getInstance("SHA-256").digest(publicKey.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

        private fun hash(password: String, salt: ByteArray): ByteArray =
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(PBEKeySpec(password.toCharArray(), salt, 10_000, 256)).encoded
    }
}

/** Runs the stub server on localhost until the process is stopped. */
fun main() {
    val server = StubServer()
    server.start(System.getProperty("stub.port", "8080").toInt())
    println("Stub messenger server on ${server.url}")
}
