/*
 * Drives one client session under Robolectric: connect, configure, one text turn, one streamed
 * audio turn, then disconnect and server shutdown. The client answers through callbacks and
 * listeners posted to the main looper, which runs only while waitUntil idles it. The flags ready,
 * turnsEnded and closed are set by those callbacks and read by the waits, so each wait follows the
 * call that sets its flag.
 */
package com.quasaro.dispatch.example

import android.os.Looper
import com.quasaro.dispatch.ConfigCallback
import com.quasaro.dispatch.ConnectionCallback
import com.quasaro.dispatch.EventListener
import com.quasaro.dispatch.NLUConfig
import com.quasaro.dispatch.QuasaRoClient
import com.quasaro.dispatch.QuasaRoError
import com.quasaro.dispatch.SessionConfig
import com.quasaro.dispatch.stubs.QuasaRoStubServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * What an app does with the SDK, against the stand-in server; Robolectric hosts Android here.
 * Run with `mvn -q test -Dtest=QuasaRoExample`.
 */
@RunWith(RobolectricTestRunner::class)
class QuasaRoExample {
    @Test
    fun run() {
        val server = QuasaRoStubServer(appKey = "demo-key").start()
        val client = QuasaRoClient.Builder()
            .appId("demo-app")
            .appKey("demo-key")
            .host("ws://127.0.0.1:${server.port}")
            .sn("demo-device")
            .build()

        var turnsEnded = 0
        var closed = false
        for (event in listOf("session.created", "session.configed", "welcome.answer", "welcome.audio",
                "stt.result", "nlu.answer", "tts.audio", "event.cid_end", "error", "close")) {
            client.on(event, EventListener { args -> println("[$event] ${args.joinToString()}") })
        }
        // Each event.cid_end ends one turn, so the waits below expect 1 after the text turn and 2
        // after the audio turn.
        client.on("event.cid_end", EventListener { turnsEnded++ })
        client.on("close", EventListener { closed = true })

        var ready = false
        client.connect(object : ConnectionCallback {
            override fun onSuccess() { println("connected, sid=${client.sid}"); ready = true }
            override fun onError(error: QuasaRoError) = throw IllegalStateException(error.toString())
        })
        waitUntil { ready }

        // Reset so the next wait blocks until setConfig's callback, not connect's.
        ready = false
        val config = SessionConfig(nlu = NLUConfig(welcomeReply = listOf("Hello, how can I help?")))
        client.setConfig(config, object : ConfigCallback {
            override fun onSuccess() { println("configured: ${client.config}"); ready = true }
            override fun onError(error: QuasaRoError) = throw IllegalStateException(error.toString())
        })
        waitUntil { ready }

        println("sent text, cid=${client.sendText("What can you do?")}")
        waitUntil { turnsEnded == 1 }

        // With isEnd false this chunk opens the cid. The next chunk reuses it, marks it active and
        // rotates, so its returned cid is the turn's.
        client.sendAudioStream("turn on".toByteArray(), false)
        println("sent audio, cid=${client.sendAudioStream("the lights".toByteArray(), true)}")
        waitUntil { turnsEnded == 2 }

        client.disconnect()
        // disconnect() posts close itself, so this wait ends once the looper runs.
        waitUntil { closed }
        server.shutdown()
    }

    /** Runs the main looper, where the client delivers its events, until [done] holds. */
    private fun waitUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
