// Stand-in for MediaPipe, which no registry here serves: it detects no person in any frame.
package com.google.mediapipe.framework.image

/** An image handed to a landmarker; the stand-in keeps only its size. */
class MPImage internal constructor(val width: Int, val height: Int) : AutoCloseable {
    override fun close() = Unit
}
