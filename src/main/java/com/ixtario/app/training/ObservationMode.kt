/*
 * Enumerates four observation modes: pose cycle, pose hold, hand cycle, guided.
 */
package com.ixtario.app.training

enum class ObservationMode { POSE_CYCLE, POSE_HOLD, HAND_CYCLE, GUIDED }
