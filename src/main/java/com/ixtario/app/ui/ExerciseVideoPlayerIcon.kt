/*
 * Draws the demo button icon: Close while isPlayerRequested reports a request, otherwise
 * PlayArrow. Its content description picks one of three texts, the last used when playerFailure
 * returns a failure.
 */
package com.ixtario.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ExerciseVideoPlayerIcon(
    private val requested:MutableState<Boolean>,
    private val failure:MutableState<String?>,
):@Composable ()->Unit{
@Composable override fun invoke(){Icon(if(isPlayerRequested(requested))Icons.Default.Close else Icons.Default.PlayArrow,if(isPlayerRequested(requested))"停止播放示范"else if(playerFailure(failure)==null)"播放示范"else"重试视频")}}
