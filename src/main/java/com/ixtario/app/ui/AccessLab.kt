/*
 * Turns a lab session into lab access through the model's client, on the caller's dispatcher.
 */
package com.ixtario.app.ui

import com.ixtario.app.access.AccessViewModel
import com.ixtario.app.access.LabAccess
import com.ixtario.app.access.LabSession

internal suspend fun accessLab(
    model: AccessViewModel,
    session: LabSession,
): LabAccess = model.client.access(session)
