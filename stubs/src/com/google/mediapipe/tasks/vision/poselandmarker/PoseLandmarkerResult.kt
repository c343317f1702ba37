// Stand-in for MediaPipe, which no registry here serves: it detects no person in any frame.
package com.google.mediapipe.tasks.vision.poselandmarker

import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import java.util.Optional

/** One landmark list and one mask per detected person: always empty here. */
class PoseLandmarkerResult internal constructor(
    private val landmarks: List<List<NormalizedLandmark>>,
    private val segmentationMasks: Optional<List<MPImage>>,
) {
    fun landmarks(): List<List<NormalizedLandmark>> = landmarks

    fun segmentationMasks(): Optional<List<MPImage>> = segmentationMasks
}
