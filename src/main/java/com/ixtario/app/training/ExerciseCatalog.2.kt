package com.ixtario.app.training

fun trainingCountText(exerciseId: String, count: Int): String =
    when {
        // Checked before the format lookups, so this id keeps its own wording whatever its format.
        exerciseId == "exercise-2-4-1" -> "已识别 $count 轮对指"
        ExerciseCatalog.find(exerciseId)?.format == ExerciseFormat.GUIDED_DIRECTION -> "方向跟练，不提供次数判定"
        ExerciseCatalog.find(exerciseId)?.format == ExerciseFormat.HOLD -> "已完成 $count 组保持"
        exerciseId in setOf(
            "exercise-11-8",
            "exercise-11-9",
            "exercise-11-10",
        ) -> "已识别 $count 次抬膝往返"
        else -> "已识别 $count 次往返"
    }
