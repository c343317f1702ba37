// Stand-in for MediaPipe, which no registry here serves: it detects no person in any frame.
package com.google.mediapipe.framework.image

import java.nio.ByteBuffer

object ByteBufferExtractor {
    /**
     * The stand-in only makes images from bitmaps, which, as in MediaPipe, hold no buffer to
     * extract.
     */
    @JvmStatic
    fun extract(image: MPImage): ByteBuffer =
        throw IllegalArgumentException("Extracting ByteBuffer from an MPImage created by objects other than ByteBuffer is not supported")
}
