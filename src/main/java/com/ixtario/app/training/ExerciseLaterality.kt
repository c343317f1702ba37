/*
 * Names which body sides an exercise involves, including an unspecified case.
 */
package com.ixtario.app.training

enum class ExerciseLaterality { BOTH, SINGLE, ALTERNATING, UNSPECIFIED }
