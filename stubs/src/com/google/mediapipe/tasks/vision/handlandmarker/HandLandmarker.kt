// Stand-in for MediaPipe, which no registry here serves: it detects no person in any frame.
package com.google.mediapipe.tasks.vision.handlandmarker

import android.content.Context
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode

class HandLandmarker private constructor() : AutoCloseable {
    /** Finds no hand in any frame. */
    fun detectForVideo(image: MPImage, timestampMs: Long) = HandLandmarkerResult(emptyList())

    override fun close() = Unit

    /** With no model to tune, the settings change nothing. */
    class HandLandmarkerOptions private constructor() {
        class Builder internal constructor() {
            fun setBaseOptions(options: BaseOptions) = this

            fun setRunningMode(mode: RunningMode) = this

            fun setNumHands(count: Int) = this

            fun setMinHandDetectionConfidence(confidence: Float) = this

            fun setMinHandPresenceConfidence(confidence: Float) = this

            fun setMinTrackingConfidence(confidence: Float) = this

            fun build() = HandLandmarkerOptions()
        }

        companion object {
            @JvmStatic
            fun builder() = Builder()
        }
    }

    companion object {
        @JvmStatic
        fun createFromOptions(context: Context, options: HandLandmarkerOptions) = HandLandmarker()
    }
}
