// Stand-in for MediaPipe, which no registry here serves: it detects no person in any frame.
package com.google.mediapipe.tasks.vision.poselandmarker

import android.content.Context
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import java.util.Optional

class PoseLandmarker private constructor(private val masks: Boolean) : AutoCloseable {
    /** Finds no person in any frame; the mask list is present (and empty) only when asked for. */
    fun detectForVideo(image: MPImage, timestampMs: Long) = PoseLandmarkerResult(
        emptyList(),
        if (masks) Optional.of(emptyList()) else Optional.empty(),
    )

    override fun close() = Unit

    /** With no model to tune, only the mask setting changes what a result holds. */
    class PoseLandmarkerOptions private constructor(internal val masks: Boolean) {
        class Builder internal constructor() {
            private var masks = false

            fun setBaseOptions(options: BaseOptions) = this

            fun setRunningMode(mode: RunningMode) = this

            fun setOutputSegmentationMasks(output: Boolean) = apply { masks = output }

            fun build() = PoseLandmarkerOptions(masks)
        }

        companion object {
            @JvmStatic
            fun builder() = Builder()
        }
    }

    companion object {
        @JvmStatic
        fun createFromOptions(context: Context, options: PoseLandmarkerOptions) = PoseLandmarker(options.masks)
    }
}
