/*
 * Sends the model's code to its client and returns the resulting preview.
 */
package com.ixtario.app.ui

import com.ixtario.app.access.AccessViewModel
import com.ixtario.app.access.LabCodePreview

suspend fun validateCode(model: AccessViewModel): LabCodePreview =
    model.client.validateCode(model.code)
