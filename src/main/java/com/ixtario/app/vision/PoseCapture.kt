/*
 * Runs camera frames through MediaPipe pose or hand landmark detection and delivers the results on
 * the main thread. CameraX produces RGBA frames on a single-thread executor, and analyze turns
 * each one upright (mirrored for the front camera) and runs the detector in VIDEO mode. For pose,
 * it also smooths the landmarks and renders a silhouette mask, then packs everything into a
 * CaptureFrame posted through the main-thread handler. The pending flag allows only one posted
 * frame at a time, and closed stops both delivery and error callbacks. setHandTracking must be
 * called before start has built the analysis use case, and close releases the detectors on the
 * same executor that uses them.
 */
package com.ixtario.app.vision

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.util.Size
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.ixtario.app.ui.ExerciseCapture
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.framework.image.ByteBufferExtractor
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.Delegate
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.handlandmarker.HandLandmarker
import com.google.mediapipe.tasks.vision.poselandmarker.PoseLandmarker
import java.nio.ByteOrder
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs

class PoseCapture(
    private val context: Context,
    private val owner: LifecycleOwner,
    private val onFrame: (CaptureFrame) -> Unit,
    private val onError: (CaptureError) -> Unit
) : ExerciseCapture {
    /**
     * The single worker thread runs every analyze call and the final detector cleanup, so
     * detectors, timestamp and the renderers are only touched from it.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val handler = Handler(Looper.getMainLooper())
    private val closed = AtomicBoolean(false)
    /**
     * True while a frame is queued on the main thread; new frames are dropped rather than queued
     * behind it.
     */
    private val pending = AtomicBoolean(false)
    private val mode = CaptureMode()
    private val maskRenderer = SilhouetteMask()
    private val landmarkStabilizer = LandmarkStabilizer()
    private var detector: PoseLandmarker? = null
    private var handDetector: HandLandmarker? = null
    private var handTracking = false
    /**
     * Last timestamp handed to a detector; it only grows.
     */
    private var timestamp = 0L
    /**
     * Set by the first processing exception; every later frame is then discarded with no recovery.
     */
    private var failed = false
    private var provider: ProcessCameraProvider? = null
    private var analysis: ImageAnalysis? = null
    /**
     * Rotation of the previous frame, used to spot orientation changes; null before the first
     * frame.
     */
    private var previousRotation: Int? = null
    private val displayManager =
        context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
    private var displayListenerRegistered = false
    private val displayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) = Unit
        override fun onDisplayRemoved(displayId: Int) = Unit
        // Keeps the analysis target rotation in step with the owning activity's display; it does
        // nothing if the owner is not an Activity.
        override fun onDisplayChanged(displayId: Int) {
            val display = (owner as? Activity)?.window?.decorView?.display ?: return
            if (!closed.get() && display.displayId == displayId) {
                analysis?.targetRotation = display.rotation
            }
        }
    }

    override fun setLiveRequested(live: Boolean) {
        mode.setLive(live)
    }

    override fun setHandTracking(enabled: Boolean) {
        // analysis is assigned in start's provider callback, so after that this throws
        // IllegalStateException instead of switching detectors mid-stream.
        check(analysis == null) { "Select hand tracking before capture starts" }
        handTracking = enabled
    }

    override fun start() {
        displayManager.registerDisplayListener(displayListener, handler)
        displayListenerRegistered = true
        val providerFuture = ProcessCameraProvider.getInstance(context)
        // The listener runs on the main executor once the provider is ready, and it may arrive
        // after close, hence the closed check.
        providerFuture.addListener({
            try {
                if (closed.get()) return@addListener
                val cameraProvider = providerFuture.get()
                provider = cameraProvider
                // The front camera is preferred, with the back camera as a fallback.
                val selector = when {
                    cameraProvider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA) ->
                        CameraSelector.DEFAULT_FRONT_CAMERA
                    cameraProvider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA) ->
                        CameraSelector.DEFAULT_BACK_CAMERA
                    else -> {
                        postError(CaptureError.NO_CAMERA)
                        return@addListener
                    }
                }
                // KEEP_ONLY_LATEST drops stale frames while analyze is busy, and RGBA output lets
                // toBitmap produce a bitmap without any conversion here.
                val analyzer = ImageAnalysis.Builder()
                    .setTargetResolution(Size(640, 480))
                    .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                analysis = analyzer
                (owner as? Activity)?.window?.decorView?.display?.let { display ->
                    analyzer.targetRotation = display.rotation
                }
                // Only front-camera frames are mirrored, so the output reads like a mirror.
                val mirror = selector == CameraSelector.DEFAULT_FRONT_CAMERA
                analyzer.setAnalyzer(executor) { frame ->
                    analyze(frame, mirror)
                }
                cameraProvider.bindToLifecycle(owner, selector, analyzer)
            } catch (throwable: Exception) {
                Log.e(TAG, "Camera setup failed: ${throwable.javaClass.simpleName}")
                postError(CaptureError.UNAVAILABLE)
            }
        }, ContextCompat.getMainExecutor(context))
    }

    private fun analyze(image: ImageProxy, mirror: Boolean) {
        // Skip frames while a previous one is still waiting for the main thread.
        if (closed.get() || failed || pending.get()) {
            image.close()
            return
        }
        val snapshot = mode.snapshot()
        var preview: Bitmap? = null
        var oriented: Bitmap? = null
        var published = false
        try {
            val rotation = image.imageInfo.rotationDegrees
            // Smoothed landmarks and mask history from the old orientation would not line up with
            // rotated frames, so both are reset.
            if (previousRotation != null && previousRotation != rotation) {
                maskRenderer.reset()
                landmarkStabilizer.reset()
            }
            previousRotation = rotation
            // The ImageProxy is closed as soon as it is converted, so CameraX can deliver the next
            // frame even if the conversion throws.
            val source = try {
                image.toBitmap()
            } finally {
                image.close()
            }
            // The frame is rotated upright first and then flipped horizontally, so the mirror acts
            // on the upright image.
            val matrix = Matrix().apply {
                postRotate(rotation.toFloat())
                if (mirror) postScale(-1f, 1f)
            }
            val upright = Bitmap.createBitmap(
                source,
                0,
                0,
                source.width,
                source.height,
                matrix,
                false
            )
            oriented = upright
            // createBitmap can return the source itself when nothing changes, and recycling it
            // then would destroy the upright frame.
            if (upright !== source) {
                source.recycle()
            }
            val width = upright.width
            val height = upright.height
            if (handTracking) {
                var handLandmarker = handDetector
                // The hand model is created lazily on the worker thread for the first
                // hand-tracking frame and reused after that.
                if (handLandmarker == null) {
                    handLandmarker = HandLandmarker.createFromOptions(
                        context,
                        HandLandmarker.HandLandmarkerOptions.builder()
                            .setBaseOptions(
                                BaseOptions.builder()
                                    .setModelAssetPath("hand_landmarker.task")
                                    .setDelegate(Delegate.CPU)
                                    .build()
                            )
                            .setRunningMode(RunningMode.VIDEO)
                            .setNumHands(2)
                            .setMinHandDetectionConfidence(0.7f)
                            .setMinHandPresenceConfidence(0.7f)
                            .setMinTrackingConfidence(0.7f)
                            .build()
                    )
                    handDetector = handLandmarker
                }
                // VIDEO mode needs strictly increasing timestamps. With previous 1000 and uptime
                // still 1000, this gives 1001.
                timestamp = maxOf(timestamp + 1, SystemClock.uptimeMillis())
                val input = BitmapImageBuilder(upright).build()
                val hands = try {
                    // Hand landmarks have no visibility value, so each point gets 1f. Hand frames
                    // carry no mask and no pose points.
                    handLandmarker.detectForVideo(input, timestamp).landmarks().map { hand ->
                        hand.map { point -> PosePoint(point.x(), point.y(), 1f) }
                    }
                } finally {
                    input.close()
                }
                // A preview is only requested when live was asked for and the mode has not changed
                // since the snapshot.
                val live = snapshot.live && mode.isCurrent(snapshot)
                preview = livePreviewCopy(upright, live)
                val ready = CaptureFrame(
                    width,
                    height,
                    null,
                    emptyList(),
                    preview,
                    emptyList(),
                    hands
                )
                // If a frame is already pending, this one is dropped, and its preview is recycled
                // in finally because published stays false.
                if (pending.compareAndSet(false, true)) {
                    published = handler.post {
                        pending.set(false)
                        // The mode may have changed or the capture closed while the post was
                        // queued, so the check is repeated on the main thread.
                        if (!closed.get() && mode.isCurrent(snapshot)) {
                            onFrame(ready)
                        } else {
                            disposeUnused(ready)
                        }
                    }
                    // post returns false when the main looper is quitting, so the frame is freed
                    // here instead.
                    if (!published) {
                        pending.set(false)
                        disposeUnused(ready)
                    }
                }
                return
            }
            val detector = this.detector ?: createDetector().also { this.detector = it }
            timestamp = maxOf(timestamp + 1, SystemClock.uptimeMillis())
            val input = BitmapImageBuilder(upright).build()
            val result = try {
                detector.detectForVideo(input, timestamp).also {
                    val live = snapshot.live && mode.isCurrent(snapshot)
                    preview = livePreviewCopy(upright, live)
                }
            } finally {
                input.close()
            }
            // Only the first detected pose is used. Points without a visibility value count as
            // fully visible.
            val points = result.landmarks().firstOrNull()?.map { point ->
                PosePoint(point.x(), point.y(), point.visibility().orElse(1f))
            } ?: emptyList()
            val stable = landmarkStabilizer.update(points, timestamp)
            val masks = result.segmentationMasks().orElse(emptyList())
            val mask = try {
                val first = masks.firstOrNull()
                if (first != null) {
                    // A mask is only used if it has the frame's aspect ratio within 0.005 and a
                    // pixel count within the renderer's limit. For a 480x640 frame (0.75), a
                    // 480x640 mask passes and a 640x480 mask (about 1.333) is rejected.
                    val pixelCount = first.width.toLong() * first.height.toLong()
                    val maskAspect = first.width.toDouble() / first.height.toDouble()
                    val frameAspect = width.toDouble() / height.toDouble()
                    val valid = first.width > 0 && first.height > 0 &&
                        abs(maskAspect - frameAspect) < 0.005 &&
                        pixelCount in 1..SilhouetteMask.MAX_PIXELS
                    if (valid) {
                        val values = ByteBufferExtractor.extract(first)
                            .order(ByteOrder.nativeOrder())
                            .asFloatBuffer()
                        // The buffer must hold at least one float per pixel, or the mask is
                        // skipped.
                        if (values.remaining() >= pixelCount.toInt()) {
                            val confidence = FloatArray(pixelCount.toInt())
                            values.get(confidence)
                            maskRenderer.render(confidence, first.width, first.height, timestamp)
                                ?.let { pixels ->
                                    Bitmap.createBitmap(
                                        pixels,
                                        first.width,
                                        first.height,
                                        Bitmap.Config.ARGB_8888
                                    )
                                }
                        } else {
                            null
                        }
                    } else {
                        null
                    }
                } else {
                    maskRenderer.reset()
                    null
                }
            } finally {
                // MediaPipe mask images are closed whether or not a bitmap was made from them.
                masks.forEach(MPImage::close)
            }
            // Any frame without a usable mask clears the renderer's history.
            if (mask == null) {
                maskRenderer.reset()
            }
            val ready = CaptureFrame(width, height, mask, stable, preview, points)
            if (pending.compareAndSet(false, true)) {
                published = handler.post {
                    pending.set(false)
                    if (!closed.get() && mode.isCurrent(snapshot)) {
                        onFrame(ready)
                    } else {
                        disposeUnused(ready)
                    }
                }
                if (!published) {
                    pending.set(false)
                    disposeUnused(ready)
                }
            } else {
                // No frame was built for posting, so the mask bitmap is freed here. The preview is
                // freed in finally.
                mask?.recycle()
            }
        } catch (throwable: Exception) {
            Log.e(TAG, "Frame processing failed: ${throwable.javaClass.simpleName}")
            // Both renderers are reset so no partial state remains, and the error goes to the main
            // thread.
            failed = true
            maskRenderer.reset()
            landmarkStabilizer.reset()
            postError(CaptureError.UNAVAILABLE)
        } finally {
            // A delivered frame hands its preview bitmap over to the receiver.
            if (!published) {
                preview?.let { bitmap -> if (!bitmap.isRecycled) bitmap.recycle() }
            }
            // The upright bitmap is recycled in every case, so nothing posted may refer to it.
            oriented?.let { bitmap -> if (!bitmap.isRecycled) bitmap.recycle() }
        }
    }

    private fun createDetector(): PoseLandmarker =
        PoseLandmarker.createFromOptions(
            context,
            PoseLandmarker.PoseLandmarkerOptions.builder()
                .setBaseOptions(
                    BaseOptions.builder()
                        .setModelAssetPath("pose_landmarker_lite.task")
                        .setDelegate(Delegate.CPU)
                        .build()
                )
                .setRunningMode(RunningMode.VIDEO)
                .setOutputSegmentationMasks(true)
                .build()
        )

    /**
     * Errors reach onError on the main thread, and only while the capture is still open.
     */
    private fun postError(error: CaptureError) {
        handler.post {
            if (!closed.get()) onError(error)
        }
    }

    /**
     * Frees the bitmaps of a frame that was built but never reached onFrame.
     */
    private fun disposeUnused(frame: CaptureFrame) {
        frame.mask?.let { bitmap -> if (!bitmap.isRecycled) bitmap.recycle() }
        frame.live?.let { bitmap -> if (!bitmap.isRecycled) bitmap.recycle() }
    }

    override fun close() {
        // compareAndSet makes close run only once, even if it is called repeatedly.
        if (!closed.compareAndSet(false, true)) return
        if (displayListenerRegistered) {
            displayManager.unregisterDisplayListener(displayListener)
        }
        // Clearing the analyzer stops new analyze calls before the use case is unbound.
        analysis?.clearAnalyzer()
        analysis?.let { boundAnalysis -> provider?.unbind(boundAnalysis) }
        // Detector release is queued on the worker, so it runs after any analyze call already in
        // progress. shutdown still lets this queued task finish.
        executor.execute {
            detector?.close()
            detector = null
            handDetector?.close()
            handDetector = null
            maskRenderer.reset()
            landmarkStabilizer.reset()
        }
        executor.shutdown()
    }

    private companion object {
        const val TAG = "MotionPose"
    }
}
