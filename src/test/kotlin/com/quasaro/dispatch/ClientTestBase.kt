package com.quasaro.dispatch

import android.os.Looper
import com.quasaro.dispatch.stubs.QuasaRoStubServer
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Shadows.shadowOf

/**
 * Starts the stand-in server for each test and records the client's events, which arrive on the
 * main looper: tests run it with [waitUntil].
 */
abstract class ClientTestBase {
    protected lateinit var server: QuasaRoStubServer
    private val clients = mutableListOf<QuasaRoClient>()
    /** Each event as its name followed by its arguments, in delivery order. */
    protected val events = mutableListOf<List<Any?>>()

    /** Records the outcome of connect, reconnect or setConfig. */
    protected class Outcome : ConnectionCallback, ConfigCallback {
        var succeeded = false
        var error: QuasaRoError? = null
        override fun onSuccess() { succeeded = true }
        override fun onError(error: QuasaRoError) { this.error = error }
    }

    @Before
    fun startServer() {
        server = QuasaRoStubServer(KEY).start()
    }

    @After
    fun stop() {
        clients.forEach { it.disconnect() }
        server.shutdown()
    }

    protected fun builder(host: String = "ws://127.0.0.1:${server.port}"): QuasaRoClient.Builder =
        QuasaRoClient.Builder().appId(APP).appKey(KEY).host(host).sn("sn-1")

    /** Builds a client whose events are all recorded. */
    protected fun client(builder: QuasaRoClient.Builder = builder()): QuasaRoClient {
        val client = builder.build()
        clients.add(client)
        for (name in EVENTS) client.on(name, EventListener { args -> events.add(listOf(name) + args) })
        return client
    }

    protected fun connected(builder: QuasaRoClient.Builder = builder()): QuasaRoClient {
        val client = client(builder)
        val outcome = Outcome()
        val created = events("session.created").size
        client.connect(outcome)
        // The callback is posted before the event: wait for both.
        waitUntil("session") { outcome.succeeded && events("session.created").size > created }
        return client
    }

    protected fun configure(client: QuasaRoClient, config: SessionConfig): Outcome {
        val outcome = Outcome()
        val configed = events("session.configed").size
        client.setConfig(config, outcome)
        waitUntil("session.configed") { outcome.succeeded && events("session.configed").size > configed }
        return outcome
    }

    /** The arguments of each recorded [name] event. */
    protected fun events(name: String): List<List<Any?>> = events.filter { it[0] == name }.map { it.drop(1) }

    protected fun frames(type: String): List<Map<String, Any?>> = server.received.filter { it["type"] == type }

    protected fun awaitCidEnd(cid: String?) = waitUntil("event.cid_end of $cid") { events("event.cid_end").any { it[0] == cid } }

    protected fun waitUntil(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10000
        while (!done()) {
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for $what; events: $events")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    protected fun assertNoEvent(name: String) = assertTrue("unexpected $name: ${events(name)}", events(name).isEmpty())

    companion object {
        const val APP = "app-1"
        const val KEY = "key-1"
        val EVENTS = listOf("connecting", "session.created", "session.configed", "session.error", "stt.result",
            "nlu.answer", "nlu.tool_selection", "nlu.tool_execution", "nlu.postprocess", "nlu.rag_retrieval",
            "nlu.trace", "tts.audio", "welcome.answer", "welcome.audio", "event.cid_end", "event.interrupted",
            "event.user_speech_started", "event.user_speech_stopped", "event.idle_timeout",
            "event.stt_revocation", "error", "close", "reconnecting", "pong")

        /** A loopback port with nothing listening on it. */
        fun deadPort(): Int = ServerSocket(0).use { it.localPort }
    }
}
