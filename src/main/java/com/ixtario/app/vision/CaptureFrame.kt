/*
 * Processed frame data: its dimensions, optional mask and live bitmaps, two landmark lists and
 * per-hand point lists.
 */
package com.ixtario.app.vision

import android.graphics.Bitmap

data class CaptureFrame(
    val width: Int,
    val height: Int,
    val mask: Bitmap?,
    val landmarks: List<PosePoint>,
    val live: Bitmap?,
    val measurementLandmarks: List<PosePoint>,
    val hands: List<List<PosePoint>> = emptyList()
)
