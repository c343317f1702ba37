/*
 * Wraps the inputs of the demo-video effect into a function object shaped like a DisposableEffect
 * body. Invoking it with the scope passes the lifecycle owner, playback flags and shared mutable
 * states on to exerciseVideoDisposable, and returns whatever result that function builds.
 */
package com.ixtario.app.ui

import android.view.View
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner

internal class ExerciseVideoEffect(
    private val owner:LifecycleOwner,
    private val alive:MutableState<Boolean>,
    private val playbackActive:Boolean?,
    private val demoMode:Boolean,
    private val requested:MutableState<Boolean>,
    private val prepared:MutableState<Boolean>,
    private val buffering:MutableState<Boolean>,
    private val view:MutableState<View?>,
    private val savedPosition:MutableIntState,
    private val failure:MutableState<String?>,
):(DisposableEffectScope)->DisposableEffectResult{
override fun invoke(scope:DisposableEffectScope)=exerciseVideoDisposable(owner,alive,playbackActive,demoMode,requested,prepared,buffering,view,savedPosition,failure,scope)}
