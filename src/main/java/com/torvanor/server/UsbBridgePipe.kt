/*
 * Launches a python3 child process and exposes it as an Iap2UsbSession. In init, two daemon
 * threads start. One splits stderr lines into state callbacks, a one-slot NCM queue and log
 * output. The other reads length-prefixed frames from stdout into a bounded queue that read polls.
 * The shared ended flag is set when the reader stops or close runs; after that, write always
 * throws EOFException and an empty read does too. ncmInterfaceNumber and ncmMac only change when
 * awaitNcm takes an announcement.
 */
package com.torvanor.server

import com.shilapi.xcertplay.transport.Iap2UsbSession
import org.slf4j.LoggerFactory
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.nio.file.Path
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Talks to the Python USB helper running as a child process: iAP2 frames travel
 * length-prefixed over stdin/stdout, while state changes ("usb ...") and NCM
 * announcements ("ncm ...") arrive as lines on stderr.
 */
class UsbBridgePipe private constructor(
    private val process: Process,
    private val onState: (String) -> Unit,
) : Iap2UsbSession {
    private val log = LoggerFactory.getLogger("usb-bridge")
    private val output = DataOutputStream(process.outputStream.buffered())
    private val input = DataInputStream(process.inputStream.buffered())
    /**
     * Holds up to 256 frames; once full, put blocks the reader thread until read takes one.
     */
    private val received = ArrayBlockingQueue<ByteArray>(256)
    /**
     * Capacity one, so offer drops any later announcement while an earlier one is still waiting
     * for awaitNcm.
     */
    private val ncm = ArrayBlockingQueue<Triple<String, Int, String?>>(1)

    /**
     * Written by the reader thread and close, and read from write and read on other threads.
     */
    @Volatile
    private var ended = false

    var ncmInterfaceNumber: Int = 0
        private set
    var ncmMac: String? = null
        private set

    init {
        Thread({
            process.errorStream.bufferedReader().forEachLine { line ->
                when {
                    line.startsWith("usb ") -> {
                        log.info(line)
                        // A throwing callback is swallowed so this thread keeps draining stderr.
                        runCatching { onState(line.removePrefix("usb ").trim()) }
                    }
                    line.startsWith("ncm ") -> {
                        val parts = line.split(" ")
                        // For "ncm eth1 3 aa:bb" this gives (eth1, 3, aa:bb); a missing or
                        // non-numeric number becomes 0 and a missing MAC becomes null.
                        ncm.offer(Triple(parts[1], parts.getOrNull(2)?.toIntOrNull() ?: 0, parts.getOrNull(3)))
                    }
                    else -> log.info(line)
                }
            }
        }, "usb-bridge-stderr").apply { isDaemon = true; start() }

        Thread({
            try {
                while (true) {
                    // Each frame is a 4-byte big-endian length followed by that many bytes; end of
                    // stream or any error stops the loop.
                    val length = input.readInt()
                    val frame = ByteArray(length)
                    input.readFully(frame)
                    received.put(frame)
                }
            } catch (_: Exception) {
            } finally {
                ended = true
            }
        }, "usb-bridge-reader").apply { isDaemon = true; start() }
    }

    fun awaitNcm(timeoutMillis: Long): String? {
        // Long.MAX_VALUE means wait forever and avoids overflow from adding it to the current
        // time.
        val deadline = if (timeoutMillis == Long.MAX_VALUE) Long.MAX_VALUE
        else System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < deadline) {
            // Waiting in 500 ms steps lets the loop notice a dead process between polls.
            ncm.poll(500, TimeUnit.MILLISECONDS)?.let { (iface, number, mac) ->
                ncmInterfaceNumber = number
                ncmMac = mac?.uppercase()
                return iface
            }
            if (!process.isAlive) return null
        }
        return null
    }

    /**
     * Synchronized so the length and bytes of concurrent frames are not interleaved on stdin.
     */
    @Synchronized
    override fun write(data: ByteArray, timeoutMillis: Int) {
        if (ended || !process.isAlive) throw EOFException("USB helper exited")
        output.writeInt(data.size)
        output.write(data)
        output.flush()
    }

    override fun read(timeoutMillis: Long): ByteArray? {
        val frame = received.poll(timeoutMillis, TimeUnit.MILLISECONDS)
        // A plain timeout returns null; null after the reader has stopped means no more frames can
        // arrive.
        if (frame == null && ended) throw EOFException("USB helper exited")
        return frame
    }

    fun onExit(action: () -> Unit) {
        // Exceptions thrown by action are dropped.
        process.onExit().thenRun { runCatching(action) }
    }

    override fun close() {
        ended = true
        process.destroy()
        // Asks the process to stop, then kills it forcibly if it is still running after 2 seconds.
        if (!process.waitFor(2, TimeUnit.SECONDS)) process.destroyForcibly()
    }

    companion object {
        fun start(helper: Path, onState: (String) -> Unit = {}): UsbBridgePipe {
            val process = ProcessBuilder("python3", helper.toString()).start()
            return UsbBridgePipe(process, onState)
        }
    }
}
