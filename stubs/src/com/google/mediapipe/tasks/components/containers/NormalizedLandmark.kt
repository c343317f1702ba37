// Stand-in for MediaPipe, which no registry here serves: it detects no person in any frame.
package com.google.mediapipe.tasks.components.containers

import java.util.Optional

/** A landmark in image-normalised coordinates; the stand-in never produces one. */
abstract class NormalizedLandmark {
    abstract fun x(): Float

    abstract fun y(): Float

    abstract fun visibility(): Optional<Float>
}
