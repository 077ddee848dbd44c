// Stand-in for the library com.shilapi.xcertplay, which no registry serves: reads the
// parameters of an iAP2 message, with the members NowPlayingState calls.
package com.shilapi.xcertplay.iap2.body

import com.shilapi.xcertplay.iap2.wire.Iap2Frame

/**
 * A parameter list: each parameter is a u16 length (counting its own 4-byte header), a u16 id,
 * then its data. Integers are big-endian and unsigned; strings are UTF-8 with a trailing NUL;
 * a group's data is itself a parameter list. Every getter answers null where the id is absent.
 */
class Iap2BodyReader private constructor(private val parameters: Map<Int, ByteArray>) {
    fun optionalGroup(id: Int): Iap2BodyReader? = parameters[id]?.let(::parse)
    fun optionalU8(id: Int): Int? = unsigned(id, 1)?.toInt()
    fun optionalU16(id: Int): Int? = unsigned(id, 2)?.toInt()
    fun optionalU32(id: Int): Long? = unsigned(id, 4)
    fun optionalU64(id: Int): Long? = unsigned(id, 8)
    fun optionalString(id: Int): String? = parameters[id]?.let { String(it, Charsets.UTF_8).removeSuffix("\u0000") }

    private fun unsigned(id: Int, width: Int): Long? = parameters[id]?.let { data ->
        require(data.size == width) { "parameter $id has ${data.size} bytes, not $width" }
        data.fold(0L) { value, b -> (value shl 8) or (b.toLong() and 0xFF) }
    }

    companion object {
        fun of(frame: Iap2Frame): Iap2BodyReader = parse(frame.body)

        private fun parse(bytes: ByteArray): Iap2BodyReader {
            val parameters = HashMap<Int, ByteArray>()
            var at = 0
            while (at < bytes.size) {
                require(at + 4 <= bytes.size) { "truncated parameter header at $at" }
                val length = Iap2Frame.u16(bytes, at)
                require(length >= 4 && at + length <= bytes.size) { "bad parameter length $length at $at" }
                parameters[Iap2Frame.u16(bytes, at + 2)] = bytes.copyOfRange(at + 4, at + length)
                at += length
            }
            return Iap2BodyReader(parameters)
        }
    }
}
