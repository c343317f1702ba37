/*
 * Cleanup for the demo-video effect. On dispose it first marks the player not alive through
 * setPlayerAlive, then removes the lifecycle observer from the owner. Last, it calls release with
 * the playback flags and shared states, so the observer is detached before release runs.
 */
package com.ixtario.app.ui

import android.view.View
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class ExerciseVideoPlayerDisposable(
    private val owner:LifecycleOwner,
    private val observer:LifecycleEventObserver,
    private val alive:MutableState<Boolean>,
    private val playbackActive:Boolean?,
    private val demoMode:Boolean,
    private val requested:MutableState<Boolean>,
    private val prepared:MutableState<Boolean>,
    private val buffering:MutableState<Boolean>,
    private val view:MutableState<View?>,
    private val savedPosition:MutableIntState,
):DisposableEffectResult{
override fun dispose(){setPlayerAlive(alive,false);owner.lifecycle.removeObserver(observer);release(playbackActive,demoMode,requested,prepared,buffering,view,savedPosition)}}
