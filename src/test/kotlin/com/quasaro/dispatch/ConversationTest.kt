/*
 * Drives the client through whole conversations against the test server: the session and its
 * signed handshake query, TLS for wss hosts, failure codes, session config, sending text, audio,
 * images and mixed items, cid handling, cancellation, listeners and the parsing of server events.
 * The server echoes its input. It answers each word of a text as its own nlu.answer, returns the
 * text's Base64 as TTS audio, recognises audio as its decoded text and answers an image with
 * "[image]". Tests check both sides: the client's recorded events and the frames the server
 * received, matched by type.
 */
package com.quasaro.dispatch

import android.os.Looper
import java.net.ServerSocket
import java.time.Duration
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConversationTest : ClientTestBase() {
    /**
     * Base64 of the text's bytes, the form in which the client sends audio and the server returns
     * TTS data.
     */
    private fun base64(text: String) = Base64.getEncoder().encodeToString(text.toByteArray())

    /**
     * The arguments of nlu.answer are the cid, the result and the last flag. This joins one cid's
     * answers with spaces in arrival order, for example "turn left" from two chunks.
     */
    private fun answerOf(cid: String?) = events("nlu.answer").filter { it[0] == cid }.joinToString(" ") { (it[1] as NLUAnswerResult).answer }

    @Test
    fun connectOpensASessionWithASignedQueryOnTheHostPart() {
        val client = connected(builder("ws://127.0.0.1:${server.port}/some/path"))

        val sid = client.sid
        assertNotNull(sid)
        assertEquals(listOf(listOf(sid)), events("session.created"))
        assertTrue(client.isConnected())
        assertEquals(ConnectionState.CONNECTED, client.connectionState)
        val info = client.getConnectionInfo()
        assertEquals(ConnectionState.CONNECTED to sid, info.state to info.sid)
        assertNotNull(info.connectedAt)
        val request = server.requests.single()
        // The path given with the host is dropped. The handshake goes to /v1/chat/<appId> with
        // channel, current time, a 64-digit lowercase hex checksum, sn and scene, in that order.
        assertTrue(request, request.matches(Regex("/v1/chat/app-1\\?channel=published&curtime=\\d+&checksum=[0-9a-f]{64}&sn=sn-1&scene=main")))
    }

    @Test
    fun aWssHostIsReachedOverTls() {
        // A bare listener that never speaks TLS only records the first byte. After that the
        // client's handshake fails, and with retries off, connect reports 10010.
        ServerSocket(0).use { listener ->
            listener.soTimeout = 10000
            val client = client(builder("wss://127.0.0.1:${listener.localPort}/some/path").autoReconnect(false))
            val outcome = Outcome()
            client.connect(outcome)
            val firstByte = listener.accept().use { it.getInputStream().read() }
            waitUntil("onError") { outcome.error != null }

            // 0x16 opens a TLS handshake record; a plain request would begin with "G".
            assertEquals(0x16, firstByte)
            assertEquals(10010, outcome.error!!.code)
        }
    }

    @Test
    fun aWrongAppKeyFailsWithTheServersCode() {
        // The server's own refusal code, 401, reaches the callback, the connection info and a
        // single session.error event.
        val client = client(builder().appKey("wrong-key"))
        val outcome = Outcome()
        client.connect(outcome)
        waitUntil("session.error") { outcome.error != null && events("session.error").isNotEmpty() }

        assertEquals(401, outcome.error!!.code)
        assertEquals(401, client.getConnectionInfo().lastError!!.code)
        assertEquals(1, events("session.error").size)
        assertFalse(client.isConnected())
    }

    @Test
    fun noServerFailsWith10010AndAnErrorEvent() {
        // With retries off, a refused socket fails at once with code 10010, both in the callback
        // and in one error event.
        val client = client(builder("ws://127.0.0.1:${deadPort()}").autoReconnect(false))
        val outcome = Outcome()
        client.connect(outcome)
        waitUntil("onError") { outcome.error != null }

        assertEquals(10010, outcome.error!!.code)
        assertEquals(10010, events("error").single()[0])
        assertEquals(ConnectionState.DISCONNECTED, client.connectionState)
    }

    @Test
    fun setConfigSendsTheConfigWithoutNullsAndWithWholeNumbersKept() {
        val client = connected()
        // Unset fields are left out of the sent config. Whole numbers come back from the parsed
        // frame as Long, so 300 becomes 300L and turns 3 becomes 3L, and the Float 0.5 comes back
        // as a Double 0.5.
        val config = SessionConfig(
            mode = "half_duplex",
            stt = STTConfig(language = "en", vad = VadConfig(minSilenceDuration = 300, activationThreshold = 0.5f)),
            tts = TTSConfig(rateKbps = 64),
            extraConfig = mapOf("tags" to listOf("a"), "limits" to mapOf("turns" to 3))
        )
        configure(client, config)

        // The client keeps the applied config and passes it, with the sid, in session.configed.
        assertEquals(config, client.config)
        assertEquals(listOf(client.sid, config), events("session.configed").single())
        val frame = frames("session.config").single()
        assertEquals(client.sid, frame["sid"])
        val expected = mapOf(
            "mode" to "half_duplex",
            "extraConfig" to mapOf("tags" to listOf("a"), "limits" to mapOf("turns" to 3L)),
            "stt" to mapOf("language" to "en", "vad" to mapOf("minSilenceDuration" to 300L, "activationThreshold" to 0.5)),
            "tts" to mapOf("rateKbps" to 64L)
        )
        assertEquals(expected, frame["config"])
    }

    @Test
    fun setConfigWithoutASessionOrSocketFailsWith10001() {
        // Without a connect, setConfig fails with 10001 and keeps no config, and the same code
        // comes back after a disconnect.
        val client = client()
        val outcome = Outcome()
        client.setConfig(SessionConfig(mode = "half_duplex"), outcome)
        waitUntil("onError") { outcome.error != null }

        assertEquals(10001, outcome.error!!.code)
        assertNull(client.config)

        val disconnected = connected()
        disconnected.disconnect()
        val afterDisconnect = Outcome()
        disconnected.setConfig(SessionConfig(mode = "half_duplex"), afterDisconnect)
        waitUntil("onError after disconnect") { afterDisconnect.error != null }
        assertEquals(10001, afterDisconnect.error!!.code)
    }

    @Test
    fun sendTextIsAnsweredWordByWordThenAudioThenCidEnd() {
        val client = connected()
        // The text is sent as one append item carrying its extend map, with endFlag true.
        val cid = client.sendText("hello there", mapOf("lang" to "en"))
        awaitCidEnd(cid)

        val frame = frames("conversation.user.append").single()
        assertEquals(listOf(mapOf("type" to "text", "data" to "hello there", "extend" to mapOf("lang" to "en"))), frame["items"])
        assertEquals(true, frame["endFlag"])
        // The answer comes word by word, so there are two nlu.answer events with only the last
        // flagged, then one final audio chunk and a cid_end carrying CidEndStats.
        val answers = events("nlu.answer").filter { it[0] == cid }
        assertEquals(listOf("hello", "there"), answers.map { (it[1] as NLUAnswerResult).answer })
        assertEquals(listOf(false, true), answers.map { it[2] })
        val audio = events("tts.audio").single { it[0] == cid }
        assertEquals(base64("hello there"), (audio[1] as TTSAudioResult).data)
        assertEquals(true, audio[2])
        assertTrue(events("event.cid_end").single()[1] is CidEndStats)
    }

    @Test
    fun sendTextStreamChunksShareACidThatTheEndChunkRotates() {
        val client = connected()
        // Chunks with endFlag false keep the current cid, and the ending chunk still uses it. The
        // chunk after that starts a new cid, which client.cid then shows.
        val first = client.sendTextStream("turn", false)
        val end = client.sendTextStream("left", true)
        val next = client.sendTextStream("stop", false)
        awaitCidEnd(end)

        assertEquals(first, end)
        assertNotEquals(end, next)
        assertEquals(next, client.cid)
        assertEquals("turn left", answerOf(end))
        assertEquals(listOf(false, true, false), frames("conversation.user.append").map { it["endFlag"] })
    }

    @Test
    fun audioIsSentAsBase64WholeOrStreamedAndRecognised() {
        val client = connected()
        // sendAudio sends one Base64 audio item. The streamed chunks share a cid and each is
        // recognised separately, marked final only on the ending chunk.
        val whole = client.sendAudio("hi".toByteArray())
        awaitCidEnd(whole)
        val streamed = client.sendAudioStream("turn on".toByteArray(), false)
        assertEquals(streamed, client.sendAudioStream("the lights".toByteArray(), true))
        awaitCidEnd(streamed)

        assertEquals(listOf("hi", "turn on", "the lights").map { listOf(mapOf("type" to "audio", "data" to base64(it))) },
            frames("conversation.user.append").map { it["items"] })
        val recognised = events("stt.result").map { Triple(it[0], (it[1] as STTAnswerResult).text, it[2]) }
        assertEquals(listOf(Triple(whole, "hi", true), Triple(streamed, "turn on", false), Triple(streamed, "the lights", true)), recognised)
        assertEquals("turn on the lights", answerOf(streamed))
    }

    @Test
    fun anImageAndSeveralItemsAreSentInOneMessage() {
        val client = connected()
        // sendImage passes the Base64 data on unchanged with its extend map. sendMsgs puts all
        // three items in one frame in their given order, and the answer follows that order.
        val image = client.sendImage("aW1hZ2U=", mapOf("format" to "png"))
        val several = client.sendMsgs(listOf(TextItem(data = "look at"), ImageItem(data = "aW1hZ2U="), AudioItem(data = base64("this"))))
        awaitCidEnd(several)

        assertEquals(listOf(mapOf("type" to "image", "data" to "aW1hZ2U=", "extend" to mapOf("format" to "png"))),
            frames("conversation.user.append")[0]["items"])
        assertEquals("[image]", answerOf(image))
        assertEquals(listOf("text", "image", "audio"), (frames("conversation.user.append")[1]["items"] as List<*>).map { (it as Map<*, *>)["type"] })
        assertEquals("look at [image] this", answerOf(several))
    }

    @Test
    fun sendingWithoutASessionReturnsNullAndSendsNothing() {
        // Before a session exists, each send returns null instead of a cid, and no cid is created.
        val client = client()
        assertNull(client.sendText("hi"))
        assertNull(client.sendAudio(byteArrayOf(1)))
        assertNull(client.sendImage("x", null))
        assertNull(client.sendMsgs(listOf(TextItem(data = "hi"))))
        assertNull(client.cid)
    }

    @Test
    fun beginSendStartsANewCidForTheNextSend() {
        // A fresh session has no cid. beginSend makes one that starts with the app id, and it
        // replaces that cid even while a stream under it is unfinished; the next stream chunk then
        // uses the replacement.
        val client = connected()
        assertNull(client.cid)
        client.beginSend()
        val first = client.cid
        client.sendTextStream("partial", false)
        client.beginSend()
        val second = client.cid

        assertNotNull(first)
        assertNotEquals(first, second)
        assertEquals(second, client.sendTextStream("again", false))
        assertTrue(first!!.startsWith(APP))
    }

    @Test
    fun cancelTargetsEveryActiveCidAndCancelCidOne() {
        // cancelCid sends response.cancel for the named cid alone. cancel then sends one only for
        // c-2, since the answered cid has ended and c-1 is already cancelled. The second cancel
        // sends nothing, and after the cancels the cid begun for input has been replaced.
        val client = connected()
        val answered = client.sendText("done")
        awaitCidEnd(answered)
        for (cid in listOf("c-1", "c-2")) {
            server.send(mapOf("type" to "nlu.answer", "cid" to cid, "data" to mapOf("answer" to "long answer", "index" to 0)))
        }
        waitUntil("answers") { events("nlu.answer").size == 3 }

        client.cancelCid("c-1")
        waitUntil("c-1 interrupted") { events("event.interrupted").size == 1 }
        client.beginSend()
        val input = client.cid
        client.cancel()
        waitUntil("c-2 interrupted") { events("event.interrupted").size == 2 }
        client.cancel()

        assertEquals(listOf("c-1", "c-2"), frames("response.cancel").map { it["cid"] })
        assertEquals(listOf(listOf("c-1"), listOf("c-2")), events("event.interrupted"))
        assertNotEquals(input, client.cid)
    }

    @Test
    fun listenersGetEventsOnTheMainThreadUntilRemoved() {
        val client = connected()
        val got = mutableListOf<String>()
        // Each listener records whether it runs on the main looper, and listeners of one event run
        // in the order they were added.
        val first = EventListener { got.add("first on main: ${Looper.myLooper() == Looper.getMainLooper()}") }
        client.on("event.cid_end", first)
        client.on("event.cid_end", EventListener { got.add("second") })
        client.on("tts.audio", EventListener { got.add("audio") })
        // The stand-in answers in order, so the interruption of "mark" comes after the turn's events.
        fun turn(text: String): List<String> {
            got.clear()
            client.sendText(text)
            client.cancelCid("mark")
            val marks = events("event.interrupted").size + 1
            waitUntil("turn $text") { events("event.interrupted").size == marks }
            return got.toList()
        }

        assertEquals(listOf("audio", "first on main: true", "second"), turn("one"))
        // off with a listener removes only that one, and off with just the name removes the rest
        // of that event's listeners.
        client.off("event.cid_end", first)
        assertEquals(listOf("audio", "second"), turn("two"))
        client.off("event.cid_end")
        assertEquals(listOf("audio"), turn("three"))
        // removeAllListeners also drops the recorders set up by the base class, so turn's wait on
        // recorded interruptions needs that recorder added back.
        client.removeAllListeners()
        client.on("event.interrupted", EventListener { args -> events.add(listOf("event.interrupted") + args) })
        assertEquals(emptyList<String>(), turn("four"))
    }

    @Test
    fun serverEventsAreParsedAndHandedOn() {
        val client = connected()
        // full_duplex with a welcome reply makes the server send welcome.answer and a final
        // welcome.audio under one cid, the audio being the reply's Base64.
        configure(client, SessionConfig(mode = "full_duplex", nlu = NLUConfig(welcomeReply = listOf("Welcome"))))
        waitUntil("welcome") { events("welcome.audio").isNotEmpty() }
        client.beginSend()
        val speaking = client.cid
        // These frames are sent directly by the server, and the speech events use the client's
        // current cid.
        listOf(
            mapOf("type" to "nlu.tool_selection", "cid" to "c", "data" to mapOf("tool" to "weather",
                "toolArgs" to "{\"city\":\"Paris\",\"days\":3}", "toolSelectedDuration" to 12, "toolCallId" to "t-1")),
            mapOf("type" to "nlu.tool_execution", "cid" to "c", "data" to mapOf("tool" to "weather", "result" to "sunny",
                "customData" to mapOf("icon" to "sun"), "executionDuration" to 30)),
            mapOf("type" to "nlu.postprocess", "cid" to "c", "data" to mapOf("content" to "Sunny", "originalAnswerSource" to "llm")),
            mapOf("type" to "nlu.rag_retrieval", "cid" to "c", "data" to mapOf("retrievalDuration" to 8,
                "docSource" to listOf(mapOf("docId" to "d-1", "title" to "Paris", "score" to 0.75, "content" to "weather")))),
            mapOf("type" to "nlu.trace", "cid" to "c", "data" to mapOf("nluTimeConsuming" to 40, "extend" to mapOf("model" to "m"))),
            mapOf("type" to "event.user_speech_started", "cid" to speaking),
            mapOf("type" to "event.user_speech_stopped", "cid" to speaking),
            mapOf("type" to "event.stt_revocation", "cid" to speaking, "source" to "vad")
        ).forEach(server::send)
        waitUntil("server events") { events("event.stt_revocation").isNotEmpty() }

        val welcomeCid = events("welcome.answer").single()[0]
        assertEquals(listOf(welcomeCid, WelcomeAnswerResult("Welcome", "welcome")), events("welcome.answer").single())
        assertEquals(listOf(welcomeCid, WelcomeAudioResult(base64("Welcome"), null), true), events("welcome.audio").single())
        // toolArgs arrives as a JSON string and is parsed into a map, with its 3 becoming 3L. The
        // score 0.75 becomes a Float, and absent optional fields are null.
        assertEquals(listOf("c", NLUToolSelectionResult("weather", mapOf("city" to "Paris", "days" to 3L), 12, "t-1")),
            events("nlu.tool_selection").single())
        assertEquals(listOf("c", NLUToolExecutionResult("weather", "sunny", mapOf("icon" to "sun"), 30)), events("nlu.tool_execution").single())
        assertEquals(listOf("c", NLUPostProcessResult("Sunny", "llm", null)), events("nlu.postprocess").single())
        assertEquals(listOf("c", NLURAGRetrievalResult(listOf(DocSource("d-1", "Paris", 0.75f, "weather")), 8)), events("nlu.rag_retrieval").single())
        assertEquals(listOf("c", NLUTraceResult(40, mapOf("model" to "m"), null)), events("nlu.trace").single())
        assertEquals(listOf(listOf(speaking)), events("event.user_speech_started"))
        assertEquals(listOf(listOf(speaking)), events("event.user_speech_stopped"))
        assertEquals(listOf(listOf(speaking, "vad")), events("event.stt_revocation"))
        // After these speech events the client has moved on from the cid they named.
        assertNotEquals(speaking, client.cid)
    }

    @Test
    fun disconnectClosesTheSessionWithoutReconnecting() {
        // A client disconnect ends in CLOSED with a 1000 close and no retry within a minute of
        // looper time, and the sid stays readable.
        val client = connected()
        val sid = client.sid
        client.disconnect()
        waitUntil("the server to see the close") { server.openSockets == 0 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))

        assertEquals(ConnectionState.CLOSED, client.connectionState)
        assertFalse(client.isConnected())
        assertEquals(listOf(listOf(1000, "client disconnect")), events("close"))
        assertNoEvent("reconnecting")
        assertEquals(1, server.requests.size)
        assertEquals(sid, client.sid)
    }
}
