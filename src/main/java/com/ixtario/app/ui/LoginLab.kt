/*
 * Logs in with the model's username and password, returning the lab session.
 */
package com.ixtario.app.ui

import com.ixtario.app.access.AccessViewModel
import com.ixtario.app.access.LabSession

internal suspend fun loginLab(model: AccessViewModel): LabSession =
    model.client.passwordLogin(model.username, model.password)
