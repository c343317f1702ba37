package com.ixtario.app.ui

import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.view.Surface
import android.view.TextureView
import android.view.View
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.ixtario.app.vision.previewBounds

/**
 * Plays an exercise's demo videos one after another on a MediaPlayer. In demo mode the caller's
 * playing flag drives playback and the videos loop, reporting onCompleted after the last one;
 * otherwise a play button does. Without playback the fallback image is shown. A new list of URLs
 * starts over.
 */
@Composable
internal fun ExerciseVideo(
    owner: LifecycleOwner,
    videoUrls: List<String>,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    fallbackResId: Int? = null,
    onCompleted: () -> Unit = {},
    playing: Boolean = false,
    demoMode: Boolean = false,
    showOverlayMessage: Boolean? = null,
    mirrored: Boolean = false,
    immersive: Boolean = false,
) {
    key(videoUrls) {
        ExerciseVideoWithSavedPositionContent(
            owner, videoUrls, enabled, modifier, fallbackResId, onCompleted, playing, demoMode, showOverlayMessage,
            mirrored, immersive,
        )()
    }
}

/**
 * Holds the playback position across recreation, so a rebuilt player resumes where the last one
 * stopped.
 */
@Composable
internal fun exerciseVideoWithSavedPosition(
    owner: LifecycleOwner,
    videoUrls: List<String>,
    enabled: Boolean,
    modifier: Modifier,
    fallbackResId: Int?,
    onCompleted: () -> Unit,
    playing: Boolean,
    demoMode: Boolean,
    showOverlayMessage: Boolean?,
    mirrored: Boolean,
    immersive: Boolean,
) {
    val savedPosition = rememberSaveable { mutableIntStateOf(0) }
    ExerciseVideoLayoutContent(
        owner, videoUrls, enabled, modifier, fallbackResId, onCompleted, playing, demoMode, showOverlayMessage,
        savedPosition, mirrored, immersive,
    )()
}

@Composable
internal fun exerciseVideoLayout(
    owner: LifecycleOwner,
    videoUrls: List<String>,
    enabled: Boolean,
    modifier: Modifier,
    fallbackResId: Int?,
    onCompleted: () -> Unit,
    playing: Boolean,
    demoMode: Boolean,
    showOverlayMessage: Boolean?,
    savedPosition: MutableIntState,
    mirrored: Boolean,
    immersive: Boolean,
) {
    val alive = remember { mutableStateOf(false) }
    val requested = remember { mutableStateOf(false) }
    val prepared = remember { mutableStateOf(false) }
    val buffering = remember { mutableStateOf(false) }
    val view = remember { mutableStateOf<View?>(null) }
    val failure = remember { mutableStateOf<String?>(null) }
    val index = remember { mutableIntStateOf(0) }
    val latestCompleted = rememberUpdatedState(onCompleted)
    // Null while the video is disabled, else whether the caller asks for playback.
    val playbackActive = playing.takeIf { enabled }
    DisposableEffect(
        owner,
        enabled,
        effect = ExerciseVideoEffect(
            owner, alive, playbackActive, demoMode, requested, prepared, buffering, view, savedPosition, failure,
        ),
    )
    val wanted = enabled && videoUrls.isNotEmpty() && (if (demoMode) playing else isPlayerRequested(requested))

    // Opens the current video on the texture once the player may run and none is open.
    fun open(texture: TextureView) {
        val surfaceTexture = texture.surfaceTexture
        if (!alive.value || view.value != null || surfaceTexture == null) return
        val player = MediaPlayer()
        texture.tag = player
        view.value = texture
        buffering.value = true
        player.setSurface(Surface(surfaceTexture))
        player.setOnVideoSizeChangedListener { _, width, height -> fitVideo(texture, width, height, immersive) }
        player.setOnPreparedListener {
            if (!alive.value) return@setOnPreparedListener
            prepared.value = true
            buffering.value = false
            it.seekTo(savedPosition.intValue)
            it.start()
        }
        player.setOnCompletionListener {
            if (!alive.value) return@setOnCompletionListener
            it.release()
            texture.tag = null
            savedPosition.intValue = 0
            prepared.value = false
            // After the last video the list starts over; a user-started video then stops.
            if (index.intValue + 1 < videoUrls.size) {
                index.intValue++
            } else {
                index.intValue = 0
                latestCompleted.value()
                if (!demoMode) requested.value = false
            }
            // With no player left, the view's update opens the next video.
            view.value = null
        }
        player.setOnErrorListener { _, _, _ ->
            failure.value = "示范视频暂时无法播放"
            prepared.value = false
            buffering.value = false
            requested.value = false
            true
        }
        try {
            player.setDataSource(videoUrls[index.intValue % videoUrls.size])
            player.prepareAsync()
        } catch (e: Exception) {
            failure.value = "示范视频暂时无法播放"
            buffering.value = false
        }
    }

    // The texture's callbacks outlive this composition, so they go through the latest versions.
    val latestOpen = rememberUpdatedState<(TextureView) -> Unit> { open(it) }
    val latestRelease = rememberUpdatedState {
        release(playbackActive, demoMode, requested, prepared, buffering, view, savedPosition)
    }

    Box(modifier.background(Color.Black)) {
        if (wanted) {
            AndroidView(
                factory = { context ->
                    TextureView(context).apply {
                        surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                                latestOpen.value(this@apply)
                            }

                            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) = Unit

                            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                                latestRelease.value()
                                return true
                            }

                            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) = Unit
                        }
                    }
                },
                modifier = Modifier.fillMaxSize().graphicsLayer { scaleX = if (mirrored) -1f else 1f },
                // Reading these states here reopens the player once it may run again or the next
                // video is due.
                update = { texture -> if (alive.value && view.value == null) open(texture) },
                onRelease = { latestRelease.value() },
            )
        }
        if ((!wanted || !prepared.value) && fallbackResId != null) {
            Image(
                painterResource(fallbackResId),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = if (immersive) ContentScale.Crop else ContentScale.Fit,
            )
        }
        if (wanted && buffering.value) {
            CircularProgressIndicator(Modifier.align(Alignment.Center))
        }
        if (showOverlayMessage == true) {
            Text(
                "请跟随示范动作",
                color = Color.White,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .fillMaxWidth()
                    .background(Color.Black.copy(alpha = 0.55f))
                    .padding(8.dp),
            )
        }
        playerFailure(failure)?.let {
            Text(
                it,
                color = Color.White,
                modifier = Modifier.align(Alignment.Center).padding(16.dp),
            )
        }
        // In demo mode the caller starts and stops the video, so there is no button.
        if (!demoMode && enabled && videoUrls.isNotEmpty()) {
            IconButton(
                onClick = {
                    failure.value = null
                    requested.value = !isPlayerRequested(requested)
                },
                modifier = Modifier.align(Alignment.BottomStart),
            ) {
                ExerciseVideoPlayerIcon(requested, failure)()
            }
        }
    }
}

/**
 * The player's lifecycle: it may run only while the owner is started, stopping releases it, and
 * leaving composition hands the rest to ExerciseVideoPlayerDisposable.
 */
internal fun exerciseVideoDisposable(
    owner: LifecycleOwner,
    alive: MutableState<Boolean>,
    playbackActive: Boolean?,
    demoMode: Boolean,
    requested: MutableState<Boolean>,
    prepared: MutableState<Boolean>,
    buffering: MutableState<Boolean>,
    view: MutableState<View?>,
    savedPosition: MutableIntState,
    failure: MutableState<String?>,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    failure.value = null
    setPlayerAlive(alive, owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
    val observer = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_START -> setPlayerAlive(alive, true)
            Lifecycle.Event.ON_STOP -> {
                setPlayerAlive(alive, false)
                release(playbackActive, demoMode, requested, prepared, buffering, view, savedPosition)
            }
            else -> Unit
        }
    }
    owner.lifecycle.addObserver(observer)
    return ExerciseVideoPlayerDisposable(
        owner, observer, alive, playbackActive, demoMode, requested, prepared, buffering, view, savedPosition,
    )
}

internal fun setPlayerAlive(alive: MutableState<Boolean>, value: Boolean) {
    alive.value = value
}

/**
 * Releases the MediaPlayer kept on the player view. While the video is enabled the position is
 * kept so the next player resumes there; a disabled one starts over. Outside demo mode the user has
 * to start playback again.
 */
internal fun release(
    playbackActive: Boolean?,
    demoMode: Boolean,
    requested: MutableState<Boolean>,
    prepared: MutableState<Boolean>,
    buffering: MutableState<Boolean>,
    view: MutableState<View?>,
    savedPosition: MutableIntState,
) {
    val texture = view.value
    val player = texture?.tag as? MediaPlayer
    if (player != null) {
        if (prepared.value) savedPosition.intValue = if (playbackActive == null) 0 else player.currentPosition
        player.release()
    }
    texture?.tag = null
    view.value = null
    prepared.value = false
    buffering.value = false
    if (!demoMode) requested.value = false
}

internal fun isPlayerRequested(requested: MutableState<Boolean>): Boolean = requested.value

internal fun playerFailure(failure: MutableState<String?>): String? = failure.value

/** Scales the video into the view keeping its aspect: cropped to fill when immersive, else fitted. */
private fun fitVideo(texture: TextureView, videoWidth: Int, videoHeight: Int, crop: Boolean) {
    val viewWidth = texture.width.toFloat()
    val viewHeight = texture.height.toFloat()
    val bounds = previewBounds(videoWidth, videoHeight, viewWidth, viewHeight, crop) ?: return
    texture.setTransform(
        Matrix().apply {
            setScale((bounds.right - bounds.left) / viewWidth, (bounds.bottom - bounds.top) / viewHeight)
            postTranslate(bounds.left, bounds.top)
        },
    )
}
