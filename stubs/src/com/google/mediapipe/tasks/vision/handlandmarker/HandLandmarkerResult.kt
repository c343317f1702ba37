// Stand-in for MediaPipe, which no registry here serves: it detects no person in any frame.
package com.google.mediapipe.tasks.vision.handlandmarker

import com.google.mediapipe.tasks.components.containers.NormalizedLandmark

/** One landmark list per detected hand: always empty here. */
class HandLandmarkerResult internal constructor(private val landmarks: List<List<NormalizedLandmark>>) {
    fun landmarks(): List<List<NormalizedLandmark>> = landmarks
}
