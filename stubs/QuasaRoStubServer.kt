/*
 * A stand-in of the QuasaRo voice-agent service, which cannot be had here: a plain WebSocket
 * server on OkHttp's MockWebServer for the tests and the example. It is not an LLM: it checks the
 * checksum, opens and resumes sessions, and answers each turn with what the turn sent it.
 */
package com.quasaro.dispatch.stubs

import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import java.net.ServerSocket
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * Serves `GET /v1/chat/{appId}` upgrades for clients signed with [appKey].
 */
class QuasaRoStubServer(private val appKey: String) {
    private var server = MockWebServer()
    private val gson = GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it).apply { isDaemon = true } }
    private val sockets = CopyOnWriteArrayList<WebSocket>()

    /** Each frame that a client sent, parsed (whole numbers as Long), in order. */
    val received = CopyOnWriteArrayList<Map<String, Any?>>()
    /** The path and query of each upgrade request. */
    val requests = CopyOnWriteArrayList<String>()
    /** When set, a session that receives nothing for this long gets event.idle_timeout and a close. */
    @Volatile var idleTimeoutMs: Long? = null
    /** Off: pings go unanswered. */
    @Volatile var answerPings = true
    /** This many sessions are closed as soon as they open, before session.created. */
    @Volatile var sessionsToRefuse = 0
    /** While set, a client's close is answered only once the latch opens. */
    @Volatile var closeReplies: CountDownLatch? = null

    val port: Int get() = server.port
    val openSockets: Int get() = sockets.size

    private val dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
            if (url.pathSegments.size != 3 || url.pathSegments[0] != "v1" || url.pathSegments[1] != "chat") {
                return MockResponse().setResponseCode(404)
            }
            requests.add(url.encodedPath + "?" + url.encodedQuery)
            val params = url.queryParameterNames.associateWith { url.queryParameter(it) }
            return MockResponse().withWebSocketUpgrade(Session(params))
        }
    }

    /** Listens on a fixed free port, so that [dropConnection] can listen again on it at once. */
    fun start(port: Int = ServerSocket(0).use { it.localPort }): QuasaRoStubServer {
        server.dispatcher = dispatcher
        server.start(port)
        return this
    }

    fun shutdown() {
        timer.shutdownNow()
        server.shutdown()
    }

    /**
     * Drops every open socket without a close frame, as a network loss does, and listens again on
     * the same port.
     */
    fun dropConnection() {
        val port = server.port
        server.shutdown()
        sockets.clear()
        server = MockWebServer()
        start(port)
    }

    /** Sends [frame] to the latest client socket. */
    fun send(frame: Map<String, Any?>) {
        sockets.last().send(gson.toJson(frame))
    }

    private fun sha256Hex(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun base64(text: String): String = Base64.getEncoder().encodeToString(text.toByteArray())

    /** One client connection. */
    private inner class Session(private val params: Map<String, String?>) : WebSocketListener() {
        private var sid = ""
        private var language: String? = null
        private val turns = ConcurrentHashMap<String, Turn>()
        private var idleTask: ScheduledFuture<*>? = null

        override fun onOpen(webSocket: WebSocket, response: Response) {
            if (params["checksum"] != sha256Hex(appKey + params["curtime"])) {
                send(webSocket, "type" to "session.error", "error" to mapOf("code" to 401, "message" to "invalid checksum"))
                closeSoon(webSocket, 1008, "invalid checksum")
                return
            }
            if (sessionsToRefuse > 0) {
                sessionsToRefuse--
                webSocket.close(1013, "try again later")
                return
            }
            sockets.add(webSocket)
            val resumed = params["sid"]
            sid = if (params["reconnect"] == "true" && resumed != null) resumed else UUID.randomUUID().toString()
            send(webSocket, "type" to "session.created", "sid" to sid)
            armIdle(webSocket)
        }

        @Suppress("UNCHECKED_CAST")
        override fun onMessage(webSocket: WebSocket, text: String) {
            val frame = gson.fromJson(text, Map::class.java) as Map<String, Any?>
            received.add(frame)
            armIdle(webSocket)
            val cid = frame["cid"] as? String
            when (frame["type"]) {
                "ping" -> if (answerPings) send(webSocket, "type" to "pong")
                "session.config" -> configure(webSocket, frame["config"] as? Map<String, Any?>)
                "conversation.user.append" -> append(webSocket, cid!!, frame["items"] as List<Map<String, Any?>>, frame["endFlag"] == true)
                "response.cancel" -> {
                    turns.remove(cid)
                    send(webSocket, "type" to "event.interrupted", "sid" to sid, "cid" to cid)
                }
            }
        }

        @Suppress("UNCHECKED_CAST")
        private fun configure(webSocket: WebSocket, config: Map<String, Any?>?) {
            language = (config?.get("stt") as? Map<String, Any?>)?.get("language") as? String
            send(webSocket, "type" to "session.configed", "sid" to sid)
            val welcome = ((config?.get("nlu") as? Map<String, Any?>)?.get("welcomeReply") as? List<String>)?.firstOrNull()
                ?: return
            val cid = "welcome-" + UUID.randomUUID()
            send(webSocket, "type" to "welcome.answer", "sid" to sid, "cid" to cid,
                "data" to mapOf("answer" to welcome, "answerSource" to "welcome"))
            send(webSocket, "type" to "welcome.audio", "sid" to sid, "cid" to cid,
                "data" to base64(welcome), "index" to 0, "last" to true)
        }

        private fun append(webSocket: WebSocket, cid: String, items: List<Map<String, Any?>>, endFlag: Boolean) {
            val turn = turns.getOrPut(cid) { Turn() }
            for (item in items) {
                val data = item["data"] as? String ?: ""
                when (item["type"]) {
                    "text" -> turn.parts.add(data)
                    "audio" -> {
                        val started = System.currentTimeMillis()
                        val heard = String(Base64.getDecoder().decode(data))
                        turn.parts.add(heard)
                        turn.sttMs += System.currentTimeMillis() - started
                        send(webSocket, "type" to "stt.result", "sid" to sid, "cid" to cid, "last" to endFlag,
                            "data" to mapOf("text" to heard, "action" to "append", "index" to turn.sttIndex++, "language" to language))
                    }
                    else -> turn.parts.add("[${item["type"]}]")
                }
            }
            if (!endFlag) return
            turns.remove(cid)
            val nluStarted = System.currentTimeMillis()
            val answer = turn.parts.joinToString(" ")
            val words = answer.split(" ")
            words.forEachIndexed { index, word ->
                send(webSocket, "type" to "nlu.answer", "sid" to sid, "cid" to cid, "last" to (index == words.lastIndex),
                    "data" to mapOf("answer" to word, "index" to index, "answerSource" to "echo"))
            }
            val ttsStarted = System.currentTimeMillis()
            send(webSocket, "type" to "tts.audio", "sid" to sid, "cid" to cid, "data" to base64(answer),
                "index" to 0, "last" to true, "audioEncoding" to "utf-8 text")
            val now = System.currentTimeMillis()
            send(webSocket, "type" to "event.cid_end", "sid" to sid, "cid" to cid, "data" to mapOf(
                "totalDuration" to now - turn.startedAt, "sttDuration" to turn.sttMs,
                "nluDuration" to ttsStarted - nluStarted, "ttsDuration" to now - ttsStarted))
        }

        private fun armIdle(webSocket: WebSocket) {
            val limit = idleTimeoutMs ?: return
            idleTask?.cancel(false)
            idleTask = timer.schedule({
                send(webSocket, "type" to "event.idle_timeout", "sid" to sid, "reason" to "no input for $limit ms")
                closeSoon(webSocket, 1000, "idle timeout")
            }, limit, TimeUnit.MILLISECONDS)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            closeReplies?.await(10, TimeUnit.SECONDS)
            webSocket.close(code, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = end(webSocket)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = end(webSocket)

        /**
         * Closes a second after a frame that the client answers with its own close, so that its
         * close is answered: two crossing closes can make OkHttp report a failure after onClosed.
         */
        private fun closeSoon(webSocket: WebSocket, code: Int, reason: String) {
            timer.schedule({ webSocket.close(code, reason) }, 1, TimeUnit.SECONDS)
        }

        private fun end(webSocket: WebSocket) {
            idleTask?.cancel(false)
            sockets.remove(webSocket)
        }
    }

    /** The items of one cid gathered until its endFlag. */
    private class Turn {
        val startedAt = System.currentTimeMillis()
        val parts = mutableListOf<String>()
        var sttIndex = 0
        var sttMs = 0L
    }

    private fun send(webSocket: WebSocket, vararg fields: Pair<String, Any?>) {
        webSocket.send(gson.toJson(mapOf(*fields)))
    }
}
