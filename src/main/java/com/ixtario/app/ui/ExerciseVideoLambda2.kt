package com.ixtario.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.lifecycle.LifecycleOwner

/**
 * Composable content that passes its captured arguments unchanged to exerciseVideoLayout. Unlike
 * the overlay, it also carries the saved playback position.
 */
internal class ExerciseVideoLambda2(
    private val owner:LifecycleOwner,
    private val points:List<String>,
    private val learningMode:Boolean,
    private val modifier:Modifier,
    private val rotation:Int?,
    private val onClose:()->Unit,
    private val handTracking:Boolean,
    private val liveRequested:Boolean,
    private val playbackActive:Boolean?,
    private val savedPosition:MutableIntState,
    private val autoPlay:Boolean,
    private val muted:Boolean,
):@Composable ()->Unit{
@Composable override fun invoke()=exerciseVideoLayout(owner,points,learningMode,modifier,rotation,onClose,handTracking,liveRequested,playbackActive,savedPosition,autoPlay,muted)}
