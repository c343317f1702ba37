/*
 * Returns the model's restart method as a callback, without invoking it.
 */
package com.ixtario.app.ui

import com.ixtario.app.access.AccessViewModel

fun restartPhone(model: AccessViewModel): () -> Unit =
    model::restartPhoneVerification
