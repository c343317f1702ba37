/*
 * Maps a normalized frame point, 0..1 on each axis, into view coordinates. previewBounds scales
 * the frame to cover the view (crop) or fit inside it, then centers it; previewPoint interpolates
 * inside that rectangle. Either returns null on non-finite, out-of-range or non-positive input.
 */
package com.ixtario.app.vision

internal data class PreviewPoint(
    val x: Float,
    val y: Float,
)

/** Pure model of preview scaling and centering: maps a normalized frame point into view space. */
internal fun previewPoint(
    x: Float,
    y: Float,
    frameWidth: Int,
    frameHeight: Int,
    viewWidth: Float,
    viewHeight: Float,
    crop: Boolean = true,
): PreviewPoint? {
    if (x.isInfinite() || x.isNaN() ||
        y.isInfinite() || y.isNaN() ||
        x !in 0f..1f || y !in 0f..1f
    ) return null
    val bounds = previewBounds(frameWidth, frameHeight, viewWidth, viewHeight, crop) ?: return null
    return PreviewPoint(
        x = bounds.left + x * (bounds.right - bounds.left),
        y = bounds.top + y * (bounds.bottom - bounds.top),
    )
}

internal fun previewBounds(
    frameWidth: Int,
    frameHeight: Int,
    viewWidth: Float,
    viewHeight: Float,
    crop: Boolean = true,
): PreviewBounds? {
    if (frameWidth <= 0 || frameHeight <= 0 ||
        viewWidth.isInfinite() || viewWidth.isNaN() ||
        viewHeight.isInfinite() || viewHeight.isNaN() ||
        viewWidth <= 0f || viewHeight <= 0f
    ) return null
    val scale = if (crop) {
        // Cover: the larger ratio fills both axes and overflows one. Frame 640x480 in a 1000x1000
        // view gives scale 2.083, image 1333x1000, left -166.7.
        maxOf(viewWidth / frameWidth, viewHeight / frameHeight)
    } else {
        // Fit: the smaller ratio keeps the whole frame visible and leaves bars on one axis.
        minOf(viewWidth / frameWidth, viewHeight / frameHeight)
    }
    val imageWidth = frameWidth * scale
    val imageHeight = frameHeight * scale
    val left = (viewWidth - imageWidth) / 2f
    val top = (viewHeight - imageHeight) / 2f
    return PreviewBounds(left, top, (viewWidth + imageWidth) / 2f, (viewHeight + imageHeight) / 2f)
}
