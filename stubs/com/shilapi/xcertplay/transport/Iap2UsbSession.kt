// Stand-in for the library com.shilapi.xcertplay, which no registry serves: the link that
// carries iAP2 messages to and from the phone, as UsbBridgePipe implements it.
package com.shilapi.xcertplay.transport

import java.io.Closeable

interface Iap2UsbSession : Closeable {
    fun write(data: ByteArray, timeoutMillis: Int)

    /** The next message, or null when none came within [timeoutMillis]. */
    fun read(timeoutMillis: Long): ByteArray?
}
