package com.ixtario.app.ui

import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ixtario.app.vision.CaptureFrame
import com.ixtario.app.vision.PoseCapture
import com.ixtario.app.vision.PosePoint
import java.time.Duration
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.tan
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowSystemClock

/**
 * The app's own camera capture with the camera left out (the camera gives no frames here): start()
 * only keeps the frame callback the screen handed poseCaptureFactory, so a test of the app as
 * MainActivity composes it feeds made-up landmarks through it.
 */
@Implements(PoseCapture::class)
class ShadowPoseCapture {
    @RealObject
    private lateinit var capture: PoseCapture

    @Suppress("UNCHECKED_CAST")
    @Implementation
    fun start() {
        onFrame = PoseCapture::class.java.getDeclaredField("onFrame").run { isAccessible = true; get(capture) } as (CaptureFrame) -> Unit
    }

    companion object {
        var onFrame: ((CaptureFrame) -> Unit)? = null
    }
}

/** Hands [points] to a capture's frame callback with the elapsed-time clock moved 100 ms. */
internal fun ((CaptureFrame) -> Unit).feed(points: List<PosePoint>) {
    ShadowSystemClock.advanceBy(Duration.ofMillis(100))
    invoke(CaptureFrame(480, 640, null, points, null, points))
}

/**
 * 33 MediaPipe-style landmarks of a person facing the camera. Each thigh turns about its knee by
 * [bend] degrees, so the hip-knee-ankle angle is about 180 - bend. [kneeGap] is the horizontal
 * distance between the knees; the ankles stay 0.10 apart.
 */
internal fun squat(bend: Double, kneeGap: Float = 0.10f): List<PosePoint> {
    val points = MutableList(33) { PosePoint(0.5f, 0.15f, 0.9f) }
    points[11] = PosePoint(0.42f, 0.30f, 0.9f); points[12] = PosePoint(0.58f, 0.30f, 0.9f)
    points[13] = PosePoint(0.40f, 0.42f, 0.9f); points[14] = PosePoint(0.60f, 0.42f, 0.9f)
    points[15] = PosePoint(0.40f, 0.52f, 0.9f); points[16] = PosePoint(0.60f, 0.52f, 0.9f)
    val radians = bend * PI / 180
    for (side in 0..1) {
        val kneeX = 0.5f + (side * 2 - 1) * kneeGap / 2
        points[23 + side] = PosePoint(kneeX + (0.2 * sin(radians)).toFloat(), 0.7f - (0.2 * cos(radians)).toFloat(), 0.9f)
        points[25 + side] = PosePoint(kneeX, 0.7f, 0.9f)
        points[27 + side] = PosePoint(0.45f + side * 0.10f, 0.9f, 0.9f)
    }
    return points
}

/** Shoulders and hips of a seated person whose trunk leans [lean] degrees toward +x. */
internal fun trunk(lean: Double): List<PosePoint> {
    val points = MutableList(33) { PosePoint(0.5f, 0.2f, 0.9f) }
    val dx = (0.3 * tan(lean * PI / 180)).toFloat()
    points[11] = PosePoint(0.42f + dx, 0.3f, 0.9f); points[12] = PosePoint(0.58f + dx, 0.3f, 0.9f)
    points[23] = PosePoint(0.44f, 0.6f, 0.9f); points[24] = PosePoint(0.56f, 0.6f, 0.9f)
    return points
}

/**
 * A steady balance recording: two trackable frames enable the start; the 3 s countdown and the
 * 30 s recording run on the test clock, in step with the frames.
 */
internal fun ComposeContentTestRule.recordBalance(feed: (List<PosePoint>) -> Unit) {
    repeat(2) { feed(trunk(0.0)) }
    onNodeWithText("开始评估").performClick()
    mainClock.autoAdvance = false
    for (t in 0..33_500L step 100) {
        feed(trunk(0.5 * sin(2 * PI * t / 3_000)))
        mainClock.advanceTimeBy(100, ignoreFrameDuration = true)
    }
    mainClock.autoAdvance = true
}
