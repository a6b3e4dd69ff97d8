/*
 * Checks that building a client fails with an IllegalArgumentException naming the field when
 * appId, appKey or host is blank or sn was never set. It also checks that a fully set builder
 * gives a client that starts disconnected and has no sid.
 */
package com.quasaro.dispatch

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BuilderTest {
    private fun full() = QuasaRoClient.Builder().appId("app").appKey("key").host("localhost").sn("sn-1")

    @Test
    fun blankRequiredFieldsAreRefusedAndAFullBuilderBuildsADisconnectedClient() {
        val cases = mapOf(
            "appId is required" to full().appId(" "),
            "appKey is required" to full().appKey(""),
            "host is required" to full().host(" "),
            "sn is required" to QuasaRoClient.Builder().appId("app").appKey("key").host("localhost")
        )
        for ((message, builder) in cases) {
            assertEquals(message, assertThrows(IllegalArgumentException::class.java) { builder.build() }.message)
        }
        val client = full().build()
        assertFalse(client.isConnected())
        assertEquals(ConnectionState.DISCONNECTED, client.connectionState)
        assertEquals(null, client.sid)
    }
}
