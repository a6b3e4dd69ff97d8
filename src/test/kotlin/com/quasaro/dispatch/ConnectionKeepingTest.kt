/*
 * Exercises how the client keeps, resumes and ends its connection against the test server:
 * explicit reconnect, resuming after a dropped socket, retry back-off, heartbeat, server idle
 * timeout, session errors, background state and debug logging. Each test gets a started server and
 * an event record from ClientTestBase. runScheduledTask waits until the client has posted its next
 * delayed task on the main looper, moves the fake clock exactly to that task and returns the
 * delay. That lets a test assert a back-off of, say, 1000 or 2000 ms, and long idleFor calls then
 * show that no further timer fires.
 */
package com.quasaro.dispatch

import android.os.Looper
import android.os.SystemClock
import java.time.Duration
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The client's timers run on the main looper, whose clock the tests advance instead of sleeping.
 */
@RunWith(RobolectricTestRunner::class)
class ConnectionKeepingTest : ClientTestBase() {
    private val looper get() = shadowOf(Looper.getMainLooper())

    private fun logs(): List<String> = ShadowLog.getLogsForTag("QuasaRoClient").map { it.msg }

    /** Waits for the client to schedule a task, advances the clock to it and returns the wait. */
    private fun runScheduledTask(): Long {
        // The delayed task may be posted from the socket's thread after this call starts, so this
        // polls until the next scheduled time lies ahead of the current uptime.
        waitUntil("a scheduled task") { looper.nextScheduledTaskTime.toMillis() > SystemClock.uptimeMillis() }
        val wait = looper.nextScheduledTaskTime.toMillis() - SystemClock.uptimeMillis()
        looper.idleFor(Duration.ofMillis(wait))
        return wait
    }

    @Test
    fun reconnectClosesTheOldSocketAndOpensANewSession() {
        val client = connected(builder().logLevel(LogLevel.DEBUG))
        val oldSid = client.sid
        val outcome = Outcome()
        client.reconnect(outcome)
        // The client waits 200 ms for its close to finish: let it finish, then advance the clock. A
        // previous test's client may log a close too, so the line is matched by its sid.
        waitUntil("the old socket to close") { logs().any { it.contains("服务端关闭(onClosed code=1000)") && it.contains("sid: $oldSid") } }
        // The reconnect waits exactly 200 ms of looper time before opening the new socket.
        assertEquals(200, runScheduledTask())
        waitUntil("the new session") { outcome.succeeded }

        assertTrue(client.isConnected())
        assertNotEquals(oldSid, client.sid)
        // There are two handshakes, and the second lacks reconnect=true, so an explicit reconnect
        // starts a fresh session instead of resuming the old sid.
        assertEquals(2, server.requests.size)
        assertFalse(server.requests[1].contains("reconnect=true"))
        // Only the old socket's close is reported, with the code and reason of a client-side
        // disconnect.
        assertEquals(listOf(listOf(1000, "client disconnect")), events("close"))
    }

    @Test
    fun aLateCloseOfTheOldSocketLeavesTheNewSessionUp() {
        val client = connected(builder().logLevel(LogLevel.DEBUG))
        val closeReply = CountDownLatch(1)
        // The server holds its reply to the client's close until this latch is counted down, so
        // the old socket finishes closing only after the new session is up.
        server.closeReplies = closeReply
        val outcome = Outcome()
        client.reconnect(outcome)
        assertEquals(200, runScheduledTask())
        waitUntil("the new session") { outcome.succeeded }
        closeReply.countDown()
        waitUntil("the old socket to close") { logs().any { it.startsWith("WebSocket closed: 1000") } }
        // A minute of looper time would fire any retry that the late close had scheduled, and none
        // may appear.
        looper.idleFor(Duration.ofMinutes(1))

        assertTrue(client.isConnected())
        assertEquals(listOf(listOf(1000, "client disconnect")), events("close"))
        assertNoEvent("reconnecting")
    }

    @Test
    fun aDroppedSocketIsResumedUnderItsSid() {
        val client = connected()
        val sid = client.sid
        server.dropConnection()

        // A dropped socket is retried after 1000 ms. Code 10010 is reported once, and the
        // reconnecting event names attempt 1 of the default maximum of 10.
        assertEquals(1000, runScheduledTask())
        waitUntil("the resumed session") { events("session.created").size == 2 }
        assertEquals(10010, events("error").single()[0])
        assertEquals(listOf(listOf(1, 10)), events("reconnecting"))
        // The retry resumes the same session by ending the query with reconnect=true and the old
        // sid, and a success resets the attempt count to 0.
        assertTrue(server.requests[1], server.requests[1].endsWith("&reconnect=true&sid=$sid"))
        assertEquals(sid, client.sid)
        assertTrue(client.isConnected())
        assertEquals(0, client.getConnectionInfo().reconnectAttempts)
    }

    @Test
    fun anAttemptClosedBeforeItsSessionIsFollowedByTheNext() {
        val client = connected()
        // The server closes the next session before creating it, so the first retry fails, the
        // wait doubles to 2000 ms, and the third handshake succeeds.
        server.sessionsToRefuse = 1
        server.dropConnection()

        assertEquals(1000, runScheduledTask())
        assertEquals(2000, runScheduledTask())
        waitUntil("the resumed session") { events("session.created").size == 2 }
        assertEquals(3, server.requests.size)
        assertTrue(client.isConnected())
    }

    @Test
    fun withNoServerAttemptsStopAtTheMaximumWithDoublingCappedWaits() {
        // Nothing listens on the port, so every attempt fails; there are at most 4 attempts, and
        // each wait is capped at 3000 ms.
        val client = client(builder("ws://127.0.0.1:${deadPort()}").maxReconnectAttempts(4).maxReconnectInterval(3000))
        val outcome = Outcome()
        client.connect(outcome)

        // Each failed attempt adds one error event to the one from the initial connect, so attempt
        // n is done once n + 1 error events exist.
        val waits = (1..4).map { attempt ->
            runScheduledTask().also { waitUntil("attempt $attempt to fail") { events("error").size == attempt + 1 } }
        }
        looper.idleFor(Duration.ofMinutes(5))
        assertEquals(10010, outcome.error!!.code)
        // The waits double from 1000 ms as 1000 and 2000, then 4000 and 8000 are capped to 3000.
        // After the fourth failure, five minutes pass with no fifth attempt, and connect's
        // callback ends with 10010.
        assertEquals(listOf(1000L, 2000L, 3000L, 3000L), waits)
        assertEquals((1..4).map { listOf(it, 4) }, events("reconnecting"))
        assertEquals(ConnectionState.DISCONNECTED, client.connectionState)
    }

    @Test
    fun heartbeatPingsEvery25sAndAMissingPongLeadsToErrorAndReconnect() {
        val client = connected()
        val sid = client.sid
        configure(client, SessionConfig(mode = "half_duplex"))
        // The first ping goes out at 25 s of looper time and is answered, and 10 s more passes
        // without an error.
        looper.idleFor(Duration.ofSeconds(25))
        waitUntil("pong") { events("pong").size == 1 }
        looper.idleFor(Duration.ofSeconds(10))
        assertNoEvent("error")

        server.answerPings = false
        // With pings unanswered, the second ping goes out at 50 s. Ten seconds later the missing
        // pong yields error 10011, a close, and a resume under the same sid after 1000 ms.
        looper.idleFor(Duration.ofSeconds(15))
        waitUntil("the second ping") { frames("ping").size == 2 }
        looper.idleFor(Duration.ofSeconds(10))
        waitUntil("the close") { events("close").isNotEmpty() }
        assertEquals(listOf(10011, "Pong timeout, connection lost"), events("error").single())
        assertEquals(1000, runScheduledTask())
        waitUntil("the resumed session") { events("session.created").size == 2 }
        assertTrue(server.requests[1].endsWith("&reconnect=true&sid=$sid"))
    }

    @Test
    fun theServersIdleTimeoutClosesTheSessionWithoutReconnecting() {
        // The server ends the session after 300 ms with no input. The client reports the
        // idle_timeout event and a 1000 close with reason "idle timeout", then ends CLOSED with no
        // retry and a single handshake.
        server.idleTimeoutMs = 300
        val client = connected()
        waitUntil("the server to close") { events("close").isNotEmpty() && server.openSockets == 0 }
        looper.idleFor(Duration.ofMinutes(1))

        assertEquals(listOf(IdleTimeoutEvent(client.sid, "no input for 300 ms")), events("event.idle_timeout").single())
        assertEquals(listOf(listOf(1000, "idle timeout")), events("close"))
        assertEquals(ConnectionState.CLOSED, client.connectionState)
        assertNoEvent("reconnecting")
        assertEquals(1, server.requests.size)
    }

    @Test
    fun aSessionErrorEndsTheSessionWithoutReconnecting() {
        val client = connected()
        server.send(mapOf("type" to "session.error", "error" to mapOf("code" to 500, "message" to "server fault")))
        waitUntil("the close") { events("close").isNotEmpty() }
        looper.idleFor(Duration.ofMinutes(1))

        // A session.error frame is passed on as a QuasaRoError. It leaves the client DISCONNECTED
        // rather than CLOSED, and no reconnect is attempted.
        assertEquals(listOf(QuasaRoError(code = 500, message = "server fault")), events("session.error").single())
        assertEquals(ConnectionState.DISCONNECTED, client.connectionState)
        assertNoEvent("reconnecting")
    }

    @Test
    fun backgroundStateIsKeptAndNamedInTheDisconnectLog() {
        val client = connected()
        client.onAppBackground()
        assertTrue(client.isAppInBackground)
        // The disconnect's log line is written while the background flag is still set, and going
        // to the foreground afterwards clears the flag even without a session.
        client.disconnect()
        client.onAppForeground()

        assertFalse(client.isAppInBackground)
        assertTrue(logs().any { it.contains("用户主动断开") && it.contains("App状态: 后台") })
    }

    @Test
    fun debugLevelLogsASummaryOfEachFrameSentAndReceived() {
        assertEquals("1.0.10", QuasaRoClient.getVersion())
        val quiet = connected()
        awaitCidEnd(quiet.sendText("quiet"))
        // At the default log level, none of the frame summaries, which start with an arrow, are
        // logged.
        assertTrue(logs().none { it.startsWith("→") || it.startsWith("←") })

        val client = connected(builder().logLevel(LogLevel.DEBUG))
        val cid = client.sendText("hi there")
        awaitCidEnd(cid)
        // The send summary gives the type, cid, quoted text items and end flag. The receive
        // summary gives the type, cid, quoted answer and last flag, here for the final word of the
        // answer.
        assertTrue(logs().contains("→ 发送: conversation.user.append cid=$cid items=[text=\"hi there\"] endFlag=true"))
        assertTrue(logs().contains("← 接收: nlu.answer cid=$cid answer=\"there\" last=true"))
    }
}
