// Stand-in for MediaPipe, which no registry here serves: it detects no person in any frame.
package com.google.mediapipe.tasks.core

/** Model files are not shipped and the stand-in loads none, so no option changes anything. */
class BaseOptions private constructor() {
    class Builder internal constructor() {
        fun setModelAssetPath(path: String) = this

        fun setDelegate(delegate: Delegate) = this

        fun build() = BaseOptions()
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
