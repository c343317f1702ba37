// Stand-in for MediaPipe, which no registry here serves: it detects no person in any frame.
package com.google.mediapipe.tasks.vision.core

enum class RunningMode { VIDEO }
