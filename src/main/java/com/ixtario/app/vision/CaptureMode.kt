package com.ixtario.app.vision

import java.util.concurrent.atomic.AtomicReference

/**
 * Holds the current live/preview mode; each switch bumps the generation so
 * stale stamps can be recognised.
 */
internal class CaptureMode {
    private val current = AtomicReference(CaptureModeStamp(0, live = false))

    fun snapshot(): CaptureModeStamp = current.get()

    fun setLive(live: Boolean) {
        // Setting the current mode keeps the same stamp, so existing stamps stay current; only a
        // real switch increments generation.
        current.updateAndGet { stamp ->
            if (stamp.live == live) stamp else CaptureModeStamp(stamp.generation + 1, live)
        }
    }

    /**
     * Equality compares generation and live together.
     */
    fun isCurrent(stamp: CaptureModeStamp): Boolean = current.get() == stamp
}
