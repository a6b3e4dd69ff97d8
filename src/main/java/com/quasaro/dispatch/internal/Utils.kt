package com.quasaro.dispatch.internal

import android.util.Base64
import java.security.MessageDigest
import java.util.UUID

private object HexByteFormatter : (Byte) -> CharSequence {
    /**
     * Masking drops sign extension: byte -1 becomes 255, giving "ff", not "ffffffff".
     */
    override fun invoke(b: Byte): CharSequence = "%02x".format(b.toInt() and 0xFF)
}

/**
 * Signing, conversation ids and Base64 for the client.
 */
internal object Utils {
    /**
     * Returns the checksum, the lowercase hex SHA-256 of appKey followed by curtime, and curtime,
     * the Unix time in seconds.
     */
    fun generateChecksum(appKey: String): Pair<String, Long> {
        val curtime = System.currentTimeMillis() / 1000
        val digest = MessageDigest.getInstance("SHA-256").digest("$appKey$curtime".toByteArray())
        return digest.joinToString("", transform = HexByteFormatter) to curtime
    }

    /**
     * A new conversation id for appId on every call.
     */
    fun buildCid(appId: String): String = "$appId-${UUID.randomUUID().toString().replace("-", "")}"

    fun encodeBase64(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)
}
