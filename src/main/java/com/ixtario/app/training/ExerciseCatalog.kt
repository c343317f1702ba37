/*
 * Holds a fixed, in-memory catalog of exercise definitions, with lookups over it and a helper that
 * picks the progress message shown for an exercise. The catalog list puts eight definitions
 * written inline first, then the definitions built from two guide catalogs. Lookups and the set of
 * original IDs both read that combined list, so its order matters. `trainingCountText` chooses its
 * wording first by a few specific IDs and then by each exercise's format, which it gets from the
 * catalog.
 */
package com.ixtario.app.training

/**
 * Created once on first access, so `all` and everything derived from it is built a single time and
 * shared by every caller.
 */
object ExerciseCatalog {
    /**
     * Tabs follow the enum's declaration order, while the sections below use their own explicit
     * five-entry order that does not depend on the enum.
     */
    val categoryTabs: List<ExerciseCategory> = ExerciseCategory.entries.toList()
    val categorySections: List<ExerciseCategory> = listOf(
        ExerciseCategory.UPPER_LIMB,
        ExerciseCategory.HAND,
        ExerciseCategory.LOWER_LIMB,
        ExerciseCategory.CORE,
        ExerciseCategory.CARDIO,
    )

    /**
     * Wraps one file name in a one-element list under a shared media base, so "squat.mp4" gives a
     * single URL ending in /squat.mp4.
     */
    private fun videos(file: String): List<String> =
        listOf("https://media-assets.example/$file")

    /**
     * The inline entries come first, and each guide's `definition()` results follow in that
     * guide's own order. Because `find` returns the first match, a guide entry that reuses an
     * earlier ID would never be found by ID. Putting any entry ahead of the inline eight would
     * also change what `originalIds` contains.
     */
    val all: List<ExerciseDefinition> = listOf(
        ExerciseDefinition(
            id = "shoulder",
            name = "双臂外展",
            description = "双臂向身体两侧抬起，在舒适范围内保持平稳。",
            steps = "站立，双脚与肩同宽，轻屈髋屈膝、身体适度前倾，背部保持平直。双手从身体两侧开始，收拢肩胛，双臂伸直向两侧抬起。",
            completionMotion = "双脚分开，背部保持平直。双臂向两侧缓慢抬起，抬到舒适位置。",
            precautions = listOf("不适时立即停止，不勉强抬高。", "避免耸肩和突然用力，保持自然呼吸。"),
            posture = ExercisePosture.STANDING,
            pacing = ExercisePacing(preparation = 10, sets = 4, ending = 10),
            videos = videos("shoulder_abduction.mp4"),
            group = ExerciseCategory.UPPER_LIMB,
            purposes = setOf(ExerciseGoal.MOBILITY, ExerciseGoal.STABILITY),
            format = ExerciseFormat.HOLD,
            requiredEquipment = emptySet(),
        ),
        ExerciseDefinition(
            id = "touch-ear",
            name = "屈肘摸对侧耳",
            description = "跟随方向提示，交替用手触摸对侧耳朵。",
            steps = "坐在稳固的椅子上，背部保持平直，双手放在腿上。屈肘摸对侧耳朵，再放下手臂放松，然后换手。",
            completionMotion = "坐稳，双手放腿上。听方向提示，交替摸对侧耳朵，再轻轻放下。",
            precautions = listOf("只做到舒适范围，不勉强触碰。", "避免扭转身体，不适时停止。"),
            posture = ExercisePosture.SEATED,
            pacing = ExercisePacing(preparation = 10, sets = 3, ending = 10),
            videos = videos("touch_ear.mp4"),
            group = ExerciseCategory.UPPER_LIMB,
            purposes = setOf(ExerciseGoal.MOBILITY, ExerciseGoal.COORDINATION),
            format = ExerciseFormat.GUIDED_DIRECTION,
            requiredEquipment = setOf(ExerciseEquipment.STABLE_CHAIR),
        ),
        ExerciseDefinition(
            id = "wrist",
            name = "双手对掌旋转腕关节",
            description = "双手掌心轻轻相对，缓慢向前转，再回到中间。",
            steps = "坐在桌前，背部保持平直，双手从指尖到掌根轻轻相对，前臂放松。让双手缓慢向前倾，再回到中间，不用用力挤压。",
            completionMotion = "坐稳，双掌轻轻合拢。慢慢向前倾一点，再回到中间，让前臂放松。",
            precautions = listOf("避免突然用力，不强行贴紧或扭转。", "不适或麻木时停止。"),
            posture = ExercisePosture.SEATED,
            pacing = ExercisePacing(preparation = 10, sets = 3, ending = 10),
            videos = videos("wrist_rotation.mp4"),
            group = ExerciseCategory.HAND,
            purposes = setOf(ExerciseGoal.MOBILITY, ExerciseGoal.COORDINATION),
            format = ExerciseFormat.GUIDED_DIRECTION,
            requiredEquipment = setOf(ExerciseEquipment.STABLE_CHAIR, ExerciseEquipment.TABLE),
        ),
        ExerciseDefinition(
            id = "w-extension",
            name = "立位W字伸展",
            description = "双臂呈W形，缓慢抬起并保持身体平稳。",
            steps = "站立，双脚与肩同宽，膝盖与脚尖朝前。屈髋屈膝、身体适度前倾，上臂与躯干约60度、屈肘约120度，四指轻握，肩胛向下向内收拢后缓慢抬臂。",
            completionMotion = "屈髋屈膝，身体适度前倾。双臂呈W形，缓慢抬起，不勉强保持。",
            precautions = listOf("保持自然呼吸，避免过度仰头。", "只做到舒适范围，不适时停止。"),
            posture = ExercisePosture.STANDING,
            pacing = ExercisePacing(preparation = 10, sets = 5, ending = 10),
            videos = videos("standing_w_extension.mp4"),
            group = ExerciseCategory.UPPER_LIMB,
            purposes = setOf(ExerciseGoal.MOBILITY, ExerciseGoal.STABILITY),
            format = ExerciseFormat.HOLD,
            requiredEquipment = emptySet(),
        ),
        ExerciseDefinition(
            id = "hand-clasp",
            name = "坐位双手相扣上举",
            description = "坐稳，双手相扣，缓慢伸肘向上举起。",
            steps = "坐在有椅背的稳固椅子上，背部贴靠椅背。双手十指相扣，缓慢伸直手肘，将双手举向头顶，保持自然呼吸。",
            completionMotion = "坐稳并靠好椅背，双手相扣。缓慢伸肘上举，抬到舒适位置，不要憋气。",
            precautions = listOf("不勉强举过头顶，不突然用力。", "保持自然呼吸，不适时停止。"),
            posture = ExercisePosture.SEATED,
            pacing = ExercisePacing(preparation = 10, sets = 4, ending = 10),
            videos = videos("bobath_hand_clasp.mp4"),
            group = ExerciseCategory.UPPER_LIMB,
            purposes = setOf(ExerciseGoal.MOBILITY, ExerciseGoal.COORDINATION),
            format = ExerciseFormat.HOLD,
            requiredEquipment = setOf(ExerciseEquipment.STABLE_CHAIR, ExerciseEquipment.BACKREST),
        ),
        ExerciseDefinition(
            id = "squat",
            name = "扶物深蹲",
            description = "扶稳支撑物，在舒适范围内缓慢下蹲再站起。",
            steps = "双手扶住前方稳固的支撑物，背部保持平直。屈膝、臀部后移，缓慢下蹲到舒适位置，再平稳站起，不追求固定下蹲深度。",
            completionMotion = "扶稳支撑物，臀部向后。缓慢下蹲到舒适位置，再平稳站起。",
            precautions = listOf("确认支撑物稳固，不追求蹲得更低。", "避免膝盖向内靠拢，不适或站立不稳时停止。"),
            posture = ExercisePosture.STANDING,
            pacing = ExercisePacing(preparation = 10, sets = 3, ending = 10),
            videos = videos("squat.mp4"),
            group = ExerciseCategory.LOWER_LIMB,
            purposes = setOf(ExerciseGoal.STRENGTH, ExerciseGoal.COORDINATION),
            format = ExerciseFormat.REPETITION,
            requiredEquipment = setOf(ExerciseEquipment.STABLE_SUPPORT),
        ),
        ExerciseDefinition(
            id = "lunge",
            name = "动态弓箭步",
            description = "向前迈步，平稳屈腿后还原，交替两侧练习。",
            steps = "站立，双脚分开，一只脚向前迈步，重心缓慢移向前腿，屈腿下压到舒适位置后还原站立。保持躯干平稳，避免扭转。",
            completionMotion = "向前迈步，缓慢屈腿。保持平稳，在舒适范围内还原，再换另一侧。",
            precautions = listOf("需要时扶住稳固支撑物，确保周围有空间。", "不追求大步幅，不适或站立不稳时停止。"),
            posture = ExercisePosture.STANDING,
            pacing = ExercisePacing(preparation = 10, sets = 3, ending = 10),
            videos = videos("dynamic_lunge.mp4"),
            group = ExerciseCategory.LOWER_LIMB,
            purposes = setOf(ExerciseGoal.STRENGTH, ExerciseGoal.COORDINATION),
            format = ExerciseFormat.REPETITION,
            requiredEquipment = emptySet(),
            optionalEquipment = setOf(ExerciseEquipment.STABLE_SUPPORT),
        ),
        ExerciseDefinition(
            id = "bridge",
            name = "静态臀桥",
            description = "仰卧屈膝，缓慢抬起臀部，在舒适高度短暂保持。",
            steps = "仰卧在稳固平整的床面或垫面，双手放身体两侧、掌心向下。屈髋屈膝，双脚踩稳，膝盖与脚同向，缓慢抬起臀部。让摄像头从侧面看到肩、髋、膝和踝。",
            completionMotion = "仰卧屈膝，双脚踩稳。缓慢抬起臀部，保持舒适高度，不要憋气。",
            precautions = listOf("不强行顶高或仅靠腰部发力。", "保持自然呼吸，不适时放下并停止。"),
            posture = ExercisePosture.SUPINE,
            pacing = ExercisePacing(preparation = 10, sets = 3, ending = 10),
            videos = videos("bridge.mp4"),
            group = ExerciseCategory.CORE,
            purposes = setOf(ExerciseGoal.STRENGTH, ExerciseGoal.STABILITY),
            format = ExerciseFormat.HOLD,
            requiredEquipment = setOf(ExerciseEquipment.FLAT_BED_OR_MAT),
        ),
    ) + UpperLimbCatalog.guides.map { guide -> guide.definition() } + MixedExerciseCatalog.guides.map { guide -> guide.definition() }

    // IDs of the eight exercises defined directly above, before the guide-derived ones.
    val originalIds: Set<String> = all.take(8).map { exercise -> exercise.id }.toSet()

    /**
     * Scans `all` from the front on every call and returns the first entry whose ID matches, or
     * null when none does.
     */
    fun find(id: String): ExerciseDefinition? = all.find { it.id == id }

    /**
     * Keeps the catalog order of `all`. It returns an empty list for a category with no exercises.
     */
    fun inCategory(category: ExerciseCategory): List<ExerciseDefinition> = all.filter { it.group == category }

    /**
     * Matches any of the given postures and keeps the catalog order. An empty set returns an empty
     * list.
     */
    fun forPostures(postures: Set<ExercisePosture>): List<ExerciseDefinition> = all.filter { it.posture in postures }
}

/**
 * Returns the count text for a session. The branches are tried in order, so an earlier match wins
 * even if a later one would also apply.
 */
fun trainingCountText(exerciseId: String, count: Int): String =
    when {
        // This ID is checked before any catalog lookup, so its text does not depend on its format.
        exerciseId == "exercise-2-4-1" -> "已识别 $count 轮对指"
        // An ID not in the catalog makes `find` return null, and null never equals a format. Such
        // an ID skips both format branches and falls through to the ID set or the default. For
        // "touch-ear" (GUIDED_DIRECTION), `count` is ignored.
        ExerciseCatalog.find(exerciseId)?.format == ExerciseFormat.GUIDED_DIRECTION -> "方向跟练，不提供次数判定"
        // For a HOLD exercise such as "bridge", a count of 3 yields "已完成 3 组保持".
        ExerciseCatalog.find(exerciseId)?.format == ExerciseFormat.HOLD -> "已完成 $count 组保持"
        // Reached only when the exercise is unknown or its format is neither GUIDED_DIRECTION nor
        // HOLD. An ID listed here but defined as HOLD would get the hold text instead.
        exerciseId in setOf(
            "exercise-11-8",
            "exercise-11-9",
            "exercise-11-10",
        ) -> "已识别 $count 次抬膝往返"
        else -> "已识别 $count 次往返"
    }
