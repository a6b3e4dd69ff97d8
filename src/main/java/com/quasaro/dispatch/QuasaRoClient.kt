/*
 * Keeps one chat session open over an OkHttp WebSocket. connect opens the socket with a
 * checksum-signed query, and the server's session.created event supplies the sid. setConfig, the
 * send methods and cancel then write JSON events that carry that sid and a conversation id (cid).
 * Incoming text flows through handleMessage and handleEvent to one handler per event type, which
 * updates shared state and reaches listeners registered with on() only by posting to the main
 * looper. cidLock guards the cid state and sendLock guards socket writes, while socket failure,
 * close and pong timeout feed a backoff reconnect loop that disconnect, idle timeout and
 * session.error stop.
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
 * Instances come only from Builder.build, which checks the required settings first. The fields
 * below read each setting from the Builder once at construction, so later Builder calls don't
 * reach an existing client.
 */
class QuasaRoClient private constructor(private val builder: Builder) {
    companion object {
        @JvmStatic
        fun getVersion(): String = "1.0.10"
    }

    private val appId = builder.getAppId()
    private val appKey = builder.getAppKey()
    private val host = extractHost(builder.getHost())
    private val channel = builder.getChannel()
    private val sn = builder.getSn()
    private val scene = builder.getScene()
    private val secure = builder.isSecure() || builder.getHost().startsWith("wss://", ignoreCase = true)
    /**
     * A var because handleSessionError switches it off; nothing shown turns it back on, so after a
     * server session error this client no longer reconnects by itself.
     */
    private var autoReconnect = builder.isAutoReconnect()
    private val reconnectInterval = builder.getReconnectInterval()
    private val maxReconnectInterval = builder.getMaxReconnectInterval()
    private val maxReconnectAttempts = builder.getMaxReconnectAttempts()
    private val logLevel = builder.getLogLevel()

    /**
     * Set from session.created and refreshed by session.configed. While it is null, setConfig
     * fails and the send and cancel methods return early. disconnect does not clear it, which lets
     * openWebSocket(reconnect = true) ask the server to resume the same sid.
     */
    @Volatile var sid: String? = null; private set
    /**
     * The cid the next user input will carry; null means sendItems creates one on demand. Every
     * read and write of it happens under cidLock.
     */
    @Volatile private var currentInputCid: String? = null
    /**
     * Cids whose replies may still be arriving. A cid is added when a final input goes out or any
     * response event arrives for it, and removed on cid_end, interrupted or cancelCid. cancel and
     * the teardown paths empty the set, and cancel sends response.cancel for each entry. Being a
     * set, repeated adds of one cid keep one entry; guarded by cidLock.
     */
    private val activeResponseCids = mutableSetOf<String>()
    /**
     * Becomes the pending config only when session.configed confirms it; handleUserSpeechStopped
     * reads its mode.
     */
    @Volatile var config: SessionConfig? = null; private set

    /**
     * Volatile because OkHttp calls the listener on its own threads while Handler tasks run on the
     * main thread. CLOSED marks a stop from disconnect or an idle timeout, and the failure, close
     * and reconnect paths check it so they don't reconnect.
     */
    @Volatile private var state = ConnectionState.DISCONNECTED
    /**
     * Holds lastError and connectedAt; getConnectionInfo returns a copy with the live state, sid
     * and attempt count laid over it.
     */
    private var connectionInfo = ConnectionInfo(ConnectionState.DISCONNECTED)
    /**
     * The current socket, set to null by every teardown path. isConnected needs it non-null in
     * addition to the CONNECTED state.
     */
    private var webSocket: WebSocket? = null
    /** Counts opened sockets, so a socket's callbacks can tell that a newer one replaced it. */
    @Volatile private var socketGeneration = 0
    /**
     * A read timeout of zero means no read timeout, so OkHttp never closes a quiet socket by
     * itself; detecting a dead connection is left to the ping/pong heartbeat.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()
    /**
     * Connection callbacks, listener events, reconnect attempts and heartbeat ticks are all posted
     * here, so they run on the main thread in the order they were posted.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Keeps each event's encoding and send in one critical section, so events from different
     * threads reach the socket in the order they take the lock.
     */
    private val sendLock = Any()
    private val cidLock = Any()

    /**
     * Listener lists keyed by event name. Every access locks the map itself, and emitEvent copies
     * a list before posting, so listeners may be added or removed while a dispatch is under way.
     */
    private val eventListeners = mutableMapOf<String, MutableList<EventListener>>()

    /**
     * One-shot. Whichever comes first among session.created, session.error, a socket failure or a
     * close posts it and clears it. attemptReconnect replaces it with its own callback to drive
     * the backoff.
     */
    private var sessionCreatedCallback: ConnectionCallback? = null
    /**
     * Set by setConfig together with pendingConfig. session.configed settles both, and
     * session.error fails the callback and drops the pending config.
     */
    private var sessionConfigedCallback: ConfigCallback? = null
    private var pendingConfig: SessionConfig? = null

    /**
     * Non-null while a reconnect attempt is scheduled or awaiting its result. startAutoReconnect
     * returns early while it is set, so overlapping failures don't start a second loop.
     */
    private var reconnectTask: Runnable? = null
    /**
     * Counts attempts in the current loop; it is reset when a loop starts, when a socket opens and
     * when a reconnect succeeds.
     */
    private var reconnectAttempts = 0
    /**
     * While set, handleSessionCreated starts the heartbeat itself once a sid is known.
     */
    private var isReconnecting = false
    private var heartbeatTask: Runnable? = null
    private var pongTimeoutTask: Runnable? = null
    /**
     * Set when a ping goes out and cleared by a pong, so the pending timeout task can tell whether
     * its ping was answered.
     */
    private var awaitingPong = false
    /**
     * A ping with no pong for 10000 ms counts as a dead connection. Pings go out every 25000 ms,
     * so each timeout fires before the next ping and at most one ping is being timed.
     */
    private val pongTimeoutMs = 10000L

    /**
     * Used to time how long session.created takes after the socket opens; cleared on teardown.
     */
    @Volatile private var wsOpenedAt: Long? = null
    /**
     * Start of the connection duration that logDisconnect prints. logDisconnect clears it, so a
     * second report for the same connection shows "N/A".
     */
    @Volatile private var connectionEstablishedAt: Long? = null
    /**
     * Changed only by onAppBackground and onAppForeground; the disconnect logs and the
     * pong-timeout detail read it.
     */
    @Volatile var isAppInBackground = false; private set

    private fun extractHost(hostOrUrl: String): String {
        val protocolMatch = Regex("^(?:ws|wss)://([^/]+)", RegexOption.IGNORE_CASE).find(hostOrUrl)
        if (protocolMatch != null) {
            return protocolMatch.groupValues[1]
        }
        return hostOrUrl.split("/")[0]
    }

    /**
     * Filters by the declaration order of LogLevel: a message is written when its level's ordinal
     * is at least that of the configured level. Each level maps to the Android Log call of the
     * same severity.
     */
    private fun log(level: LogLevel, message: String) {
        if (level.ordinal >= logLevel.ordinal) {
            val tag = "QuasaRoClient"
            when (level) {
                LogLevel.DEBUG -> Log.d(tag, message)
                LogLevel.INFO -> Log.i(tag, message)
                LogLevel.WARN -> Log.w(tag, message)
                LogLevel.ERROR -> Log.e(tag, message)
            }
        }
    }

    private fun isDebugEnabled(): Boolean {
        return logLevel == LogLevel.DEBUG
    }

    /**
     * Logs only real changes and only at DEBUG; the write happens in every case.
     */
    private fun setState(newState: ConnectionState, reason: String) {
        val oldState = state
        if (oldState != newState && isDebugEnabled()) {
            log(LogLevel.DEBUG, "⚡ 状态: $oldState → $newState ($reason)")
        }
        state = newState
    }

    /**
     * Durations of 60000 ms or more print in whole seconds and shorter ones in milliseconds, so
     * 75300 ms prints "75s" and 950 ms prints "950ms"; with no recorded start it prints "N/A".
     */
    private fun logDisconnect(reason: String, expected: Boolean, extra: String? = null) {
        val durationMs = connectionEstablishedAt?.let { System.currentTimeMillis() - it }
        val durationStr = durationMs?.let {
            if (it >= 60000) "${it / 1000}s" else "${it}ms"
        } ?: "N/A"
        // An expected disconnect logs at INFO and an unexpected one at WARN, so unexpected drops
        // stay visible when logLevel is WARN.
        val level = if (expected) LogLevel.INFO else LogLevel.WARN
        val prefix = if (expected) "✓" else "⚠"
        val expectedStr = if (expected) "是" else "否"
        val backgroundStr = if (isAppInBackground) "后台" else "前台"
        val extraStr = if (!extra.isNullOrBlank()) " | 详情: $extra" else ""
        log(level, "$prefix 连接断开 | 原因: $reason | 持续: $durationStr | sid: ${sid ?: "null"} | 预期内: $expectedStr | App状态: $backgroundStr$extraStr")
        connectionEstablishedAt = null
    }

    /**
     * Builds a one-line DEBUG label for an event map, reading only the fields that matter for each
     * type. A missing type prints "unknown", and other missing fields print as null or as the
     * defaults given here.
     */
    private fun summarize(event: Map<String, Any?>): String {
        val type = event["type"] as? String ?: "unknown"
        val sb = StringBuilder(type)
        val cid = event["cid"] as? String
        if (cid != null) sb.append(" cid=$cid")
        when (type) {
            "session.configed", "session.created" -> {
                val sid = event["sid"] as? String
                if (sid != null) sb.append(" sid=$sid")
            }
            "conversation.user.append" -> {
                // A missing or non-list items field prints as an empty list; each entry is
                // labelled by SummaryItemFormatter.
                val items = event["items"] as? List<*> ?: emptyList<Any>()
                val itemSummary = items.joinToString(",", transform = SummaryItemFormatter)
                sb.append(" items=[$itemSummary]")
                sb.append(" endFlag=${event["endFlag"]}")
            }
            "session.error" -> {
                val err = event["error"] as? Map<*, *>
                sb.append(" code=${err?.get("code")}")
                sb.append(" message=\"${err?.get("message")}\"")
            }
            "welcome.audio", "tts.audio" -> {
                // Missing index and last fields print as 0 and false, not as null.
                sb.append(" index=${event["index"] ?: 0}")
                sb.append(" last=${event["last"] ?: false}")
            }
            "nlu.answer", "stt.result" -> {
                val d = event["data"] as? Map<*, *>
                // stt.result prints its text field and nlu.answer its answer field, both quoted,
                // with an empty string when absent.
                val key = if (type == "stt.result") "text" else "answer"
                sb.append(" $key=\"${d?.get(key) ?: ""}\"")
                sb.append(" last=${event["last"] ?: false}")
            }
            else -> {
                val reason = event["reason"] as? String
                if (reason != null) sb.append(" reason=$reason")
                val source = event["source"] as? String
                if (source != null) sb.append(" source=$source")
            }
        }
        return sb.toString()
    }

    /**
     * Lists only the fields that are set, grouped per section, and omits a section whose listed
     * fields are all null; a config with nothing set prints "(empty)". For example, mode
     * "full_duplex" with tts.enable true gives "mode=full_duplex, tts={enable=true}".
     */
    private fun summarizeConfig(config: SessionConfig?): String {
        if (config == null) return "null"
        val parts = mutableListOf<String>()
        config.mode?.let { parts.add("mode=$it") }
        config.multiTurnEnabled?.let { parts.add("multiTurn=$it") }
        config.simplifiedResponse?.let { parts.add("simplified=$it") }

        config.stt?.let { stt ->
            val sttParts = mutableListOf<String>()
            stt.enable?.let { sttParts.add("enable=$it") }
            stt.sttEngineId?.let { sttParts.add("engineId=$it") }
            stt.language?.let { sttParts.add("lang=$it") }
            stt.interrupt?.strategy?.let { sttParts.add("interrupt=$it") }
            stt.vad?.vadType?.let { sttParts.add("vadType=$it") }
            stt.vad?.farFieldFilter?.enable?.let { sttParts.add("farField=$it") }
            if (sttParts.isNotEmpty()) parts.add("stt={${sttParts.joinToString(",")}}")
        }

        config.nlu?.let { nlu ->
            val nluParts = mutableListOf<String>()
            nlu.enable?.let { nluParts.add("enable=$it") }
            nlu.replyLanguage?.let { nluParts.add("replyLang=$it") }
            nlu.filler?.enable?.let { nluParts.add("filler=$it") }
            // Prints how many welcome replies there are, not their text.
            nlu.welcomeReply?.let { nluParts.add("welcomeReply=${it.size}条") }
            if (nluParts.isNotEmpty()) parts.add("nlu={${nluParts.joinToString(",")}}")
        }

        config.tts?.let { tts ->
            val ttsParts = mutableListOf<String>()
            tts.enable?.let { ttsParts.add("enable=$it") }
            // Prints only the voice keys, not their settings.
            tts.voices?.let { ttsParts.add("voices=${it.keys}") }
            // Markup appears only when enabled; false is left out.
            tts.markupTags?.enable?.let { if (it) ttsParts.add("markup=on") }
            tts.rateKbps?.let { ttsParts.add("rate=${it}kbps") }
            if (ttsParts.isNotEmpty()) parts.add("tts={${ttsParts.joinToString(",")}}")
        }

        return parts.joinToString(", ").ifEmpty { "(empty)" }
    }

    /**
     * When already connected, the callback gets onSuccess without a new socket. Otherwise the
     * callback is stored and settled later: onSuccess on session.created, onError on
     * session.error, a socket failure or a close before the session. A second call while
     * CONNECTING replaces the stored callback and opens a newer socket; the newer generation makes
     * the older socket's failure and close handlers return early.
     */
    fun connect(callback: ConnectionCallback) {
        if (isConnected()) {
            mainHandler.post { callback.onSuccess() }
            return
        }
        setState(ConnectionState.CONNECTING, "connect")
        sessionCreatedCallback = callback
        emitEvent("connecting")
        openWebSocket(reconnect = false)
    }

    /**
     * Sets CLOSED first, so this socket's close and failure handlers and any queued reconnect step
     * see CLOSED and don't reconnect. It cancels every scheduled task, forgets all cids, and emits
     * "close" with 1000 itself, because onClosed skips that emit when the state was already
     * CLOSED. sid and config are kept.
     */
    fun disconnect() {
        setState(ConnectionState.CLOSED, "disconnect")
        reconnectTask?.let { mainHandler.removeCallbacks(it) }
        reconnectTask = null
        isReconnecting = false
        heartbeatTask?.let { mainHandler.removeCallbacks(it) }
        heartbeatTask = null
        pongTimeoutTask?.let { mainHandler.removeCallbacks(it) }
        pongTimeoutTask = null
        awaitingPong = false
        synchronized(cidLock) {
            currentInputCid = null
            if (activeResponseCids.isNotEmpty()) {
                if (isDebugEnabled()) log(LogLevel.DEBUG, "📋 activeResponseCids 清空 (来源: disconnect) ← $activeResponseCids")
                activeResponseCids.clear()
            }
        }
        logDisconnect("用户主动断开(disconnect)", true)
        // 1000 is the WebSocket normal-closure code.
        webSocket?.close(1000, "client disconnect")
        webSocket = null
        emitEvent("close", 1000, "client disconnect")
    }

    /**
     * connect runs 200 ms later on the main thread. It calls openWebSocket without the reconnect
     * flag, so the new socket asks for a fresh session rather than resuming the old sid.
     */
    fun reconnect(callback: ConnectionCallback) {
        disconnect()
        mainHandler.postDelayed({ connect(callback) }, 200)
    }

    /**
     * Only records the flag and logs it; the socket and heartbeat carry on unchanged. Repeated
     * calls log once.
     */
    fun onAppBackground() {
        if (!isAppInBackground) {
            isAppInBackground = true
            log(LogLevel.INFO, "📱 App 进入后台 | sid: ${sid ?: "null"} | state: $state")
        }
    }

    /**
     * Only clears the flag and logs it; it triggers no reconnect or ping.
     */
    fun onAppForeground() {
        if (isAppInBackground) {
            isAppInBackground = false
            log(LogLevel.INFO, "📱 App 回到前台 | sid: ${sid ?: "null"} | state: $state")
        }
    }

    /**
     * True from onOpen until a teardown, so it can already be true before session.created has
     * delivered the sid.
     */
    fun isConnected(): Boolean = state == ConnectionState.CONNECTED && webSocket != null

    val connectionState: ConnectionState get() = state

    /**
     * A copy each time, so callers can't change the client's record.
     */
    fun getConnectionInfo(): ConnectionInfo = connectionInfo.copy(
        state = state,
        sid = sid,
        reconnectAttempts = reconnectAttempts
    )

    /**
     * Builds the URL from the scheme, host, "/v1/chat/" and appId, with a query of channel,
     * curtime, a checksum from Utils.generateChecksum(appKey) and sn. scene is added when not
     * blank, and reconnect=true with the old sid only when reconnecting with a known sid. The new
     * socket replaces the field immediately, before it opens.
     */
    private fun openWebSocket(reconnect: Boolean) {
        val (checksum, curtime) = Utils.generateChecksum(appKey)
        var query = "channel=$channel&curtime=$curtime&checksum=$checksum&sn=$sn"
        if (scene.isNotBlank()) query += "&scene=$scene"
        if (reconnect && sid != null) {
            query += "&reconnect=true&sid=$sid"
        }
        val protocol = if (secure) "wss" else "ws"
        val url = "$protocol://$host/v1/chat/$appId?$query"
        log(LogLevel.DEBUG, "Connecting to $url")
        val request = Request.Builder().url(url).build()
        // Each socket captures its own number, so its handlers can tell whether a newer socket has
        // since replaced it.
        val generation = ++socketGeneration
        webSocket = okHttpClient.newWebSocket(request, object : WebSocketListener() {
            // Marks the socket usable and resets the attempt count; the pending connect callback
            // still waits for session.created.
            override fun onOpen(webSocket: WebSocket, response: Response) {
                log(LogLevel.DEBUG, "WebSocket opened")
                val now = System.currentTimeMillis()
                wsOpenedAt = now
                connectionEstablishedAt = now
                setState(ConnectionState.CONNECTED, "WebSocket opened")
                reconnectAttempts = 0
                awaitingPong = false
            }
            // Runs on OkHttp's reader thread. handleMessage and every handler it reaches run there
            // too, and they reach listeners only through emitEvent's post.
            override fun onMessage(webSocket: WebSocket, text: String) {
                handleMessage(text)
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // A socket that a newer one has replaced leaves the client's state alone.
                if (generation != socketGeneration) return
                // Read before the state changes, so a failure after disconnect (CLOSED) does not
                // start the reconnect loop.
                val prevState = state
                setState(ConnectionState.DISCONNECTED, "WebSocket failure")
                val error = QuasaRoError(code = 10010, message = "WebSocket connect failed: ${t.message}")
                log(LogLevel.ERROR, "✗ 错误: code=${error.code} sid=${error.sid ?: "null"} cid=${error.cid ?: "null"} message=\"${error.message}\"")
                connectionInfo = connectionInfo.copy(lastError = error)
                emitEvent("error", error.code, error.message)
                logDisconnect("网络异常(onFailure)", false, t.message)
                heartbeatTask?.let { mainHandler.removeCallbacks(it) }
                heartbeatTask = null
                pongTimeoutTask?.let { mainHandler.removeCallbacks(it) }
                pongTimeoutTask = null
                awaitingPong = false
                wsOpenedAt = null
                this@QuasaRoClient.webSocket = null
                // A pending connect or reconnect callback fails here. During a reconnect its
                // onError schedules the next try, and startAutoReconnect below then returns
                // because reconnectTask is still set.
                sessionCreatedCallback?.let { cb ->
                    mainHandler.post { cb.onError(error) }
                    sessionCreatedCallback = null
                }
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
                // The log line above runs for every socket; the rest runs only for the current
                // one.
                if (generation != socketGeneration) return
                val prevState = state
                heartbeatTask?.let { mainHandler.removeCallbacks(it) }
                heartbeatTask = null
                pongTimeoutTask?.let { mainHandler.removeCallbacks(it) }
                pongTimeoutTask = null
                awaitingPong = false
                wsOpenedAt = null
                this@QuasaRoClient.webSocket = null
                // A close before session.created fails the pending connect or reconnect attempt.
                sessionCreatedCallback?.let { cb ->
                    mainHandler.post { cb.onError(QuasaRoError(code = 10010, message = "WebSocket closed: $code $reason")) }
                    sessionCreatedCallback = null
                }
                // Codes 1000 to 1015 and 3000 to 4999 count as an expected close and log at INFO;
                // any other code logs at WARN.
                val isServerClose = code in 1000..1015 || code in 3000..4999
                val closeReason = if (isServerClose) "服务端关闭(onClosed code=$code)" else "异常关闭(onClosed code=$code)"
                logDisconnect(closeReason, isServerClose, reason)
                // After disconnect or an idle timeout the state is CLOSED and "close" was already
                // emitted, so nothing is emitted or scheduled again.
                if (prevState != ConnectionState.CLOSED) {
                    setState(ConnectionState.DISCONNECTED, "WebSocket closed: $code")
                    emitEvent("close", code, reason)
                    if (autoReconnect) startAutoReconnect()
                }
            }
        })
    }

    /**
     * Starts a loop only when none is scheduled and resets the attempt count. The first attempt
     * waits reconnectInterval, and each failed attempt doubles the wait up to
     * maxReconnectInterval. With the Builder defaults of 1000 ms, 30000 ms and 10 attempts, the
     * waits run 1, 2, 4, 8, 16 and then 30 seconds for each later attempt.
     */
    private fun startAutoReconnect() {
        if (reconnectTask != null) return
        reconnectAttempts = 0
        isReconnecting = true
        reconnectTask = Runnable { attemptReconnect(reconnectInterval) }
        mainHandler.postDelayed(reconnectTask!!, reconnectInterval)
    }

    /**
     * Gives up when auto-reconnect is off, the client is CLOSED or the attempt budget is spent,
     * and leaves the state DISCONNECTED. Otherwise it counts the attempt, emits "reconnecting"
     * with the attempt and the maximum, and opens a resuming socket.
     */
    private fun attemptReconnect(delayMs: Long) {
        if (!autoReconnect || state == ConnectionState.CLOSED || reconnectAttempts >= maxReconnectAttempts) {
            setState(ConnectionState.DISCONNECTED, "reconnect stopped")
            isReconnecting = false
            return
        }
        reconnectAttempts++
        setState(ConnectionState.RECONNECTING, "reconnect attempt $reconnectAttempts")
        log(LogLevel.DEBUG, "⟳ 重连 attempt $reconnectAttempts/$maxReconnectAttempts (下次延迟 ${delayMs}ms)")
        emitEvent("reconnecting", reconnectAttempts, maxReconnectAttempts)
        // Takes the place of the caller's connect callback and is settled the same way, by
        // session.created, session.error, a failure or a close. On success it starts the
        // heartbeat; on error it schedules the next attempt with the doubled, capped delay while
        // attempts remain.
        sessionCreatedCallback = object : ConnectionCallback {
            override fun onSuccess() {
                log(LogLevel.DEBUG, "Reconnect success")
                reconnectAttempts = 0
                reconnectTask = null
                startHeartbeat()
            }
            override fun onError(error: QuasaRoError) {
                if (state == ConnectionState.CLOSED) {
                    reconnectTask = null
                    return
                }
                if (reconnectAttempts < maxReconnectAttempts && autoReconnect) {
                    // For example, after a 16000 ms wait the next wait is min(32000, 30000) =
                    // 30000 ms.
                    val nextDelay = minOf(delayMs * 2, maxReconnectInterval)
                    reconnectTask = Runnable { attemptReconnect(nextDelay) }
                    mainHandler.postDelayed(reconnectTask!!, nextDelay)
                } else {
                    reconnectTask = null
                }
            }
        }
        openWebSocket(reconnect = true)
    }

    /**
     * Keeps at most one heartbeat chain, returning while heartbeatTask is set. The first ping goes
     * out 25 s after the start and then every 25 s while isConnected holds. Callers are
     * session.configed, session.created during a reconnect and the reconnect callback's success,
     * so a plain connect that never calls setConfig gets no heartbeat.
     */
    @Synchronized
    private fun startHeartbeat() {
        if (heartbeatTask != null) return
        if (isDebugEnabled()) log(LogLevel.DEBUG, "💓 心跳启动 (间隔 25s, pong 超时 ${pongTimeoutMs / 1000}s)")
        heartbeatTask = object : Runnable {
            override fun run() {
                // A tick that finds the socket gone ends the chain and clears heartbeatTask, so a
                // later start can begin a new chain.
                if (!isConnected()) {
                    heartbeatTask = null
                    return
                }
                try {
                    // Set before the send, so a pong that comes back quickly on the reader thread
                    // clears it rather than having it set afterwards.
                    awaitingPong = true
                    sendEvent(mapOf("type" to "ping"))
                    log(LogLevel.DEBUG, "Heartbeat ping sent, waiting pong (timeout=${pongTimeoutMs}ms)")
                    schedulePongTimeout()
                    mainHandler.postDelayed(this, 25000)
                } catch (e: Exception) {
                    log(LogLevel.ERROR, "Heartbeat send failed: ${e.message}")
                    if (autoReconnect && state != ConnectionState.CLOSED) {
                        startAutoReconnect()
                    }
                    heartbeatTask = null
                }
            }
        }
        mainHandler.postDelayed(heartbeatTask!!, 25000)
    }

    /**
     * Replaces any earlier timeout, so only the latest ping is timed.
     */
    private fun schedulePongTimeout() {
        pongTimeoutTask?.let { mainHandler.removeCallbacks(it) }
        pongTimeoutTask = Runnable {
            // If a pong arrived first it cleared awaitingPong, and the task does nothing even if
            // it still runs.
            if (awaitingPong) {
                log(LogLevel.WARN, "Pong timeout (${pongTimeoutMs}ms), connection may be dead")
                handlePongTimeout()
            }
        }
        mainHandler.postDelayed(pongTimeoutTask!!, pongTimeoutMs)
    }

    /**
     * Treats the socket as dead: it stops the heartbeat, sets DISCONNECTED, records and emits the
     * error, closes the socket and starts the reconnect loop. The socket generation is unchanged,
     * so this socket's later onClosed still runs; its own startAutoReconnect call returns while a
     * reconnect is scheduled.
     */
    private fun handlePongTimeout() {
        awaitingPong = false
        pongTimeoutTask = null
        heartbeatTask?.let { mainHandler.removeCallbacks(it) }
        heartbeatTask = null
        setState(ConnectionState.DISCONNECTED, "pong timeout")
        val error = QuasaRoError(sid = sid, code = 10011, message = "Pong timeout, connection lost")
        connectionInfo = connectionInfo.copy(lastError = error)
        emitEvent("error", error.code, error.message)
        val pongTimeoutDetail = "Pong超时(心跳无响应${pongTimeoutMs / 1000}s)"
        // The extra detail is added only while the app is marked as in the background.
        logDisconnect(pongTimeoutDetail, false, if (isAppInBackground) "App在后台，可能受Doze/AppStandby影响" else null)
        webSocket?.close(1000, "pong timeout")
        webSocket = null
        if (autoReconnect) startAutoReconnect()
    }

    /**
     * The cid the next input will use, or null before any send and after a teardown.
     */
    val cid: String? get() = synchronized(cidLock) { currentInputCid }

    /**
     * A sid and a socket are required. Only one config request is tracked at a time: a second call
     * replaces the pending callback and config. The config becomes current only when
     * session.configed arrives.
     */
    fun setConfig(config: SessionConfig, callback: ConfigCallback) {
        // Checks only the sid and the socket reference, not the state, so a call during
        // RECONNECTING with a kept sid is still sent.
        if (sid == null || webSocket == null) {
            mainHandler.post { callback.onError(QuasaRoError(code = 10001, message = "Not connected")) }
            return
        }
        log(LogLevel.INFO, "⚙ 配置发送: ${summarizeConfig(config)}")
        val configMap = JsonUtils.toMap(config)
        val cleanedConfig = JsonUtils.cleanNulls(configMap)
        val event = mapOf(
            "type" to "session.config",
            "sid" to sid!!,
            "config" to cleanedConfig
        )
        // The callback and the pending config are stored before sending, so a reply handled on the
        // reader thread right after the send finds them.
        sessionConfigedCallback = callback
        pendingConfig = config
        sendEvent(event)
    }

    /**
     * Forces a fresh cid for the next input and leaves any stream on the old cid unfinished; the
     * old cid is neither cancelled nor added to the active set.
     */
    fun beginSend() {
        synchronized(cidLock) {
            rotateCidLocked("beginSend")
        }
    }

    /**
     * The caller must hold cidLock. Reusing the current cid lets the chunks of a streamed input
     * share one cid until a final chunk rotates it.
     */
    private fun ensureCidLocked(): String {
        return currentInputCid ?: Utils.buildCid(appId).also {
            currentInputCid = it
            if (isDebugEnabled()) {
                log(LogLevel.DEBUG, "↻ CID切换(ensure): null → $it")
            }
        }
    }

    /**
     * The caller must hold cidLock. Returns the new cid, which every later input uses until the
     * next rotation.
     */
    private fun rotateCidLocked(reason: String): String {
        val old = currentInputCid
        val next = Utils.buildCid(appId)
        currentInputCid = next
        if (isDebugEnabled()) {
            log(LogLevel.DEBUG, "↻ CID切换($reason): ${old ?: "null"} → $next")
        }
        return next
    }

    /**
     * Logs only when the cid was not already in the set; the caller must hold cidLock.
     */
    private fun addActiveCidLocked(cid: String, trigger: String) {
        if (activeResponseCids.add(cid)) {
            if (isDebugEnabled()) log(LogLevel.DEBUG, "📋 activeResponseCids += $cid (来源: $trigger) → $activeResponseCids")
        }
    }

    /**
     * Logs only when the cid was in the set, so removing an unknown cid is silent; the caller must
     * hold cidLock.
     */
    private fun removeActiveCidLocked(cid: String, trigger: String) {
        if (activeResponseCids.remove(cid)) {
            if (isDebugEnabled()) log(LogLevel.DEBUG, "📋 activeResponseCids -= $cid (来源: $trigger) → $activeResponseCids")
        }
    }

    /**
     * Takes and clears the active cids under the lock and sends afterwards, so no socket write
     * happens while cidLock is held. It also rotates the input cid, so the next input starts a new
     * turn; with nothing active it rotates and sends nothing. Without a sid it returns before
     * touching any cid.
     */
    fun cancel() {
        val sidSnapshot = sid ?: return
        val cidsToCancel = synchronized(cidLock) {
            val snapshot = activeResponseCids.toList()
            if (snapshot.isNotEmpty()) {
                if (isDebugEnabled()) log(LogLevel.DEBUG, "📋 activeResponseCids 清空 (来源: cancel) ← $activeResponseCids")
            }
            activeResponseCids.clear()
            rotateCidLocked("cancel")
            snapshot
        }
        if (cidsToCancel.isEmpty()) return
        for (cid in cidsToCancel) {
            val event = mapOf(
                "type" to "response.cancel",
                "sid" to sidSnapshot,
                "cid" to cid
            )
            sendEvent(event)
        }
    }

    /**
     * Sends response.cancel for the given cid whether or not it is in the active set, and rotates
     * the input cid only when the cancelled cid is the current one.
     */
    fun cancelCid(cid: String) {
        val sidSnapshot = sid ?: return
        synchronized(cidLock) {
            removeActiveCidLocked(cid, "cancelCid")
            if (currentInputCid == cid) {
                rotateCidLocked("cancelCid")
            }
        }
        val event = mapOf(
            "type" to "response.cancel",
            "sid" to sidSnapshot,
            "cid" to cid
        )
        sendEvent(event)
    }

    /**
     * Sends one complete text input. Returns the cid it went out under, or null when there is no
     * sid.
     */
    @JvmOverloads
    fun sendText(text: String, extend: Map<String, Any?>? = null): String? {
        val item = TextItem(data = text, extend = extend)
        return sendItems(listOf(item), true)
    }

    /**
     * Chunks sent with isEnd false share the current cid, and the chunk with isEnd true marks that
     * cid active and rotates to a new one. For example, sendTextStream("a", false) followed by
     * sendTextStream("b", true) returns the same cid twice, and the next call gets a new one.
     */
    @JvmOverloads
    fun sendTextStream(text: String, isEnd: Boolean, extend: Map<String, Any?>? = null): String? {
        val item = TextItem(data = text, extend = extend)
        return sendItems(listOf(item), isEnd)
    }

    /**
     * A complete audio input, sent as a single final chunk.
     */
    @JvmOverloads
    fun sendAudio(audioData: ByteArray, extend: Map<String, Any?>? = null): String? {
        return sendAudioStream(audioData, true, extend)
    }

    /**
     * The audio bytes are Base64-encoded into the JSON item, and the cid follows the same rules as
     * sendTextStream.
     */
    @JvmOverloads
    fun sendAudioStream(audioData: ByteArray, isEnd: Boolean, extend: Map<String, Any?>? = null): String? {
        val base64 = Utils.encodeBase64(audioData)
        val item = AudioItem(data = base64, extend = extend)
        return sendItems(listOf(item), isEnd)
    }

    /**
     * imageData goes into the item as given, with no encoding.
     */
    fun sendImage(imageData: String, extend: Map<String, Any?>?): String? {
        val item = ImageItem(data = imageData, extend = extend)
        return sendItems(listOf(item), true)
    }

    /**
     * All items go out in one event, which also ends the turn.
     */
    fun sendMsgs(items: List<MessageItem>): String? {
        return sendItems(items, true)
    }

    /**
     * Choosing the cid, building the event and updating the cid state happen in one critical
     * section, so threads sending at once can't split a turn or reuse a rotated cid. The socket
     * write happens outside cidLock. With the end flag, the cid enters the active set before
     * rotating, so cancel can still reach it.
     */
    private fun sendItems(items: List<MessageItem>, endFlag: Boolean): String? {
        val sidSnapshot = sid
        if (sidSnapshot == null) {
            log(LogLevel.ERROR, "Cannot send items: not connected")
            return null
        }
        val itemMaps = items.map { item ->
            val map = mutableMapOf<String, Any?>(
                "type" to item.type,
                "data" to item.data
            )
            item.extend?.let { map["extend"] = it }
            map
        }
        val event = synchronized(cidLock) {
            val cid = ensureCidLocked()
            val payload = mapOf(
                "type" to "conversation.user.append",
                "sid" to sidSnapshot,
                "cid" to cid,
                "items" to itemMaps,
                "endFlag" to endFlag
            )
            if (endFlag) {
                addActiveCidLocked(cid, "sendItems")
                rotateCidLocked("sendItems")
            }
            payload
        }
        sendEvent(event)
        // The payload holds the cid from before the rotation, so the caller gets the cid its
        // message carried.
        return event["cid"] as String
    }

    /**
     * When webSocket is null, the event is still encoded and logged but not sent.
     */
    private fun sendEvent(event: Map<String, Any?>) {
        synchronized(sendLock) {
            val json = JsonUtils.toJson(event)
            if (isDebugEnabled()) {
                log(LogLevel.DEBUG, "→ 发送: ${summarize(event)}")
            }
            webSocket?.send(json)
        }
    }

    /**
     * Registers an event listener.
     * Can be called before connect() to listen for connection events.
     */
    fun on(event: String, listener: EventListener) {
        // Duplicates are kept: a listener added twice is called twice per event. The logged count
        // is read inside the lock.
        val count = synchronized(eventListeners) {
            eventListeners.getOrPut(event) { mutableListOf() }.add(listener)
            eventListeners[event]?.size ?: 0
        }
        if (isDebugEnabled()) {
            log(LogLevel.DEBUG, "🔔 监听器注册: $event (当前 $count 个)")
        }
    }

    /**
     * With a listener, removes one occurrence of it and drops the key once the list is empty; with
     * null, drops every listener of that event. An unknown event returns at once from inside the
     * lock, and the DEBUG log appears only when something was removed.
     */
    fun off(event: String, listener: EventListener? = null) {
        val (removed, remaining) = synchronized(eventListeners) {
            val list = eventListeners[event] ?: return
            val before = list.size
            if (listener != null) {
                list.remove(listener)
                if (list.isEmpty()) {
                    eventListeners.remove(event)
                }
            } else {
                eventListeners.remove(event)
                list.clear()
            }
            val after = list.size
            (before - after) to after
        }
        if (removed > 0 && isDebugEnabled()) {
            log(LogLevel.DEBUG, "🔕 监听器移除: $event (剩余 $remaining 个)")
        }
    }

    /**
     * With an event name, drops that event's listeners; with null, drops the listeners of every
     * event.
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
     * Listeners are captured when the event is emitted, so one added after the post but before it
     * runs misses this event. Each is called on the main thread with the raw args in order, for
     * example cid, result and last for "stt.result". A listener that throws is logged and the rest
     * still run.
     */
    private fun emitEvent(event: String, vararg args: Any?) {
        val listeners = synchronized(eventListeners) {
            eventListeners[event]?.toList() ?: emptyList()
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

    /**
     * Text that fails to parse, or that makes a handler throw, is logged at WARN and dropped; a
     * null parse result is dropped silently.
     */
    private fun handleMessage(text: String) {
        try {
            val data = JsonUtils.fromJson(text) ?: return
            if (isDebugEnabled()) {
                log(LogLevel.DEBUG, "← 接收: ${summarize(data)}")
            }
            handleEvent(data)
        } catch (e: Exception) {
            log(LogLevel.WARN, "Invalid JSON message: $text, error: ${e.message}")
        }
    }

    /**
     * A message without a string type is ignored, and an unknown type is only logged at DEBUG.
     */
    private fun handleEvent(data: Map<String, Any?>) {
        val type = data["type"] as? String ?: return
        when (type) {
            "session.created" -> handleSessionCreated(data)
            "session.configed" -> handleSessionConfiged(data)
            "session.error" -> handleSessionError(data)
            "stt.result" -> handleSTTResult(data)
            "nlu.answer" -> handleNLUAnswer(data)
            "nlu.tool_selection" -> handleNLUToolSelection(data)
            "nlu.tool_execution" -> handleNLUToolExecution(data)
            "nlu.postprocess" -> handleNLUPostProcess(data)
            "nlu.rag_retrieval" -> handleNLURagRetrieval(data)
            "nlu.trace" -> handleNLUTrace(data)
            "tts.audio" -> handleTTSAudio(data)
            "welcome.answer" -> handleWelcomeAnswer(data)
            "welcome.audio" -> handleWelcomeAudio(data)
            "event.cid_end" -> handleCidEnd(data)
            "event.interrupted" -> handleInterrupted(data)
            "event.user_speech_started" -> handleUserSpeechStarted(data)
            "event.user_speech_stopped" -> handleUserSpeechStopped(data)
            "event.idle_timeout" -> handleIdleTimeout(data)
            "event.stt_revocation" -> handleSTTRevocation(data)
            "pong" -> handlePong()
            else -> log(LogLevel.DEBUG, "Unhandled event type: $type")
        }
    }

    /**
     * Clears awaitingPong and cancels the timeout; the heartbeat chain itself keeps its 25 s
     * rhythm.
     */
    private fun handlePong() {
        awaitingPong = false
        pongTimeoutTask?.let { mainHandler.removeCallbacks(it) }
        pongTimeoutTask = null
        log(LogLevel.DEBUG, "Pong received")
        emitEvent("pong")
    }

    /**
     * A session.created without a string sid sets sid to null but still posts onSuccess to the
     * pending connect callback. During a reconnect with a sid, it also starts the heartbeat.
     */
    private fun handleSessionCreated(data: Map<String, Any?>) {
        sid = data["sid"] as? String
        val now = System.currentTimeMillis()
        val elapsed = wsOpenedAt?.let { now - it }
        connectionInfo = connectionInfo.copy(connectedAt = now)
        log(LogLevel.INFO, "✓ 会话建立: sid=${sid ?: "null"}${elapsed?.let { " (耗时 ${it}ms)" } ?: ""}")
        sessionCreatedCallback?.let { cb ->
            mainHandler.post { cb.onSuccess() }
            sessionCreatedCallback = null
        }
        if (isReconnecting && sid != null) {
            isReconnecting = false
            startHeartbeat()
        }
        emitEvent("session.created", sid)
    }

    /**
     * Keeps the old sid when the event has none, and the old config when no config was pending. It
     * also ends the reconnecting flag and starts the heartbeat, which returns early if a chain is
     * already running.
     */
    private fun handleSessionConfiged(data: Map<String, Any?>) {
        sid = data["sid"] as? String ?: sid
        config = pendingConfig ?: config
        pendingConfig = null
        log(LogLevel.INFO, "✓ 配置完成: ${summarizeConfig(config)}")
        sessionConfigedCallback?.let { cb ->
            mainHandler.post { cb.onSuccess() }
            sessionConfigedCallback = null
        }
        isReconnecting = false
        startHeartbeat()
        emitEvent("session.configed", sid, config)
    }

    /**
     * Fatal for the connection: both pending callbacks fail with the same error, timers stop,
     * autoReconnect is switched off, cids are cleared and the socket is closed. The state ends as
     * DISCONNECTED, not CLOSED, and the generation is unchanged, so this socket's later onClosed
     * still runs and emits "close" but does not reconnect.
     */
    private fun handleSessionError(data: Map<String, Any?>) {
        // An event whose error field is not a map is ignored entirely; a missing code or message
        // falls back to 0 or "Unknown error".
        val errorData = data["error"] as? Map<*, *> ?: return
        val error = QuasaRoError(
            sid = errorData["sid"] as? String,
            cid = errorData["cid"] as? String,
            code = (errorData["code"] as? Number)?.toInt() ?: 0,
            message = errorData["message"] as? String ?: "Unknown error"
        )
        log(LogLevel.ERROR, "✗ 错误: code=${error.code} sid=${error.sid ?: "null"} cid=${error.cid ?: "null"} message=\"${error.message}\"")
        connectionInfo = connectionInfo.copy(lastError = error)

        sessionCreatedCallback?.let { cb ->
            mainHandler.post { cb.onError(error) }
            sessionCreatedCallback = null
        }

        sessionConfigedCallback?.let { cb ->
            mainHandler.post { cb.onError(error) }
            sessionConfigedCallback = null
        }
        pendingConfig = null

        if (state == ConnectionState.RECONNECTING) {
            reconnectTask?.let { mainHandler.removeCallbacks(it) }
            reconnectTask = null
        }
        heartbeatTask?.let { mainHandler.removeCallbacks(it) }
        heartbeatTask = null
        pongTimeoutTask?.let { mainHandler.removeCallbacks(it) }
        pongTimeoutTask = null
        awaitingPong = false
        isReconnecting = false
        autoReconnect = false
        setState(ConnectionState.DISCONNECTED, "session.error")
        logDisconnect("服务端错误(session.error code=${error.code})", true, error.message)
        synchronized(cidLock) {
            currentInputCid = null
            if (activeResponseCids.isNotEmpty()) {
                if (isDebugEnabled()) log(LogLevel.DEBUG, "📋 activeResponseCids 清空 (来源: session.error) ← $activeResponseCids")
                activeResponseCids.clear()
            }
        }
        webSocket?.close(1000, "session error")
        webSocket = null
        emitEvent("session.error", error)
    }

    /**
     * A missing cid or data map drops the event. Other fields default to empty strings, index 0
     * and last false, and position is set only when the data carries a position map. The active
     * cid set is not touched.
     */
    private fun handleSTTResult(data: Map<String, Any?>) {
        val cid = data["cid"] as? String ?: return
        val resultData = data["data"] as? Map<*, *> ?: return
        val last = data["last"] as? Boolean ?: false
        val position = (resultData["position"] as? Map<*, *>)?.let { pos ->
            ReplacePosition(
                start = (pos["start"] as? Number)?.toInt() ?: 0,
                end = (pos["end"] as? Number)?.toInt() ?: 0
            )
        }
        val result = STTAnswerResult(
            text = resultData["text"] as? String ?: "",
            action = resultData["action"] as? String ?: "",
            position = position,
            language = resultData["language"] as? String ?: "",
            index = (resultData["index"] as? Number)?.toInt() ?: 0
        )
        emitEvent("stt.result", cid, result, last)
    }

    /**
     * Any response event for a cid marks it active, even when the client never sent a final input
     * on it, so cancel can stop that reply too.
     */
    private fun handleNLUAnswer(data: Map<String, Any?>) {
        val cid = data["cid"] as? String ?: return
        val resultData = data["data"] as? Map<*, *> ?: return
        val last = data["last"] as? Boolean ?: false
        val index = (resultData["index"] as? Number)?.toInt() ?: 0
        synchronized(cidLock) {
            addActiveCidLocked(cid, "nlu.answer")
        }
        val result = NLUAnswerResult(
            answer = resultData["answer"] as? String ?: "",
            index = index,
            answerSource = resultData["answerSource"] as? String,
            replyLanguage = resultData["replyLanguage"] as? String
        )
        emitEvent("nlu.answer", cid, result, last)
    }

    /**
     * toolArgs arrives as a JSON string and is parsed into a map; null, blank or unparsable text
     * gives an empty map.
     */
    private fun handleNLUToolSelection(data: Map<String, Any?>) {
        val cid = data["cid"] as? String ?: return
        val resultData = data["data"] as? Map<*, *> ?: return
        synchronized(cidLock) {
            addActiveCidLocked(cid, "nlu.tool_selection")
        }
        val toolArgsJson = resultData["toolArgs"] as String?
        val toolArgs = if (!toolArgsJson.isNullOrBlank()) {
            JsonUtils.fromJson(toolArgsJson) ?: emptyMap()
        } else {
            emptyMap()
        }
        val result = NLUToolSelectionResult(
            tool = resultData["tool"] as? String ?: "",
            toolArgs = toolArgs,
            toolSelectedDuration = (resultData["toolSelectedDuration"] as? Number)?.toLong() ?: 0,
            toolCallId = resultData["toolCallId"] as? String
        )
        emitEvent("nlu.tool_selection", cid, result)
    }

    /**
     * customData is passed through untyped, and a missing duration becomes 0.
     */
    private fun handleNLUToolExecution(data: Map<String, Any?>) {
        val cid = data["cid"] as? String ?: return
        val resultData = data["data"] as? Map<*, *> ?: return
        synchronized(cidLock) {
            addActiveCidLocked(cid, "nlu.tool_execution")
        }
        val result = NLUToolExecutionResult(
            tool = resultData["tool"] as? String ?: "",
            result = resultData["result"] as? String ?: "",
            customData = resultData["customData"],
            executionDuration = (resultData["executionDuration"] as? Number)?.toLong() ?: 0,
            toolCallId = resultData["toolCallId"] as? String
        )
        emitEvent("nlu.tool_execution", cid, result)
    }

    /**
     * customData is passed on as it arrived; only the content falls back to an empty string.
     */
    private fun handleNLUPostProcess(data: Map<String, Any?>) {
        val cid = data["cid"] as? String ?: return
        val resultData = data["data"] as? Map<*, *> ?: return
        synchronized(cidLock) {
            addActiveCidLocked(cid, "nlu.postprocess")
        }
        val result = NLUPostProcessResult(
            content = resultData["content"] as? String ?: "",
            originalAnswerSource = resultData["originalAnswerSource"] as? String,
            customData = resultData["customData"]
        )
        emitEvent("nlu.postprocess", cid, result)
    }

    /**
     * Each docSource entry is read as a map, with missing fields defaulting to empty strings and a
     * score of 0; a missing list gives no documents.
     */
    private fun handleNLURagRetrieval(data: Map<String, Any?>) {
        val cid = data["cid"] as? String ?: return
        val resultData = data["data"] as? Map<*, *> ?: return
        synchronized(cidLock) {
            addActiveCidLocked(cid, "nlu.rag_retrieval")
        }
        val docSource = (resultData["docSource"] as? List<*>)?.map { doc ->
            val d = doc as Map<*, *>
            DocSource(
                docId = d["docId"] as? String ?: "",
                title = d["title"] as? String ?: "",
                score = (d["score"] as? Number)?.toFloat() ?: 0f,
                content = d["content"] as? String ?: ""
            )
        } ?: emptyList()
        val result = NLURAGRetrievalResult(
            docSource = docSource,
            retrievalDuration = (resultData["retrievalDuration"] as? Number)?.toLong()
        )
        emitEvent("nlu.rag_retrieval", cid, result)
    }

    /**
     * extend is cast to a string-keyed map without checking its keys; a missing or non-map value
     * gives an empty map.
     */
    @Suppress("UNCHECKED_CAST")
    private fun handleNLUTrace(data: Map<String, Any?>) {
        val cid = data["cid"] as? String ?: return
        val resultData = data["data"] as? Map<*, *> ?: return
        synchronized(cidLock) {
            addActiveCidLocked(cid, "nlu.trace")
        }
        val result = NLUTraceResult(
            nluTimeConsuming = (resultData["nluTimeConsuming"] as? Number)?.toLong() ?: 0,
            extend = resultData["extend"] as? Map<String, Any?> ?: emptyMap(),
            otherParam = resultData["otherParam"]
        )
        emitEvent("nlu.trace", cid, result)
    }

    /**
     * The audio stays the string the server sent. Index and encoding are read from the top level
     * of the event, since its data field is that string and not a map.
     */
    private fun handleTTSAudio(data: Map<String, Any?>) {
        val cid = data["cid"] as? String ?: return
        val audioData = data["data"] as? String ?: return
        val last = data["last"] as? Boolean ?: false
        val index = (data["index"] as? Number)?.toInt() ?: 0
        val audioEncoding = data["audioEncoding"] as? String
        synchronized(cidLock) {
            addActiveCidLocked(cid, "tts.audio")
        }
        val result = TTSAudioResult(
            data = audioData,
            index = index,
            audioEncoding = audioEncoding
        )
        emitEvent("tts.audio", cid, result, last)
    }

    /**
     * answerSource defaults to "welcome" when the server leaves it out.
     */
    private fun handleWelcomeAnswer(data: Map<String, Any?>) {
        val cid = data["cid"] as? String ?: return
        val resultData = data["data"] as? Map<*, *> ?: return
        synchronized(cidLock) {
            addActiveCidLocked(cid, "welcome.answer")
        }
        val result = WelcomeAnswerResult(
            answer = resultData["answer"] as? String ?: "",
            answerSource = resultData["answerSource"] as? String ?: "welcome"
        )
        emitEvent("welcome.answer", cid, result)
    }

    /**
     * Unlike tts.audio, no index is read; only the encoding and the last flag go with the data.
     */
    private fun handleWelcomeAudio(data: Map<String, Any?>) {
        val cid = data["cid"] as? String ?: return
        val audioData = data["data"] as? String ?: return
        val audioEncoding = data["audioEncoding"] as? String
        val last = data["last"] as? Boolean ?: false
        synchronized(cidLock) {
            addActiveCidLocked(cid, "welcome.audio")
        }
        val result = WelcomeAudioResult(
            data = audioData,
            audioEncoding = audioEncoding
        )
        emitEvent("welcome.audio", cid, result, last)
    }

    /**
     * The interrupted cid leaves the active set, so a later cancel no longer sends a cancel for
     * it.
     */
    private fun handleInterrupted(data: Map<String, Any?>) {
        val cid = data["cid"] as? String ?: return
        synchronized(cidLock) {
            removeActiveCidLocked(cid, "event.interrupted")
        }
        emitEvent("event.interrupted", cid)
    }

    /**
     * Only forwards the cid; no cid state changes.
     */
    private fun handleUserSpeechStarted(data: Map<String, Any?>) {
        val cid = data["cid"] as? String ?: return
        emitEvent("event.user_speech_started", cid)
    }

    /**
     * Only in full_duplex mode does this mark the cid active and rotate the input cid when it is
     * the current one, so later input goes to a new turn. In other modes it only forwards the
     * event.
     */
    private fun handleUserSpeechStopped(data: Map<String, Any?>) {
        val cid = data["cid"] as? String ?: return
        if (config?.mode == "full_duplex") {
            synchronized(cidLock) {
                addActiveCidLocked(cid, "user_speech_stopped")
                if (currentInputCid == cid) {
                    rotateCidLocked("user_speech_stopped")
                }
            }
        }
        emitEvent("event.user_speech_stopped", cid)
    }

    /**
     * A missing stats map drops the event before the cid leaves the active set.
     */
    private fun handleCidEnd(data: Map<String, Any?>) {
        val cid = data["cid"] as? String ?: return
        val statsData = data["data"] as? Map<*, *> ?: return
        val stats = CidEndStats(
            totalDuration = (statsData["totalDuration"] as? Number)?.toLong() ?: 0,
            sttDuration = (statsData["sttDuration"] as? Number)?.toLong() ?: 0,
            nluDuration = (statsData["nluDuration"] as? Number)?.toLong() ?: 0,
            ttsDuration = (statsData["ttsDuration"] as? Number)?.toLong() ?: 0,
            totalTimeConsuming = (statsData["totalTimeConsuming"] as? Number)?.toLong()
        )
        synchronized(cidLock) {
            removeActiveCidLocked(cid, "event.cid_end")
        }
        emitEvent("event.cid_end", cid, stats)
    }

    /**
     * Handled like disconnect: the state becomes CLOSED, all tasks are cancelled, cids are cleared
     * and the socket is closed. It emits event.idle_timeout and then "close" with 1000. The local
     * sid comes from the event, may be null, and hides the field.
     */
    private fun handleIdleTimeout(data: Map<String, Any?>) {
        val sid = data["sid"] as? String
        val reason = data["reason"] as? String ?: ""
        setState(ConnectionState.CLOSED, "idle timeout")
        reconnectTask?.let { mainHandler.removeCallbacks(it) }
        reconnectTask = null
        heartbeatTask?.let { mainHandler.removeCallbacks(it) }
        heartbeatTask = null
        pongTimeoutTask?.let { mainHandler.removeCallbacks(it) }
        pongTimeoutTask = null
        awaitingPong = false
        synchronized(cidLock) {
            currentInputCid = null
            if (activeResponseCids.isNotEmpty()) {
                if (isDebugEnabled()) log(LogLevel.DEBUG, "📋 activeResponseCids 清空 (来源: idle timeout) ← $activeResponseCids")
                activeResponseCids.clear()
            }
        }
        logDisconnect("服务端空闲超时(idle_timeout)", true, reason)
        webSocket?.close(1000, "idle timeout")
        webSocket = null
        val event = IdleTimeoutEvent(sid, reason)
        emitEvent("event.idle_timeout", event)
        emitEvent("close", 1000, "idle timeout")
    }

    /**
     * source may be null and is forwarded as given.
     */
    private fun handleSTTRevocation(data: Map<String, Any?>) {
        val cid = data["cid"] as? String ?: return
        val source = data["source"] as? String
        emitEvent("event.stt_revocation", cid, source)
    }

    /**
     * Collects settings through chained setters. build checks the four required strings before
     * calling the constructor, so the non-null asserts in the getters hold while the constructor
     * reads them.
     */
    class Builder {
        private var appId: String? = null
        private var appKey: String? = null
        private var host: String? = null
        /**
         * Defaults for the optional query values; scene is left out of the query only when set
         * blank.
         */
        private var channel = "published"
        private var sn: String? = null
        private var scene = "main"
        private var secure = false
        private var autoReconnect = true
        /**
         * Backoff defaults: a first wait of 1000 ms, doubling to at most 30000 ms, for up to 10
         * attempts per loop.
         */
        private var reconnectInterval = 1000L
        private var maxReconnectInterval = 30000L
        private var maxReconnectAttempts = 10
        private var logLevel = LogLevel.INFO

        fun appId(appId: String) = apply { this.appId = appId }
        fun appKey(appKey: String) = apply { this.appKey = appKey }
        fun host(host: String) = apply { this.host = host }
        fun channel(channel: String) = apply { this.channel = channel }
        fun sn(sn: String) = apply { this.sn = sn }
        fun scene(scene: String) = apply { this.scene = scene }
        fun secure(secure: Boolean) = apply { this.secure = secure }
        fun autoReconnect(autoReconnect: Boolean) = apply { this.autoReconnect = autoReconnect }
        fun reconnectInterval(intervalMs: Long) = apply { this.reconnectInterval = intervalMs }
        fun maxReconnectInterval(intervalMs: Long) = apply { this.maxReconnectInterval = intervalMs }
        fun maxReconnectAttempts(attempts: Int) = apply { this.maxReconnectAttempts = attempts }
        fun logLevel(level: LogLevel) = apply { this.logLevel = level }

        fun build(): QuasaRoClient {
            // Blank strings are rejected as well as missing ones, each with an
            // IllegalArgumentException that names the field.
            require(!appId.isNullOrBlank()) { "appId is required" }
            require(!appKey.isNullOrBlank()) { "appKey is required" }
            require(!host.isNullOrBlank()) { "host is required" }
            require(!sn.isNullOrBlank()) { "sn is required" }
            return QuasaRoClient(this)
        }

        internal fun getAppId() = appId!!
        internal fun getAppKey() = appKey!!
        internal fun getHost() = host!!
        internal fun getChannel() = channel
        internal fun getSn() = sn!!
        internal fun getScene() = scene
        internal fun isSecure() = secure
        internal fun isAutoReconnect() = autoReconnect
        internal fun getReconnectInterval() = reconnectInterval
        internal fun getMaxReconnectInterval() = maxReconnectInterval
        internal fun getMaxReconnectAttempts() = maxReconnectAttempts
        internal fun getLogLevel() = logLevel
    }
}

// Renders one summary item as a short label; unknown or malformed items become "?".
private object SummaryItemFormatter : (Any?) -> CharSequence {
    /**
     * Text items show their data in quotes, audio and image items show only their type, and
     * anything else, including non-maps, shows "?".
     */
    override fun invoke(item: Any?): CharSequence {
        val m = item as? Map<*, *>
        return when (m?.get("type") as? String) {
            "text" -> "text=\"${m?.get("data")}\""
            "audio" -> "audio"
            "image" -> "image"
            else -> "?"
        }
    }
}
