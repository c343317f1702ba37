/*
 * Fixed set of exercise groups, each carrying its display label.
 */
package com.ixtario.app.training

enum class ExerciseCategory(val label: String) {
    CORE("核心训练"),
    CARDIO("心肺功能"),
    UPPER_LIMB("上肢练习"),
    HAND("手部练习"),
    LOWER_LIMB("下肢练习");
}
