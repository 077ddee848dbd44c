package com.torvanor.server

import java.nio.ByteBuffer
import javax.sound.sampled.AudioFormat

/**
 * Binary frames sent to viewers. Byte 0 is the frame kind, byte 1 the stream type, then the
 * fields big-endian, then the codec bytes:
 *  - 1 video config: u16 width, u16 height, u8 hevc (0/1), codec config
 *  - 2 video: u8 keyframe (0/1), the encoded frame
 *  - 3 audio config: u32 sample rate, u8 channels, u8 bits per sample, u8 big-endian (0/1)
 *  - 4 audio: PCM samples
 * Frames from viewers use their own tags (16 and 17, microphone audio).
 */
internal object Wire {
    /**
     * 5 is the u16 width, the u16 height and the u8 hevc flag. Width and height keep only their
     * low 16 bits.
     */
    fun videoConfig(type: Int, config: ByteArray, width: Int, height: Int, hevc: Boolean): ByteArray =
        frame(1, type, 5 + config.size).putShort(width.toShort()).putShort(height.toShort())
            .put(flag(hevc)).put(config).array()

    fun video(type: Int, data: ByteArray, keyframe: Boolean): ByteArray =
        frame(2, type, 1 + data.size).put(flag(keyframe)).put(data).array()

    fun audioConfig(type: Int, format: AudioFormat): ByteArray =
        frame(3, type, 7).putInt(format.sampleRate.toInt()).put(format.channels.toByte())
            .put(format.sampleSizeInBits.toByte()).put(flag(format.isBigEndian)).array()

    fun audio(type: Int, pcm: ByteArray): ByteArray = frame(4, type, pcm.size).put(pcm).array()

    private fun flag(on: Boolean): Byte = if (on) 1 else 0

    /**
     * ByteBuffer writes big-endian by default. Example: video(3, 10 bytes, keyframe) is 13 bytes:
     * 2, 3, 1, then the data.
     */
    private fun frame(kind: Int, type: Int, size: Int): ByteBuffer =
        ByteBuffer.allocate(2 + size).put(kind.toByte()).put(type.toByte())
}
