// Stand-in for the library com.shilapi.xcertplay, which no registry serves: one iAP2
// control-session message, as NowPlayingState and the start use it.
package com.shilapi.xcertplay.iap2.wire

/**
 * An iAP2 control-session message: start bytes 0x40 0x40, a u16 length of the whole message,
 * a u16 message id, then the parameter bytes [body].
 */
class Iap2Frame(val messageId: Int, val body: ByteArray = ByteArray(0)) {
    fun encode(): ByteArray {
        val size = HEADER + body.size
        require(size <= 0xFFFF) { "message too long: $size bytes" }
        return byteArrayOf(0x40, 0x40, (size shr 8).toByte(), size.toByte(), (messageId shr 8).toByte(), messageId.toByte()) + body
    }

    companion object {
        private const val HEADER = 6

        fun decode(bytes: ByteArray): Iap2Frame {
            require(bytes.size >= HEADER && bytes[0] == 0x40.toByte() && bytes[1] == 0x40.toByte()) { "not an iAP2 control message" }
            val size = u16(bytes, 2)
            require(size in HEADER..bytes.size) { "bad message length $size of ${bytes.size} bytes" }
            return Iap2Frame(u16(bytes, 4), bytes.copyOfRange(HEADER, size))
        }

        internal fun u16(bytes: ByteArray, at: Int) = (bytes[at].toInt() and 0xFF shl 8) or (bytes[at + 1].toInt() and 0xFF)
    }
}
