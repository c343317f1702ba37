package com.ixtario.app.vision

import android.graphics.Bitmap

/** Returns an owned ARGB_8888 copy of the frame in live mode, null otherwise. */
internal fun livePreviewCopy(source: Bitmap, live: Boolean): Bitmap? =
    if (live) requireNotNull(source.copy(Bitmap.Config.ARGB_8888, false)) else null
