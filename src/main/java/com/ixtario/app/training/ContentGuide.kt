package com.ixtario.app.training

/**
 * Only hold and cycle may be absent; cycle defaults to null.
 */
data class ContentGuide(
    val hold: String?,
    val rest: String,
    val nextSet: String,
    val finish: String,
    val cycle: PoseCycleRule? = null,
)
