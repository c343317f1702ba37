/*
 * Holds a fixed, in-memory set of guided exercise entries and lets callers look one up by its
 * string id. Each entry bundles the timing (preparation, sets, hold and ending seconds), category,
 * posture, equipment set and the on-screen instruction text for one exercise. The `guides` list is
 * built once and is never changed afterwards. Callers either walk `guides` in its declared order
 * or call `find` with an id taken from an entry to get that entry back. Nothing needs to be set up
 * first.
 */
package com.ixtario.app.training

/**
 * As a Kotlin `object`, the catalog is a single instance. The JVM builds `guides` on first access,
 * under the class-initialization lock, so every caller sees the same 14 entries. By category these
 * are 4 cardio, 2 core, 4 hand and 4 lower limb. All four hand entries are seated and need both
 * the chair and the table. All 14 ids are distinct, including "11.1" and "11.10", which differ
 * only by a trailing digit. Any new entry needs an id that is not already in use, or `find` will
 * never return it.
 */
object MixedExerciseCatalog {

    /**
     * Entries are not sorted by id or grouped by number prefix. As listed, they run cardio, core,
     * hand, then lower limb, and the list keeps exactly this order. Ids are dotted strings with
     * either two or three segments, so treat them as opaque keys and don't compare or sort them as
     * numbers. holdSeconds may be 0, as in every cardio and hand entry. requiredEquipment is an
     * empty set when no equipment is suggested, and it is never null. When the ball is needed, the
     * set holds more than one item, as in "4.4.5". By their text, recoveryText holds what to do
     * after finishing, such as settling down, resting or switching sides. cameraPlacement holds
     * where to point the camera and which joints must stay in frame. The text is user-facing
     * Chinese and is shown as written, with no formatting placeholders. endingSeconds differs
     * between entries, for example 6 for the side-lying and prone leg lifts against 10 elsewhere,
     * so read it per entry rather than assuming a shared value.
     */
    val guides = listOf(
        MixedExerciseGuide(
            id = "11.1",
            title = "双腿开合走",
            category = ExerciseCategory.CARDIO,
            posture = ExercisePosture.STANDING,
            preparationSeconds = 10,
            sets = 2,
            endingSeconds = 10,
            holdSeconds = 0,
            requiredEquipment = emptySet(),
            beforeStart = "先站稳，双脚靠近，双手轻放腰旁，周围留出迈步空间。",
            demoSteps = listOf(
                "一只脚向旁迈一小步，另一只脚再向旁迈开。",
                "一步一步来，不用跳起来。",
                "再依次把双脚收回，站稳后继续。"
            ),
            stopStandard = "一步一步开合，不用跳，不追求更大步幅。",
            recoveryText = "双脚站稳，放松手臂，调整呼吸。",
            cameraPlacement = "镜头正对下半身，拍清双髋、膝盖和脚踝。"
        ),
        MixedExerciseGuide(
            id = "11.8",
            title = "交替拍膝",
            category = ExerciseCategory.CARDIO,
            posture = ExercisePosture.STANDING,
            preparationSeconds = 10,
            sets = 3,
            endingSeconds = 10,
            holdSeconds = 0,
            requiredEquipment = emptySet(),
            beforeStart = "先站稳，双臂向两旁打开到舒服的高度。",
            demoSteps = listOf(
                "抬起一侧膝盖，让对侧的手慢慢靠近它。",
                "不用真的拍到，也不用弯腰去追。",
                "放下腿，双臂重新打开，再换另一侧。"
            ),
            stopStandard = "抬膝去靠近手，不用弯腰追着膝盖。",
            recoveryText = "双脚落稳，放下手臂，调整呼吸。",
            cameraPlacement = "镜头从正面拍清髋、膝和靠近膝盖的手，不用拍脚。"
        ),
        MixedExerciseGuide(
            id = "11.9",
            title = "屈肘交替抬腿",
            category = ExerciseCategory.CARDIO,
            posture = ExercisePosture.STANDING,
            preparationSeconds = 10,
            sets = 3,
            endingSeconds = 10,
            holdSeconds = 0,
            requiredEquipment = emptySet(),
            beforeStart = "先站稳，双肘弯曲，双手轻握，放在胸前舒服的位置。",
            demoSteps = listOf(
                "手臂留在胸前，慢慢抬起一侧膝盖。",
                "身体稳住，不用向后仰。",
                "缓缓落腿，再换另一侧。"
            ),
            stopStandard = "手臂留在胸前，身体不必向后仰。",
            recoveryText = "双脚落稳，再放下双臂休息。",
            cameraPlacement = "从正面拍清双髋和膝盖即可数抬腿。手臂入镜时还能提醒屈肘。"
        ),
        MixedExerciseGuide(
            id = "11.10",
            title = "交替肘触膝",
            category = ExerciseCategory.CARDIO,
            posture = ExercisePosture.STANDING,
            preparationSeconds = 10,
            sets = 3,
            endingSeconds = 10,
            holdSeconds = 0,
            requiredEquipment = emptySet(),
            beforeStart = "先站稳，双手轻放肩旁，手肘朝向身前。",
            demoSteps = listOf(
                "抬起一侧膝盖，让同侧手肘缓缓靠近。",
                "靠近一点就好，不必真的碰到。",
                "慢慢落腿，站稳后再换另一侧。"
            ),
            stopStandard = "小幅靠近即可，不低头猛压或用力扭转。",
            recoveryText = "双脚落稳，放下双臂，舒缓呼吸。",
            cameraPlacement = "从正面拍清髋、膝和靠近膝盖的手肘，不用拍脚。"
        ),
        MixedExerciseGuide(
            id = "4.1.3",
            title = "改良卷腹",
            category = ExerciseCategory.CORE,
            posture = ExercisePosture.SUPINE,
            preparationSeconds = 15,
            sets = 3,
            endingSeconds = 10,
            holdSeconds = 5,
            requiredEquipment = setOf(ExerciseEquipment.FLAT_BED_OR_MAT),
            beforeStart = "先仰卧躺稳，一条腿弯膝踩稳，另一条腿伸直。一只手轻放腰下，另一只手放在腹部。",
            demoSteps = listOf(
                "头和肩一起轻轻抬起来一点。",
                "在舒服的位置停五秒，继续自然呼吸。",
                "慢慢把头肩落回，放松下来。"
            ),
            stopStandard = "只抬起一点，不拉头，不憋气。",
            recoveryText = "头肩落稳在支撑面上，放松，自然呼吸。",
            cameraPlacement = "从侧面拍清靠近镜头一侧的肩和髋即可。"
        ),
        MixedExerciseGuide(
            id = "4.4.5",
            title = "仰卧双腿控球",
            category = ExerciseCategory.CORE,
            posture = ExercisePosture.SUPINE,
            preparationSeconds = 15,
            sets = 3,
            endingSeconds = 10,
            holdSeconds = 2,
            requiredEquipment = setOf(ExerciseEquipment.FLAT_BED_OR_MAT, ExerciseEquipment.EXERCISE_BALL),
            beforeStart = "先仰卧躺稳，双脚跟稳放在大球上，双臂放在身旁。球不稳或不能安全就位时，先跳过。",
            demoSteps = listOf(
                "把球留在原处，轻轻抬起臀部。",
                "舒服地停两秒，不用抬得很高。",
                "慢慢把臀部放回垫上。"
            ),
            stopStandard = "幅度小一点也可以，球滑动就先放下。",
            recoveryText = "先放稳臀部和双腿，把球稳住，再放松。",
            cameraPlacement = "从侧面拍清一侧肩和髋；开始前自己确认球已放稳。"
        ),
        MixedExerciseGuide(
            id = "2.4.1",
            title = "交替对指",
            category = ExerciseCategory.HAND,
            posture = ExercisePosture.SEATED,
            preparationSeconds = 15,
            sets = 4,
            endingSeconds = 10,
            holdSeconds = 0,
            requiredEquipment = setOf(ExerciseEquipment.STABLE_CHAIR, ExerciseEquipment.TABLE),
            beforeStart = "先坐稳，前臂放在桌上，把练习手自然张开，手掌和五个指尖都让镜头看清。",
            demoSteps = listOf(
                "拇指先靠近食指，松开后再依次靠近中指、无名指和小指。",
                "轻轻靠近就好，不用捏紧。",
                "每碰近一指先松开，一轮结束后再从食指开始。"
            ),
            stopStandard = "手腕放稳，轻轻靠近，不用用力捏。",
            recoveryText = "手放回桌面，轻轻松开手指。",
            cameraPlacement = "镜头靠近手部，只拍练习手。手腕和掌缘留在画面里，让拇指和正在靠近的指尖看得清。"
        ),
        MixedExerciseGuide(
            id = "2.4.2",
            title = "拇指对掌",
            category = ExerciseCategory.HAND,
            posture = ExercisePosture.SEATED,
            preparationSeconds = 15,
            sets = 4,
            endingSeconds = 10,
            holdSeconds = 0,
            requiredEquipment = setOf(ExerciseEquipment.STABLE_CHAIR, ExerciseEquipment.TABLE),
            beforeStart = "先坐稳，前臂有支撑，手掌朝向镜头，四根手指自然伸开。",
            demoSteps = listOf(
                "拇指慢慢横过手掌，靠近小指根部。",
                "到舒服的位置就好，不用另一只手掰。",
                "拇指慢慢张开，回到原处。"
            ),
            stopStandard = "四指自然伸开，不用另一只手硬掰。",
            recoveryText = "手放回桌面，让手指放松。",
            cameraPlacement = "近景拍清练习手的手腕、掌缘、拇指尖和小指根。"
        ),
        MixedExerciseGuide(
            id = "2.1.6",
            title = "双手对掌前臂旋转",
            category = ExerciseCategory.HAND,
            posture = ExercisePosture.SEATED,
            preparationSeconds = 15,
            sets = 4,
            endingSeconds = 10,
            holdSeconds = 0,
            requiredEquipment = setOf(ExerciseEquipment.STABLE_CHAIR, ExerciseEquipment.TABLE),
            beforeStart = "先坐稳，双肘放在桌面，双掌轻轻合拢，手指朝上。",
            demoSteps = listOf(
                "让合拢的双手慢慢向前转。",
                "双肘留在桌上，小幅度就好。",
                "慢慢转回手指朝上的位置。"
            ),
            stopStandard = "小幅转动，不用把掌根压紧。",
            recoveryText = "双手分开放在桌上，放松前臂。",
            cameraPlacement = "从桌侧拍清前臂和手腕，不必拍肩。"
        ),
        MixedExerciseGuide(
            id = "2.1.4",
            title = "手部向腕轻抚",
            category = ExerciseCategory.HAND,
            posture = ExercisePosture.SEATED,
            preparationSeconds = 15,
            sets = 4,
            endingSeconds = 10,
            holdSeconds = 0,
            requiredEquipment = setOf(ExerciseEquipment.STABLE_CHAIR, ExerciseEquipment.TABLE),
            beforeStart = "先坐稳，把一侧前臂和手平放在桌上，另一只手轻放在指端。",
            demoSteps = listOf(
                "从指端向手腕方向，轻轻抚过去。",
                "动作轻一点，不用来回搓压。",
                "松开，再回到指端开始下一次。"
            ),
            stopStandard = "动作轻柔，不追求压力或次数；皮肤不适立即停下。",
            recoveryText = "双手放回桌面，放松。",
            cameraPlacement = "从桌侧拍清练习的前臂和手腕。"
        ),
        MixedExerciseGuide(
            id = "3.3.4",
            title = "坐位屈伸膝",
            category = ExerciseCategory.LOWER_LIMB,
            posture = ExercisePosture.SEATED,
            preparationSeconds = 10,
            sets = 2,
            endingSeconds = 10,
            holdSeconds = 2,
            requiredEquipment = setOf(ExerciseEquipment.STABLE_CHAIR),
            beforeStart = "先坐稳，双脚踩实，练习侧的大腿留在座面上。",
            demoSteps = listOf(
                "慢慢伸开膝盖，让小腿抬起来。",
                "在舒服的位置停两秒，大腿留在座面上。",
                "缓缓放回脚，落稳后再继续。"
            ),
            stopStandard = "大腿留在座面上，不用把整条腿抬起来。",
            recoveryText = "双脚放稳，放松腿部；需要换侧时先暂停，重新坐稳。",
            cameraPlacement = "从练习腿一侧拍清髋、膝和脚踝，不用拍肩。"
        ),
        MixedExerciseGuide(
            id = "3.3.8",
            title = "侧卧抬腿",
            category = ExerciseCategory.LOWER_LIMB,
            posture = ExercisePosture.SIDE_LYING,
            preparationSeconds = 10,
            sets = 3,
            endingSeconds = 6,
            holdSeconds = 2,
            requiredEquipment = setOf(ExerciseEquipment.FLAT_BED_OR_MAT),
            beforeStart = "先侧卧躺稳，头下垫好，下侧腿自然弯曲，上侧腿伸开。需要协助时请同伴先帮忙摆稳。",
            demoSteps = listOf(
                "上侧腿慢慢抬起来一点。",
                "舒服地停两秒，保持侧躺，不用向前甩。",
                "慢慢放回有支撑的位置。"
            ),
            stopStandard = "脚尖自然朝前，不追求抬高；身体保持侧躺。",
            recoveryText = "上侧腿放稳，放松下来。需要换侧时先暂停，重新躺稳。",
            cameraPlacement = "从侧面拍清上侧腿的髋、膝和脚踝，不用拍肩。"
        ),
        MixedExerciseGuide(
            id = "3.3.9",
            title = "俯卧抬腿",
            category = ExerciseCategory.LOWER_LIMB,
            posture = ExercisePosture.PRONE,
            preparationSeconds = 10,
            sets = 3,
            endingSeconds = 6,
            holdSeconds = 2,
            requiredEquipment = setOf(ExerciseEquipment.FLAT_BED_OR_MAT),
            beforeStart = "先俯卧躺稳，头颈有舒适支撑，双臂放在身旁，练习腿自然伸开。",
            demoSteps = listOf(
                "这条腿轻轻抬离垫面一点。",
                "舒服地停两秒，腰部不用跟着抬。",
                "慢慢放回垫上。"
            ),
            stopStandard = "只抬一点，保持自然呼吸，不追求高度。",
            recoveryText = "腿放稳，完全放松，再结束；需要换侧时先重新摆稳。",
            cameraPlacement = "从练习腿一侧拍清髋、膝和脚踝，不用拍肩。"
        ),
        MixedExerciseGuide(
            id = "3.3.2",
            title = "仰卧直腿抬高",
            category = ExerciseCategory.LOWER_LIMB,
            posture = ExercisePosture.SUPINE,
            preparationSeconds = 10,
            sets = 2,
            endingSeconds = 10,
            holdSeconds = 2,
            requiredEquipment = setOf(ExerciseEquipment.FLAT_BED_OR_MAT),
            beforeStart = "先仰卧躺稳，双腿自然伸开，双手放在身旁。",
            demoSteps = listOf(
                "保持这条腿自然伸展，慢慢抬起来。",
                "舒服地停两秒，另一条腿留在原位。",
                "缓缓放回垫上。"
            ),
            stopStandard = "幅度量力而行，不用追求固定角度。",
            recoveryText = "双腿放回支撑面，放松；换侧后先重新躺稳。",
            cameraPlacement = "从练习腿一侧拍清髋、膝和脚踝，不用拍肩。"
        )
    )

    /**
     * Scans `guides` front to back and returns the first entry whose id equals the argument
     * exactly, or null when none match. There is no trimming, parsing or prefix matching. For
     * example, find("11.1") stops at the first entry and returns 双腿开合走, not the "11.10" entry.
     * find("11.01"), find(" 11.1") and find("") all return null. Because the ids are distinct, the
     * first match is also the only match. If a duplicate id were added, the earlier-listed entry
     * would shadow the later one. Each call compares against at most 14 ids.
     */
    fun find(id: String): MixedExerciseGuide? = guides.find { it.id == id }
}
