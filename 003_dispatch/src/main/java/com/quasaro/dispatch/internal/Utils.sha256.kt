package com.quasaro.dispatch.internal

private object HexByteFormatter : (Byte) -> CharSequence {
    /**
     * Masking drops sign extension: byte -1 becomes 255, giving "ff", not "ffffffff".
     */
    override fun invoke(b: Byte): CharSequence = "%02x".format(b.toInt() and 0xFF)
}
