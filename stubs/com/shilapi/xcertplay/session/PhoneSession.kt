// Stand-in for the library com.shilapi.xcertplay's session with the phone, which runs over the
// network link the USB helper announces and carries the phone's screen, sound and input. No
// phone is here: the screen and sound come from the files in the folder named by the
// environment variable STANDIN_PHONE, and the input is logged as the phone received it.
package com.shilapi.xcertplay.session

import com.shilapi.xcertplay.transport.LockdownPairRecord
import java.io.Closeable
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyPairGenerator
import java.util.Base64
import java.util.UUID
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import kotlin.concurrent.thread
import org.slf4j.LoggerFactory

/** A session over [networkInterface]; with no [record] it pairs, and [pairRecord] is the new record. */
class PhoneSession(private val networkInterface: String, mac: String?, record: LockdownPairRecord?) : Closeable {
    private val log = LoggerFactory.getLogger("phone-session")
    val pairRecord: LockdownPairRecord = record ?: pair(mac)
    private val threads = mutableListOf<Thread>()
    @Volatile private var running = true
    @Volatile private var config: ByteArray? = null
    @Volatile private var lastKeyframe: ByteArray? = null
    private var onVideoConfig: (Int, ByteArray, Boolean) -> Unit = { _, _, _ -> }
    private var onVideo: (Int, ByteArray, Boolean) -> Unit = { _, _, _ -> }

    init {
        log.info("session on {}: {} host id {}", networkInterface, if (record == null) "paired, new" else "pair record loaded,", pairRecord.hostId)
    }

    /** Streams screen.h264 at [fps] and audio.wav in 20 ms chunks, over and over; a missing file streams nothing. */
    fun start(
        fps: Int,
        videoConfig: (Int, ByteArray, Boolean) -> Unit,
        video: (Int, ByteArray, Boolean) -> Unit,
        audioFormat: (Int, AudioFormat) -> Unit,
        audio: (Int, ByteArray) -> Unit,
    ) {
        onVideoConfig = videoConfig
        onVideo = video
        val folder = System.getenv("STANDIN_PHONE")?.let { Path.of(it) } ?: return
        stream("phone-screen", folder.resolve("screen.h264")) { screen(it, fps) }
        stream("phone-audio", folder.resolve("audio.wav")) { sound(it, audioFormat, audio) }
    }

    fun requestKeyframe(type: Int) {
        if (!running) return
        config?.let { onVideoConfig(type, it, false) }
        lastKeyframe?.let { onVideo(type, it, true) }
    }

    fun touch(id: Int, x: Double, y: Double, down: Boolean) =
        log.info("phone received touch id={} x={} y={} down={}", id, x, y, down)

    fun knob(select: Boolean, home: Boolean, back: Boolean, x: Int, y: Int, wheel: Int) =
        log.info("phone received knob select={} home={} back={} x={} y={} wheel={}", select, home, back, x, y, wheel)

    fun microphone(second: Boolean, pcm: ByteArray) =
        log.info("phone received microphone {} bytes (tag {})", pcm.size, if (second) 17 else 16)

    override fun close() {
        running = false
        threads.forEach(Thread::interrupt)
        log.info("session on {} closed", networkInterface)
    }

    private fun stream(name: String, file: Path, body: (Path) -> Unit) {
        if (!Files.isRegularFile(file)) return
        threads += thread(name = name, isDaemon = true) {
            runCatching { body(file) }.onFailure { if (running) log.warn("{} ended: {}", name, it.toString()) }
        }
    }

    /** H.264 Annex-B split at start codes: SPS and PPS make the config, IDR slices are keyframes. */
    private fun screen(file: Path, fps: Int) {
        val units = nalUnits(Files.readAllBytes(file))
        val slices = units.filter { kind(it) == IDR || kind(it) == SLICE }
        config = units.filter { kind(it) == SPS || kind(it) == PPS }.fold(ByteArray(0)) { all, unit -> all + unit }
        onVideoConfig(SCREEN, config!!, false)
        while (running && slices.isNotEmpty()) {
            for (slice in slices) {
                val keyframe = kind(slice) == IDR
                if (keyframe) lastKeyframe = slice
                onVideo(SCREEN, slice, keyframe)
                Thread.sleep(1000L / fps)
            }
        }
    }

    private fun sound(file: Path, audioFormat: (Int, AudioFormat) -> Unit, audio: (Int, ByteArray) -> Unit) {
        val input = AudioSystem.getAudioInputStream(file.toFile())
        val pcm = input.use { it.readAllBytes() }
        val chunk = (input.format.frameRate / 50).toInt() * input.format.frameSize
        audioFormat(MEDIA, input.format)
        while (running && chunk > 0 && pcm.isNotEmpty()) {
            for (at in pcm.indices step chunk) {
                audio(MEDIA, pcm.copyOfRange(at, minOf(pcm.size, at + chunk)))
                Thread.sleep(20)
            }
        }
    }

    private fun pair(mac: String?): LockdownPairRecord {
        val generator = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }
        val (device, host, root) = List(3) { generator.generateKeyPair() }
        fun pem(label: String, der: ByteArray) =
            "-----BEGIN $label-----\n${Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(der)}\n-----END $label-----\n".toByteArray()
        return LockdownPairRecord(
            UUID.randomUUID().toString().uppercase(), UUID.randomUUID().toString().uppercase(), mac.orEmpty(),
            pem("PUBLIC KEY", device.public.encoded), pem("PUBLIC KEY", device.public.encoded),
            pem("PRIVATE KEY", host.private.encoded), pem("PUBLIC KEY", host.public.encoded),
            pem("PRIVATE KEY", root.private.encoded), pem("PUBLIC KEY", root.public.encoded),
        )
    }

    private companion object {
        const val SCREEN = 0
        const val MEDIA = 0
        const val SLICE = 1
        const val IDR = 5
        const val SPS = 7
        const val PPS = 8
        val START_CODE = byteArrayOf(0, 0, 0, 1)

        fun kind(unit: ByteArray) = unit[START_CODE.size].toInt() and 0x1F

        /** Each NAL unit with a 4-byte start code in front, the zeros before the next start code dropped. */
        fun nalUnits(stream: ByteArray): List<ByteArray> {
            val starts = (0 until stream.size - 2).filter { stream[it] == ZERO && stream[it + 1] == ZERO && stream[it + 2] == ONE }.map { it + 3 }
            return starts.mapIndexedNotNull { i, start ->
                var end = starts.getOrElse(i + 1) { stream.size + 3 } - 3
                while (end > start && stream[end - 1] == ZERO) end--
                if (end > start) START_CODE + stream.copyOfRange(start, end) else null
            }
        }

        const val ZERO: Byte = 0
        const val ONE: Byte = 1
    }
}
