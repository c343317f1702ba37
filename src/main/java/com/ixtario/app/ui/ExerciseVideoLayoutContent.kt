/*
 * Turns one call of exerciseVideoLayout into an object of type @Composable () -> Unit, so it can
 * be passed wherever composable content is expected. The arguments are fixed when the object is
 * built, and only the contents of the savedPosition holder can differ between invocations.
 */
package com.ixtario.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.lifecycle.LifecycleOwner

/**
 * Composable content that passes its captured arguments unchanged to exerciseVideoLayout. Unlike
 * ExerciseVideoWithSavedPositionContent, it also carries the saved playback position.
 */
internal class ExerciseVideoLayoutContent(
    private val owner:LifecycleOwner,
    private val videoUrls:List<String>,
    private val enabled:Boolean,
    private val modifier:Modifier,
    private val fallbackResId:Int?,
    private val onCompleted:()->Unit,
    private val playing:Boolean,
    private val demoMode:Boolean,
    private val showOverlayMessage:Boolean?,
    private val savedPosition:MutableIntState,
    private val mirrored:Boolean,
    private val immersive:Boolean,
):@Composable ()->Unit{
/**
 * Arguments are positional. playing, demoMode, mirrored and immersive are all Boolean, so swapping
 * two of them still compiles.
 */
@Composable override fun invoke()=exerciseVideoLayout(owner,videoUrls,enabled,modifier,fallbackResId,onCompleted,playing,demoMode,showOverlayMessage,savedPosition,mirrored,immersive)}
