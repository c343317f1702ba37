/*
 * Listens for display changes and copies the rotation into shared state through
 * setTrainingRotation, only for the display now hosting the activity's window. Added and removed
 * displays are ignored, and so is every event when activity is null.
 */
package com.ixtario.app.ui

import android.app.Activity
import android.hardware.display.DisplayManager
import androidx.compose.runtime.MutableState

internal class TrainingRotationListener(
    private val activity: Activity?,
    private val rotation: MutableState<Int>,
) : DisplayManager.DisplayListener {
override fun onDisplayChanged(displayId: Int){val display=activity?.window?.decorView?.display?.takeIf{it.displayId==displayId};if(display!=null){setTrainingRotation(rotation,display.rotation)}}
override fun onDisplayAdded(displayId: Int){}
override fun onDisplayRemoved(displayId: Int){}
}
