/*
 * Runs validateCode on the IO dispatcher, then stores its result in model.preview.
 */
package com.ixtario.app.ui

import com.ixtario.app.access.AccessViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadPreview(model: AccessViewModel) {
    model.preview = withContext(Dispatchers.IO) { validateCode(model) }
}
