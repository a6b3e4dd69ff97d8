/*
 * Manages one WebSocket session with a voice agent service. The Builder checks the settings and
 * connect opens the socket, but the session only becomes usable once the server sends
 * session.created, which sets sid. Outgoing text, audio and image items are wrapped in
 * conversation.user.append events tagged with a conversation id (cid). Incoming server events are
 * parsed by handleEvent into result objects and passed to listeners registered with on, on the
 * main thread. OkHttp socket callbacks, caller threads and Handler tasks all touch the same
 * fields: cid state is guarded by cidLock, sends by sendLock and listener lists by the listener
 * map. A lost connection is caught by a 25-second ping with a 10-second pong deadline, and an
 * optional reconnect loop with doubling delays reopens the socket with the previous sid.
 */
package com.quasaro.dispatch

import android.os.Handler
import android.os.Looper
import android.util.Log

import com.quasaro.dispatch.internal.JsonUtils
import com.quasaro.dispatch.internal.Utils

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * QuasaRoClient is the main SDK client for interacting with QuasaRo Voice Agent.
 *
 * Usage:
 * ```
 * val client = QuasaRoClient.Builder()
 *     .appId("your-app-id")
 *     .appKey("your-app-key")
 *     .host("api.example.com")
 *     .sn("your-unique-sn")
 *     .secure(true)
 *     .build()
 *
 * client.connect(object : ConnectionCallback {
 *     override fun onSuccess() { /* connected */ }
 *     override fun onError(error: QuasaRoError) { /* handle error */ }
 * })
 * ```
 */
class QuasaRoClient private constructor(private val builder: Builder) {

    // Configuration
    private val appId: String = builder.getAppId()
    private val appKey: String = builder.getAppKey()
    private val host: String  // Host without protocol (protocol added automatically)
    private val channel: String = builder.channel
    private val sn: String = builder.getSn()
    private val scene: String = builder.scene
    private val secure: Boolean = builder.isSecure || builder.getHost().startsWith("wss://", ignoreCase = true)
    /**
     * Mutable because handleSessionError switches it off, and nothing in this class switches it
     * back on.
     */
    private var autoReconnect: Boolean = builder.isAutoReconnect
    private val reconnectInterval: Long = builder.reconnectInterval
    private val maxReconnectInterval: Long = builder.maxReconnectInterval
    private val maxReconnectAttempts: Int = builder.maxReconnectAttempts
    private val logLevel: LogLevel = builder.logLevel

    // Session state
    @Volatile var sid: String? = null
        private set
    /**
     * The cid the next outgoing user item will carry. ensureCid creates it lazily, and it is
     * replaced after each send with endFlag, after cancel, and after a full-duplex speech stop.
     */
    @Volatile private var currentInputCid: String? = null
    /**
     * Cids the server is still answering. Final sends and every incoming result event add to it;
     * event.cid_end, event.interrupted, cancel, disconnect and idle timeout remove from it.
     * Guarded by cidLock.
     */
    private val activeResponseCids = mutableSetOf<String>()
    /**
     * Set from pendingConfig only when session.configed arrives, so it holds the last acknowledged
     * configuration, not the last requested one.
     */
    @Volatile var config: SessionConfig? = null
        private set

    // Internal state
    @Volatile private var state: ConnectionState = ConnectionState.DISCONNECTED
    /**
     * Keeps the last error and the connect time. getConnectionInfo overlays live state, sid and
     * attempt count on a copy of it.
     */
    private var storedInfo: ConnectionInfo = ConnectionInfo(ConnectionState.DISCONNECTED, null, null, 0, null)
    private var webSocket: WebSocket? = null
    /** Counts opened sockets, so a socket's callbacks can tell that a newer one replaced it. */
    @Volatile private var socketGeneration = 0
    /**
     * A read timeout of 0 turns off OkHttp's read timeout, so a quiet socket is not closed by the
     * library; the ping/pong heartbeat detects dead links instead.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()
    /**
     * User callbacks, listener dispatch and every timer task go through this handler, so they run
     * on the main thread even though socket callbacks arrive on OkHttp threads.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // Lock for sending WebSocket messages (prevents concurrent send)
    private val sendLock = Any()

    // Lock for CID state synchronization (prevents concurrent read/write of CID fields)
    private val cidLock = Any()

    // Event listeners
    private val eventListeners = mutableMapOf<String, MutableList<EventListener>>()

    // Callbacks
    private var sessionCreatedCallback: ConnectionCallback? = null
    /**
     * Holds one pending setConfig callback at a time; a later setConfig overwrites it before it
     * fires.
     */
    private var sessionConfigedCallback: ConfigCallback? = null
    private var pendingConfig: SessionConfig? = null

    // Reconnect
    private var reconnectTask: Runnable? = null
    /**
     * Counts attempts in the current reconnect loop. It is reset to 0 when a loop starts, when a
     * socket opens and when a reconnect attempt succeeds.
     */
    private var reconnectAttempts = 0

    // Heartbeat
    private var heartbeatTask: Runnable? = null
    private var pongTimeoutTask: Runnable? = null
    /**
     * Set when a ping goes out and cleared by a pong, so the pong deadline only acts if no reply
     * came in between.
     */
    private var awaitingPong = false
    private val pongTimeoutMs = 10_000L  // 10 seconds to wait for pong

    companion object {
        /**
         * JvmStatic lets Java callers call getVersion on the class without going through
         * Companion.
         */
        @JvmStatic
        fun getVersion(): String = "1.0.6"
    }

    init {
        host = extractHost(builder.getHost())
    }

    // Extract host from URL, handling protocols like ws://, wss://
    private fun extractHost(hostOrUrl: String): String {
        // Remove protocol prefix if present
        val match = Regex("^(?:ws|wss)://([^/]+)", RegexOption.IGNORE_CASE).find(hostOrUrl)
        // Without a ws or wss prefix, everything from the first slash on is dropped, so
        // "api.example.com/v1" gives "api.example.com". With a prefix, the captured group also
        // stops at the first slash.
        return match?.groupValues?.get(1) ?: hostOrUrl.split("/")[0]
    }

    private fun log(level: LogLevel, message: String) {
        // Filters by declaration order in LogLevel: a message is written only when its level's
        // ordinal is at least the configured level's ordinal.
        if (level.ordinal >= logLevel.ordinal) {
            when (level) {
                LogLevel.DEBUG -> Log.d("QuasaRoClient", message)
                LogLevel.INFO -> Log.i("QuasaRoClient", message)
                LogLevel.WARN -> Log.w("QuasaRoClient", message)
                LogLevel.ERROR -> Log.e("QuasaRoClient", message)
            }
        }
    }

    // MARK: - Connection Management

    /**
     * Connects to the QuasaRo voice agent service.
     */
    fun connect(callback: ConnectionCallback) {
        // Connected here only means the socket opened. Success is still posted rather than called,
        // so the callback runs on the main thread and never inside this call.
        if (isConnected()) {
            mainHandler.post { callback.onSuccess() }
            return
        }

        state = ConnectionState.CONNECTING
        // The callback waits in sessionCreatedCallback until session.created, a socket failure, a
        // close or session.error resolves it. Each of these clears the slot, so it fires at most
        // once.
        sessionCreatedCallback = callback
        emitEvent("connecting")

        openWebSocket(isReconnect = false)
    }

    /**
     * Disconnects from the server.
     */
    fun disconnect() {
        // CLOSED is set first so this socket's onClosed sees prevState CLOSED and neither emits a
        // second close nor starts auto-reconnect. attemptReconnect also stops on CLOSED.
        state = ConnectionState.CLOSED
        reconnectTask?.let { mainHandler.removeCallbacks(it) }
        reconnectTask = null

        // Stop heartbeat and pong timeout
        heartbeatTask?.let { mainHandler.removeCallbacks(it) }
        heartbeatTask = null
        pongTimeoutTask?.let { mainHandler.removeCallbacks(it) }
        pongTimeoutTask = null
        awaitingPong = false

        // Clear pending CIDs under lock (thread safe)
        synchronized(cidLock) {
            currentInputCid = null
            activeResponseCids.clear()
        }

        webSocket?.close(1000, "client disconnect")
        webSocket = null
        // The close event is emitted here directly because the socket's own onClosed will see
        // CLOSED and stay silent.
        emitEvent("close", 1000, "client disconnect")
    }

    /**
     * Reconnects to the server.
     */
    fun reconnect(callback: ConnectionCallback) {
        disconnect()
        // connect runs 200 ms later on the main thread. By then isConnected is false, because
        // disconnect set CLOSED and cleared webSocket, so a new socket is opened.
        mainHandler.postDelayed({ connect(callback) }, 200)
    }

    /**
     * Checks if the client is connected.
     * Returns true only if the state is CONNECTED and a WebSocket exists.
     */
    fun isConnected(): Boolean {
        // This turns true at onOpen, before session.created sets sid. sendItems and setConfig test
        // sid instead, so a true result here does not yet mean they will send.
        return state == ConnectionState.CONNECTED && webSocket != null
    }

    /**
     * Returns the current connection state.
     */
    fun getConnectionState(): ConnectionState = state

    /**
     * Returns connection information.
     */
    fun getConnectionInfo(): ConnectionInfo = storedInfo.copy(
        state = state,
        sid = sid,
        reconnectAttempts = reconnectAttempts
    )

    /**
     * Builds the signed connect URL and opens a socket whose listener drives the state changes.
     * checksum and curtime come from Utils.generateChecksum with the app key, so they are
     * recomputed on every attempt. scene is sent only when not blank. With isReconnect and a known
     * sid, the URL adds reconnect=true and that sid.
     */
    private fun openWebSocket(isReconnect: Boolean) {
        val (checksum, curtime) = Utils.generateChecksum(appKey)

        val queryParams = buildString {
            append("channel=$channel")
            append("&curtime=$curtime")
            append("&checksum=$checksum")
            append("&sn=$sn")
            if (scene.isNotBlank()) append("&scene=$scene")
            if (isReconnect && sid != null) {
                append("&reconnect=true")
                append("&sid=$sid")
            }
        }

        val protocol = if (secure) "wss" else "ws"
        val url = "$protocol://$host/v1/chat/$appId?$queryParams"
        log(LogLevel.DEBUG, "Connecting to $url")

        val request = Request.Builder()
            .url(url)
            .build()

        // Each open increments the generation, and the listener keeps its own copy. onFailure and
        // onClosed from a replaced socket therefore return early instead of resetting the newer
        // connection. onOpen and onMessage do not check it.
        val generation = ++socketGeneration
        webSocket = okHttpClient.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                log(LogLevel.DEBUG, "WebSocket opened")
                this@QuasaRoClient.state = ConnectionState.CONNECTED
                // The attempt count resets as soon as the socket opens, before session.created
                // confirms the session.
                reconnectAttempts = 0
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                log(LogLevel.DEBUG, "Recv: $text")
                handleMessage(text)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                log(LogLevel.ERROR, "WebSocket error: ${t.message}")
                // A socket that a newer one has replaced leaves the client's state alone.
                if (generation != socketGeneration) return
                val prevState = this@QuasaRoClient.state
                this@QuasaRoClient.state = ConnectionState.DISCONNECTED
                // The same code 10010 is used here and for a close that arrives before
                // session.created.
                val error = QuasaRoError(sid = null, cid = null, code = 10010, message = "WebSocket connect failed: ${t.message}")
                storedInfo = storedInfo.copy(error = error)
                emitEvent("error", error.code, error.message)

                // A pending connect or reconnect callback receives the error; for an
                // auto-reconnect attempt, that callback schedules the next try.
                sessionCreatedCallback?.let { cb ->
                    mainHandler.post { cb.onError(error) }
                    sessionCreatedCallback = null
                }

                // prevState is read before the reset, so a failure after disconnect or idle
                // timeout (CLOSED) does not reconnect. During a reconnect loop reconnectTask is
                // still set, so this call returns at once and the loop continues only through the
                // callback's onError.
                if (autoReconnect && prevState != ConnectionState.CLOSED) {
                    startAutoReconnect()
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answering the server's close lets onClosed follow.
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                log(LogLevel.DEBUG, "WebSocket closed: $code $reason")
                if (generation != socketGeneration) return
                val prevState = this@QuasaRoClient.state
                // A close before session.created fails the pending connect or reconnect attempt.
                sessionCreatedCallback?.let { cb ->
                    mainHandler.post { cb.onError(QuasaRoError(sid = null, cid = null, code = 10010, message = "WebSocket closed: $code $reason")) }
                    sessionCreatedCallback = null
                }
                // After disconnect or idle timeout the state is already CLOSED, so the close event
                // and reconnect are skipped; those paths emit close themselves.
                if (prevState != ConnectionState.CLOSED) {
                    this@QuasaRoClient.state = ConnectionState.DISCONNECTED
                    emitEvent("close", code, reason)
                    if (autoReconnect) {
                        startAutoReconnect()
                    }
                }
            }
        })
    }

    /**
     * Starts one reconnect loop; the reconnectTask check turns further calls into no-ops while a
     * loop is scheduled or running. The first attempt waits reconnectInterval, and each failed
     * attempt doubles the wait up to maxReconnectInterval. With the defaults 1000 and 30000 the
     * waits are 1000, 2000, 4000, 8000, 16000 and then 30000 ms, until maxReconnectAttempts (10 by
     * default) have been made.
     */
    private fun startAutoReconnect() {
        if (reconnectTask != null) return

        // delay belongs to this call, so the nested function and its callbacks share one value and
        // grow it for this loop only.
        var delay = reconnectInterval
        reconnectAttempts = 0

        fun attemptReconnect() {
            // The loop stops when auto-reconnect is off, the client was closed or the attempt
            // limit is reached. state then falls back to DISCONNECTED and reconnectTask is
            // cleared, so a later failure can start a new loop.
            if (autoReconnect && state != ConnectionState.CLOSED &&
                reconnectAttempts < maxReconnectAttempts) {
                reconnectAttempts++
                this@QuasaRoClient.state = ConnectionState.RECONNECTING
                log(LogLevel.DEBUG, "Reconnecting attempt $reconnectAttempts/$maxReconnectAttempts")
                emitEvent("reconnecting", reconnectAttempts, maxReconnectAttempts)

                // Set callback for auto reconnect
                sessionCreatedCallback = object : ConnectionCallback {
                    override fun onSuccess() {
                        reconnectAttempts = 0
                        // Clearing reconnectTask ends the loop, so a later drop can start a fresh
                        // one.
                        reconnectTask = null
                        log(LogLevel.DEBUG, "Reconnection successful")
                        startHeartbeat()
                    }

                    override fun onError(error: QuasaRoError) {
                        log(LogLevel.WARN, "Reconnect attempt $reconnectAttempts failed: ${error.message}")
                        // Exponential backoff, capped at maxReconnectInterval
                        delay = minOf(delay * 2, maxReconnectInterval)
                        // Schedule next attempt
                        reconnectTask = Runnable { attemptReconnect() }
                        mainHandler.postDelayed(reconnectTask!!, delay)
                    }
                }

                openWebSocket(isReconnect = true)
                return
            }

            this@QuasaRoClient.state = ConnectionState.DISCONNECTED
            reconnectTask = null
        }

        reconnectTask = Runnable { attemptReconnect() }

        mainHandler.postDelayed(reconnectTask!!, delay)
    }

    /**
     * Schedules a ping every 25 seconds on the main handler. The heartbeatTask check keeps a
     * single chain running when both session.configed and reconnect success call this.
     */
    private fun startHeartbeat() {
        if (heartbeatTask != null) return  // Already started

        // Ping runnable that reschedules itself
        val task = object : Runnable {
            override fun run() {
                // The chain stops itself once the client is no longer connected and clears
                // heartbeatTask, so a later start can create a new chain.
                if (!isConnected()) {
                    heartbeatTask = null
                    return
                }

                try {
                    // awaitingPong is set before sending, so a pong that arrives very quickly
                    // still clears it.
                    awaitingPong = true
                    sendEvent(mapOf("type" to "ping"))
                    log(LogLevel.DEBUG, "Heartbeat ping sent, waiting pong (timeout=${pongTimeoutMs}ms)")

                    // Start pong timeout timer
                    schedulePongTimeout()

                    // Schedule next ping in 25 seconds
                    mainHandler.postDelayed(this, 25000)
                } catch (e: Exception) {
                    // If sending or scheduling throws, the ping chain ends, and a reconnect loop
                    // starts unless auto-reconnect is off or the client is closed.
                    log(LogLevel.ERROR, "Heartbeat send failed: ${e.message}")
                    if (autoReconnect && state != ConnectionState.CLOSED) {
                        startAutoReconnect()
                    }
                    heartbeatTask = null
                }
            }
        }

        heartbeatTask = task
        // First ping is sent after 25 seconds
        mainHandler.postDelayed(task, 25000)
    }

    /**
     * Only one pong deadline exists at a time: the old one is removed before a new 10-second task
     * is posted. A ping at 25 s sets a deadline at 35 s; a pong at 27 s removes it, otherwise
     * handlePongTimeout runs at 35 s.
     */
    private fun schedulePongTimeout() {
        // Cancel existing pong timeout
        pongTimeoutTask?.let { mainHandler.removeCallbacks(it) }

        pongTimeoutTask = Runnable {
            if (awaitingPong) {
                log(LogLevel.WARN, "Pong timeout (${pongTimeoutMs}ms), connection may be dead")
                handlePongTimeout()
            }
        }

        mainHandler.postDelayed(pongTimeoutTask!!, pongTimeoutMs)
    }

    /**
     * Treats a missing pong as a dead link: it stops the heartbeat, records error 10011 with the
     * current sid, closes the socket and starts reconnecting if enabled. The state becomes
     * DISCONNECTED, not CLOSED, so reconnecting is still allowed.
     */
    private fun handlePongTimeout() {
        awaitingPong = false
        pongTimeoutTask = null

        // Stop heartbeat
        heartbeatTask?.let { mainHandler.removeCallbacks(it) }
        heartbeatTask = null

        // Update state and emit error
        state = ConnectionState.DISCONNECTED
        val error = QuasaRoError(
            sid = sid,
            cid = null,
            code = 10011,
            message = "Pong timeout, connection lost"
        )
        storedInfo = storedInfo.copy(error = error)
        emitEvent("error", error.code, error.message)

        // Close WebSocket and trigger reconnect
        webSocket?.close(1000, "pong timeout")
        // Clearing webSocket makes isConnected false at once, before the close handshake finishes.
        webSocket = null

        if (autoReconnect) {
            startAutoReconnect()
        }
    }

    // MARK: - Session Management

    /**
     * Returns a snapshot of the current input conversation ID.
     */
    fun getCid(): String? = synchronized(cidLock) { currentInputCid }

    /**
     * Sends a session configuration request.
     * The callback is invoked with success when session.configed is received,
     * or with error when session.error is received.
     */
    fun setConfig(config: SessionConfig, callback: ConfigCallback) {
        // Needs both a session id and a socket. Without them the callback gets error 10001 on the
        // main thread and nothing is sent.
        val currentSid = sid
        if (currentSid == null || webSocket == null) {
            mainHandler.post {
                callback.onError(QuasaRoError(sid = null, cid = null, code = 10001, message = "Not connected"))
            }
            return
        }

        val cleanedConfig = JsonUtils.cleanNulls(JsonUtils.toMap(config))
        val event = mapOf(
            "type" to "session.config",
            "sid" to currentSid,
            "config" to cleanedConfig
        )

        sessionConfigedCallback = callback
        // The config is kept aside and becomes the public config only when session.configed
        // arrives; session.error discards it.
        this.pendingConfig = config
        sendEvent(event)
    }

    /**
     * Starts a new conversation by generating a new CID.
     */
    fun beginSend() {
        // Replaces the input cid even if a stream is half sent, so later chunks go out under the
        // new cid.
        synchronized(cidLock) {
            currentInputCid = Utils.buildCid(appId)
        }
    }

    /**
     * Called from sendItems while cidLock is held. The nested synchronized in beginSend re-enters
     * the same monitor, which JVM locks allow, so checking and creating the cid happen as one
     * step.
     */
    private fun ensureCid(): String {
        if (currentInputCid == null) {
            beginSend()
        }
        return currentInputCid!!
    }

    /**
     * Cancels all active responses.
     */
    fun cancel() {
        // Does nothing without a session. The active cids are taken and cleared in one locked
        // step. The input cid is rotated even when nothing is active, so the next user item starts
        // a new conversation.
        val currentSid = sid ?: return

        // Get CIDs to cancel and clear state (thread safe)
        val cidsToCancel: List<String>
        synchronized(cidLock) {
            cidsToCancel = activeResponseCids.toList()
            activeResponseCids.clear()
            currentInputCid = Utils.buildCid(appId)
        }

        if (cidsToCancel.isEmpty()) return

        // One response.cancel event is sent per cid, outside cidLock, so socket writes never hold
        // that lock.
        for (cid in cidsToCancel) {
            val event = mapOf(
                "type" to "response.cancel",
                "sid" to currentSid,
                "cid" to cid
            )
            sendEvent(event)
        }
    }

    // MARK: - Send Text

    /**
     * Sends a text query.
     */
    @JvmOverloads
    fun sendText(text: String, extend: Map<String, Any?>? = null): String? {
        val item = TextItem(data = text, extend = extend)
        // A whole text is sent as a single final chunk, so its cid is closed and rotated at once.
        return sendItems(listOf(item), endFlag = true)
    }

    /**
     * Sends a text stream chunk.
     */
    @JvmOverloads
    fun sendTextStream(text: String, isEnd: Boolean, extend: Map<String, Any?>? = null): String? {
        val item = TextItem(data = text, extend = extend)
        return sendItems(listOf(item), endFlag = isEnd)
    }

    // MARK: - Send Audio

    /**
     * Sends audio data.
     */
    @JvmOverloads
    fun sendAudio(audioData: ByteArray, extend: Map<String, Any?>? = null): String? {
        // Whole audio is a single final stream chunk, with the same cid handling as sendText.
        return sendAudioStream(audioData, isEnd = true, extend = extend)
    }

    /**
     * Sends an audio stream chunk.
     */
    @JvmOverloads
    fun sendAudioStream(audioData: ByteArray, isEnd: Boolean, extend: Map<String, Any?>? = null): String? {
        // The bytes are turned into a string by Utils.encodeBase64 so they fit in the JSON item.
        val base64 = Utils.encodeBase64(audioData)
        val item = AudioItem(data = base64, extend = extend)
        return sendItems(listOf(item), endFlag = isEnd)
    }

    // MARK: - Send Image

    /**
     * Sends image data.
     */
    fun sendImage(imageData: String, extend: Map<String, Any?>?): String? {
        // The image string is passed through as given, while audio bytes are encoded here first.
        val item = ImageItem(data = imageData, extend = extend)
        return sendItems(listOf(item), endFlag = true)
    }

    /**
     * Sends multiple message items.
     */
    fun sendMsgs(items: List<MessageItem>): String? {
        return sendItems(items, endFlag = true)
    }

    /**
     * Returns the cid the items were sent under, or null when there is no session yet. Chunks with
     * endFlag false share the current cid. The chunk with endFlag true is sent under it, moves it
     * to activeResponseCids and creates a new input cid. For example, sendTextStream("a", false)
     * and sendTextStream("b", true) both return C1, and the next send returns a new C2.
     */
    private fun sendItems(items: List<MessageItem>, endFlag: Boolean): String? {
        val currentSid = sid
        if (currentSid == null) {
            log(LogLevel.ERROR, "Cannot send items: not connected")
            return null
        }

        // Build serialized items
        val serializedItems = items.map { item ->
            val map = mutableMapOf<String, Any?>(
                "type" to item.type,
                "data" to item.data
            )
            // extend is added only when present, so otherwise the JSON item has no extend key at
            // all.
            item.extend?.let { map["extend"] = it }
            map
        }

        // Build event and manage CID state atomically (thread safe)
        val event: Map<String, Any?>
        // Building the event and rotating the cid under one lock stops a concurrent send or speech
        // stop from reusing or skipping the same cid.
        synchronized(cidLock) {
            val cid = ensureCid()
            event = mapOf(
                "type" to "conversation.user.append",
                "sid" to currentSid,
                "cid" to cid,
                "items" to serializedItems,
                "endFlag" to endFlag
            )

            if (endFlag) {
                activeResponseCids.add(cid)
                currentInputCid = Utils.buildCid(appId)
            }
        }

        // The socket write happens after the lock is released. The returned cid is read from the
        // built event, so it matches what was sent even if the input cid has rotated since.
        sendEvent(event)
        return event["cid"] as String
    }

    private fun sendEvent(event: Map<String, Any?>) {
        // sendLock serializes conversion and send, so concurrent callers hand whole messages to
        // the socket one at a time. When there is no socket, the event is dropped without an
        // error.
        synchronized(sendLock) {
            val json = JsonUtils.toJson(event)
            log(LogLevel.DEBUG, "Send: $json")
            webSocket?.send(json)
        }
    }

    // MARK: - Event Handling

    /**
     * Adds an event listener.
     */
    fun on(event: String, listener: EventListener) {
        synchronized(eventListeners) {
            // Adding the same listener twice stores it twice, so it is called twice per event.
            eventListeners.getOrPut(event) { mutableListOf() }.add(listener)
        }
    }

    /**
     * Removes an event listener.
     */
    fun off(event: String, listener: EventListener? = null) {
        synchronized(eventListeners) {
            // With a listener, only that entry is removed, and an emptied list drops its key. With
            // null, every listener for the event is removed.
            if (listener != null) {
                eventListeners[event]?.let { list ->
                    list.remove(listener)
                    if (list.isEmpty()) {
                        eventListeners.remove(event)
                    }
                }
            } else {
                eventListeners.remove(event)
            }
        }
    }

    /**
     * Removes all event listeners.
     */
    fun removeAllListeners(event: String? = null) {
        synchronized(eventListeners) {
            if (event != null) {
                eventListeners.remove(event)
            } else {
                eventListeners.clear()
            }
        }
    }

    /**
     * The listener list is copied under the lock and called later on the main thread, so listeners
     * added or removed after this call do not change this dispatch. A listener that throws is
     * logged and the rest still run.
     */
    private fun emitEvent(event: String, vararg args: Any?) {
        // Copy listeners while holding lock to prevent ConcurrentModificationException
        val listeners: List<EventListener>
        synchronized(eventListeners) {
            listeners = eventListeners[event]?.toList() ?: emptyList()
        }

        mainHandler.post {
            for (listener in listeners) {
                try {
                    listener.onEvent(*args)
                } catch (e: Exception) {
                    log(LogLevel.ERROR, "Error in event listener for $event: ${e.message}")
                }
            }
        }
    }

    // MARK: - Message Handling

    private fun handleMessage(text: String) {
        try {
            // Text that JsonUtils parses to null is ignored. Any exception during parsing or
            // handling is logged as an invalid message, and the event is dropped.
            val data = JsonUtils.fromJson(text) ?: return
            handleEvent(data)
        } catch (e: Exception) {
            log(LogLevel.WARN, "Invalid JSON message: $text, error: ${e.message}")
        }
    }

    private fun handleEvent(data: Map<String, Any?>) {
        // Messages without a string type field are ignored.
        val type = data["type"] as? String ?: return

        when (type) {
            "session.created" -> handleSessionCreated(data)
            "session.configed" -> handleSessionConfiged(data)
            "session.error" -> handleSessionError(data)
            "pong" -> handlePong()
            "event.idle_timeout" -> handleIdleTimeout(data)
            "event.user_speech_started" -> handleUserSpeechStarted(data)
            "event.user_speech_stopped" -> handleUserSpeechStopped(data)
            "welcome.audio" -> handleWelcomeAudio(data)
            "welcome.answer" -> handleWelcomeAnswer(data)
            "event.stt_revocation" -> handleSTTRevocation(data)
            "stt.result" -> handleSTTResult(data)
            "nlu.rag_retrieval" -> handleNLURagRetrieval(data)
            "nlu.tool_selection" -> handleNLUToolSelection(data)
            "nlu.tool_execution" -> handleNLUToolExecution(data)
            "nlu.postprocess" -> handleNLUPostProcess(data)
            "nlu.answer" -> handleNLUAnswer(data)
            "nlu.trace" -> handleNLUTrace(data)
            "tts.audio" -> handleTTSAudio(data)
            "event.interrupted" -> handleInterrupted(data)
            "event.cid_end" -> handleCidEnd(data)
            else -> log(LogLevel.DEBUG, "Unhandled event type: $type")
        }
    }

    private fun handlePong() {
        // Clearing the flag and removing the deadline task means the outstanding ping counts as
        // answered.
        awaitingPong = false
        pongTimeoutTask?.let { mainHandler.removeCallbacks(it) }
        pongTimeoutTask = null
        log(LogLevel.DEBUG, "Pong received")
        emitEvent("pong")
    }

    private fun handleSessionCreated(data: Map<String, Any?>) {
        // sid comes from this message, so a message without a string sid sets it to null.
        sid = data["sid"] as? String
        storedInfo = storedInfo.copy(connectedAt = System.currentTimeMillis())

        sessionCreatedCallback?.let { cb ->
            mainHandler.post { cb.onSuccess() }
            sessionCreatedCallback = null
        }

        // Start heartbeat after reconnection (sid != null means we have an existing session)
        if (state == ConnectionState.RECONNECTING && sid != null) {
            startHeartbeat()
        }
        emitEvent("session.created", sid)
    }

    private fun handleSessionConfiged(data: Map<String, Any?>) {
        // The old sid is kept when the message carries none.
        sid = data["sid"] as? String ?: sid
        config = pendingConfig ?: config
        pendingConfig = null

        sessionConfigedCallback?.let { cb ->
            mainHandler.post { cb.onSuccess() }
            sessionConfigedCallback = null
        }

        // For a fresh connect, the first heartbeat chain starts here, once configuration is
        // confirmed.
        startHeartbeat()
        emitEvent("session.configed", sid, config)
    }

    private fun handleSessionError(data: Map<String, Any?>) {
        // A session.error without an error object is ignored entirely. Missing fields default to
        // code 0 and message "Unknown error".
        val errorData = data["error"] as? Map<String, Any?> ?: return
        val errSid = errorData["sid"] as? String
        val cid = errorData["cid"] as? String
        val code = (errorData["code"] as? Number)?.toInt() ?: 0
        val message = errorData["message"] as? String ?: "Unknown error"

        val error = QuasaRoError(sid = errSid, cid = cid, code = code, message = message)
        storedInfo = storedInfo.copy(error = error)

        // session.error clears pending callbacks
        sessionCreatedCallback?.let { cb ->
            mainHandler.post { cb.onError(error) }
            sessionCreatedCallback = null
        }
        sessionConfigedCallback?.let { cb ->
            mainHandler.post { cb.onError(error) }
            sessionConfigedCallback = null
        }
        pendingConfig = null

        // Cancel pending reconnect tasks if in RECONNECTING state
        if (state == ConnectionState.RECONNECTING) {
            reconnectTask?.let { mainHandler.removeCallbacks(it) }
            reconnectTask = null
        }

        // Disable auto-reconnect for session errors
        autoReconnect = false
        // The socket is not closed here. isConnected now returns false, so the heartbeat chain
        // stops at its next tick.
        state = ConnectionState.DISCONNECTED

        emitEvent("session.error", error)
    }

    private fun handleSTTResult(data: Map<String, Any?>) {
        val cid = data["cid"] as? String ?: return
        val resultData = data["data"] as? Map<String, Any?> ?: return
        val isLast = data["last"] as? Boolean ?: false
        val index = (resultData["index"] as? Number)?.toInt() ?: 0

        // Add CID under lock (thread safe)
        synchronized(cidLock) {
            // Any server result for a cid marks it active, so cancel also covers cids the client
            // did not send itself.
            activeResponseCids.add(cid)
        }

        val positionData = resultData["position"] as? Map<String, Any?>
        // position is null when the server sends none, and a missing start or end becomes 0.
        val position = positionData?.let {
            ReplacePosition(
                start = (it["start"] as? Number)?.toInt() ?: 0,
                end = (it["end"] as? Number)?.toInt() ?: 0
            )
        }

        val result = STTAnswerResult(
            text = resultData["text"] as? String ?: "",
            action = resultData["action"] as? String ?: "",
            position = position,
            language = resultData["language"] as? String ?: "",
            index = index
        )

        emitEvent("stt.result", cid, result, isLast)
    }

    private fun handleNLUAnswer(data: Map<String, Any?>) {
        val cid = data["cid"] as? String ?: return
        val resultData = data["data"] as? Map<String, Any?> ?: return
        val isLast = data["last"] as? Boolean ?: false
        val index = (resultData["index"] as? Number)?.toInt() ?: 0

        // Add CID under lock (thread safe)
        synchronized(cidLock) {
            activeResponseCids.add(cid)
        }

        val result = NLUAnswerResult(
            answer = resultData["answer"] as? String ?: "",
            index = index,
            answerSource = resultData["answerSource"] as? String
        )

        emitEvent("nlu.answer", cid, result, isLast)
    }

    private fun handleNLUToolSelection(data: Map<String, Any?>) {
        val cid = data["cid"] as? String ?: return
        val resultData = data["data"] as? Map<String, Any?> ?: return

        // Add CID under lock (thread safe)
        synchronized(cidLock) {
            activeResponseCids.add(cid)
        }

        // toolArgs comes as JSON string from server, need to parse it
        val toolArgsJson = resultData["toolArgs"] as String?
        val toolArgsMap = if (toolArgsJson != null && toolArgsJson.isNotBlank()) {
            JsonUtils.fromJson(toolArgsJson) ?: emptyMap()
        } else {
            emptyMap()
        }

        val result = NLUToolSelectionResult(
            tool = resultData["tool"] as? String ?: "",
            toolArgs = toolArgsMap,
            toolSelectedDuration = (resultData["toolSelectedDuration"] as? Number)?.toLong() ?: 0
        )

        emitEvent("nlu.tool_selection", cid, result)
    }

    private fun handleNLUToolExecution(data: Map<String, Any?>) {
        val cid = data["cid"] as? String ?: return
        val resultData = data["data"] as? Map<String, Any?> ?: return

        // Add CID under lock (thread safe)
        synchronized(cidLock) {
            activeResponseCids.add(cid)
        }

        val result = NLUToolExecutionResult(
            tool = resultData["tool"] as? String ?: "",
            result = resultData["result"] as? String ?: "",
            customData = resultData["customData"],
            executionDuration = (resultData["executionDuration"] as? Number)?.toLong() ?: 0
        )

        emitEvent("nlu.tool_execution", cid, result)
    }

    private fun handleNLUPostProcess(data: Map<String, Any?>) {
        val cid = data["cid"] as? String ?: return
        val resultData = data["data"] as? Map<String, Any?> ?: return

        // Add CID under lock (thread safe)
        synchronized(cidLock) {
            activeResponseCids.add(cid)
        }

        val result = NLUPostProcessResult(
            content = resultData["content"] as? String ?: "",
            originalAnswerSource = resultData["originalAnswerSource"] as? String,
            customData = resultData["customData"]
        )

        emitEvent("nlu.postprocess", cid, result)
    }

    private fun handleNLURagRetrieval(data: Map<String, Any?>) {
        val cid = data["cid"] as? String ?: return
        val resultData = data["data"] as? Map<String, Any?> ?: return

        // Add CID under lock (thread safe)
        synchronized(cidLock) {
            activeResponseCids.add(cid)
        }

        val result = NLURAGRetrievalResult(
            docSources = (resultData["docSource"] as? List<Map<String, Any?>>)?.map { doc ->
                DocSource(
                    docId = doc["docId"] as? String ?: "",
                    title = doc["title"] as? String ?: "",
                    score = (doc["score"] as? Number)?.toFloat() ?: 0f,
                    content = doc["content"] as? String ?: ""
                )
            } ?: emptyList(),
            retrievalDuration = (resultData["retrievalDuration"] as? Number)?.toLong()
        )

        emitEvent("nlu.rag_retrieval", cid, result)
    }

    private fun handleNLUTrace(data: Map<String, Any?>) {
        val cid = data["cid"] as? String ?: return
        val resultData = data["data"] as? Map<String, Any?> ?: return

        // Add CID under lock (thread safe)
        synchronized(cidLock) {
            activeResponseCids.add(cid)
        }

        val result = NLUTraceResult(
            nluTimeConsuming = (resultData["nluTimeConsuming"] as? Number)?.toLong() ?: 0,
            extend = resultData["extend"] as? Map<String, Any?> ?: emptyMap(),
            otherParam = resultData["otherParam"]
        )

        emitEvent("nlu.trace", cid, result)
    }

    private fun handleTTSAudio(data: Map<String, Any?>) {
        val cid = data["cid"] as? String ?: return
        val audioData = data["data"] as? String ?: return
        val isLast = data["last"] as? Boolean ?: false
        // Unlike stt.result and nlu.answer, index and audioEncoding are read from the top level of
        // the message, not from data.
        val index = (data["index"] as? Number)?.toInt() ?: 0
        val audioEncoding = data["audioEncoding"] as? String

        // Add CID under lock (thread safe)
        synchronized(cidLock) {
            activeResponseCids.add(cid)
        }

        val result = TTSAudioResult(
            data = audioData,
            index = index,
            audioEncoding = audioEncoding
        )

        emitEvent("tts.audio", cid, result, isLast)
    }

    private fun handleWelcomeAnswer(data: Map<String, Any?>) {
        val cid = data["cid"] as? String ?: return
        val resultData = data["data"] as? Map<String, Any?> ?: return

        // Add CID under lock (thread safe)
        synchronized(cidLock) {
            activeResponseCids.add(cid)
        }

        val result = WelcomeAnswerResult(
            answer = resultData["answer"] as? String ?: "",
            answerSource = resultData["answerSource"] as? String ?: "welcome"
        )

        emitEvent("welcome.answer", cid, result)
    }

    private fun handleWelcomeAudio(data: Map<String, Any?>) {
        val cid = data["cid"] as? String ?: return
        val audioData = data["data"] as? String ?: return
        val audioEncoding = data["audioEncoding"] as? String
        val index = (data["index"] as? Number)?.toInt() ?: 0
        val isLast = data["last"] as? Boolean ?: false

        // Add CID under lock (thread safe)
        synchronized(cidLock) {
            activeResponseCids.add(cid)
        }

        val result = WelcomeAudioResult(
            data = audioData,
            audioEncoding = audioEncoding
        )

        emitEvent("welcome.audio", cid, result, isLast)
    }

    private fun handleInterrupted(data: Map<String, Any?>) {
        val cid = data["cid"] as? String ?: return

        // Remove CID under lock (thread safe)
        synchronized(cidLock) {
            // An interrupted cid leaves the active set, so a later cancel sends no response.cancel
            // for it.
            activeResponseCids.remove(cid)
        }

        emitEvent("event.interrupted", cid)
    }

    private fun handleUserSpeechStarted(data: Map<String, Any?>) {
        val cid = data["cid"] as? String ?: return
        emitEvent("event.user_speech_started", cid)
    }

    private fun handleUserSpeechStopped(data: Map<String, Any?>) {
        val cid = data["cid"] as? String ?: return

        // In full-duplex mode, automatically add CID to activeResponseCids
        // so that cid_end event is properly emitted
        // Use lock to prevent race with sendItems()
        if (config?.mode == "full_duplex") {
            synchronized(cidLock) {
                // Only the cid the client is currently sending under is promoted. A stop for any
                // other cid changes no state but is still emitted.
                if (currentInputCid == cid) {
                    activeResponseCids.add(cid)
                    // Generate new input CID for next utterance
                    currentInputCid = Utils.buildCid(appId)
                }
            }
        }

        emitEvent("event.user_speech_stopped", cid)
    }

    private fun handleCidEnd(data: Map<String, Any?>) {
        val cid = data["cid"] as? String ?: return
        // If the stats object is missing, the message is dropped and the cid stays in
        // activeResponseCids.
        val statsData = data["data"] as? Map<String, Any?> ?: return

        val stats = CidEndStats(
            totalDuration = (statsData["totalDuration"] as? Number)?.toLong() ?: 0,
            sttDuration = (statsData["sttDuration"] as? Number)?.toLong() ?: 0,
            nluDuration = (statsData["nluDuration"] as? Number)?.toLong() ?: 0,
            ttsDuration = (statsData["ttsDuration"] as? Number)?.toLong() ?: 0,
            totalTimeConsuming = (statsData["totalTimeConsuming"] as? Number)?.toLong()
        )

        // Remove CID under lock (thread safe)
        synchronized(cidLock) {
            activeResponseCids.remove(cid)
        }

        emitEvent("event.cid_end", cid, stats)
    }

    private fun handleIdleTimeout(data: Map<String, Any?>) {
        val idleSid = data["sid"] as? String
        val reason = data["reason"] as? String ?: ""

        // CLOSED stops auto-reconnect and keeps the socket's later onClosed silent, as in
        // disconnect; sid is left unchanged.
        state = ConnectionState.CLOSED
        reconnectTask?.let { mainHandler.removeCallbacks(it) }
        reconnectTask = null

        // Stop heartbeat
        heartbeatTask?.let { mainHandler.removeCallbacks(it) }
        heartbeatTask = null
        pongTimeoutTask?.let { mainHandler.removeCallbacks(it) }
        pongTimeoutTask = null
        awaitingPong = false

        // Clear pending CIDs under lock (thread safe)
        synchronized(cidLock) {
            currentInputCid = null
            activeResponseCids.clear()
        }

        webSocket?.close(1000, "idle timeout")
        webSocket = null

        // Two events go out in order: the idle-timeout details first, then a close event shaped
        // like the one from disconnect.
        emitEvent("event.idle_timeout", IdleTimeoutEvent(sid = idleSid, reason = reason))
        emitEvent("close", 1000, "idle timeout")
    }

    private fun handleSTTRevocation(data: Map<String, Any?>) {
        val cid = data["cid"] as? String ?: return
        val source = data["source"] as? String  // Optional field
        emitEvent("event.stt_revocation", cid, source)
    }

    // MARK: - Builder

    class Builder {
        private var appId: String? = null
        private var appKey: String? = null
        private var host: String? = null
        /**
         * Defaults: channel "published", scene "main", no TLS, auto-reconnect on, a 1000 ms first
         * delay, a 30000 ms cap, 10 attempts and INFO logging.
         */
        internal var channel: String = "published"
            private set
        private var sn: String? = null
        internal var scene: String = "main"
            private set
        internal var isSecure: Boolean = false
            private set
        internal var isAutoReconnect: Boolean = true
            private set
        internal var reconnectInterval: Long = 1000
            private set
        internal var maxReconnectInterval: Long = 30000
            private set
        internal var maxReconnectAttempts: Int = 10
            private set
        internal var logLevel: LogLevel = LogLevel.INFO
            private set

        fun appId(appId: String) = apply { this.appId = appId }
        fun appKey(appKey: String) = apply { this.appKey = appKey }
        fun host(host: String) = apply { this.host = host }
        fun channel(channel: String) = apply { this.channel = channel }
        fun sn(sn: String) = apply { this.sn = sn }
        fun scene(scene: String) = apply { this.scene = scene }
        fun secure(secure: Boolean) = apply { this.isSecure = secure }
        fun autoReconnect(autoReconnect: Boolean) = apply { this.isAutoReconnect = autoReconnect }
        /**
         * Sets the wait before the first reconnect attempt; each later attempt doubles it up to
         * maxReconnectInterval.
         */
        fun reconnectInterval(intervalMs: Long) = apply { this.reconnectInterval = intervalMs }
        fun maxReconnectInterval(intervalMs: Long) = apply { this.maxReconnectInterval = intervalMs }
        fun maxReconnectAttempts(attempts: Int) = apply { this.maxReconnectAttempts = attempts }
        fun logLevel(level: LogLevel) = apply { this.logLevel = level }

        /**
         * Only appId, appKey, host and sn are checked, and each must be non-blank, or require
         * throws IllegalArgumentException. Interval and attempt values are taken as given.
         */
        fun build(): QuasaRoClient {
            val appIdVal = appId
            require(!appIdVal.isNullOrBlank()) { "appId is required" }
            val appKeyVal = appKey
            require(!appKeyVal.isNullOrBlank()) { "appKey is required" }
            val hostVal = host
            require(!hostVal.isNullOrBlank()) { "host is required" }
            val snVal = sn
            require(!snVal.isNullOrBlank()) { "sn is required" }
            return QuasaRoClient(this)
        }

        // Internal getters for non-null access after validation
        internal fun getAppId(): String = appId!!
        /**
         * These !! reads hold only after build has checked the fields, and build is the only path
         * to the client because its constructor is private.
         */
        internal fun getAppKey(): String = appKey!!
        internal fun getHost(): String = host!!
        internal fun getSn(): String = sn!!
    }
}
