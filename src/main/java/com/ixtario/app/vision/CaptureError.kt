/*
 * Two failure kinds a capture can report: NO_CAMERA and UNAVAILABLE.
 */
package com.ixtario.app.vision

enum class CaptureError { NO_CAMERA, UNAVAILABLE }
