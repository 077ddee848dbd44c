package com.torvanor.server

/**
 * Decides whether more data may be sent, based on acknowledged marks.
 *
 * Each mark records how many bytes had been queued when it was sent; its ack
 * tells how far delivery has progressed. Sending stays open while the
 * undelivered span is below max(floorBytes, peak recent delivery rate * targetNs),
 * or otherwise while both the last answer time and the age of the oldest
 * outstanding mark are below promptNs.
 */
class LagGate(
    /** Target time span used to scale the delivery rate into a byte window. */
    private val targetNs: Long,
    /** Floor only — the span really held is max of this and targetNs at the
     * peak delivery rate seen recently. */
    private val floorBytes: Long,
    /** Longest acceptable answer time and age of the oldest outstanding mark. */
    private val promptNs: Long = targetNs / 2,
) {
    private class Mark(
        val id: Long,
        val atNs: Long,
        val queuedBytes: Long,
    )

    private val pending = ArrayDeque<Mark>()
    private var deliveredBytes = -1L
    private var deliveredAtNs = 0L
    /**
     * Starts at MAX_VALUE so the prompt test fails until an answer is measured.
     */
    private var answerNs: Long = Long.MAX_VALUE
    private val rates = ArrayDeque<Pair<Long, Double>>()

    @Synchronized
    fun marked(
        id: Long,
        nowNs: Long,
        queuedBytes: Long,
    ) {
        pending.addLast(Mark(id, nowNs, queuedBytes))
        // Caps memory at 64 marks; the oldest is dropped, so its ack can no longer match.
        if (pending.size > 64) {
            pending.removeFirst()
        }
    }

    @Synchronized
    fun acked(
        id: Long,
        nowNs: Long,
    ) {
        // Acks are cumulative: marks up to id are dropped, but only an exact id match updates
        // delivery and answer time.
        while (pending.isNotEmpty() && pending.first().id <= id) {
            val mark = pending.removeFirst()
            if (mark.id == id) {
                if (deliveredBytes >= 0 && nowNs > deliveredAtNs) {
                    // Rate in bytes per nanosecond between two consecutive acked marks, e.g.
                    // 1,000,000 bytes over 10,000,000 ns gives 0.1.
                    rates.addLast(nowNs to (mark.queuedBytes - deliveredBytes).toDouble() / (nowNs - deliveredAtNs))
                }
                deliveredBytes = mark.queuedBytes
                deliveredAtNs = nowNs
                answerNs = nowNs - mark.atNs
            }
        }
        // Keep only the delivery rates from the last two seconds.
        while (rates.isNotEmpty() && nowNs - rates.first().first > 2_000_000_000L) {
            rates.removeFirst()
        }
    }

    @Synchronized
    fun open(
        nowNs: Long,
        queuedBytes: Long,
    ): Boolean {
        // Before the first ack nothing is known about delivery, so sending stays open.
        if (deliveredBytes < 0) {
            return true
        }
        val rate = rates.maxOfOrNull { it.second } ?: 0.0
        // With rate 0.1 and targetNs 50,000,000 the window is 5,000,000 bytes unless floorBytes is
        // larger.
        val budget = maxOf(floorBytes, (rate * targetNs).toLong())
        if (queuedBytes - deliveredBytes < budget) {
            return true
        }
        // Age of the oldest unacked mark; with none pending it counts as 0, so only answerNs can
        // close the gate.
        val outstanding = pending.firstOrNull()?.let { nowNs - it.atNs } ?: 0L
        return answerNs < promptNs && outstanding < promptNs
    }
}
