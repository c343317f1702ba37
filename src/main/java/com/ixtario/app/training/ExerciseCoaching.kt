/*
 * Builds the coaching text that the screen shows and the voice reads for an exercise, picked from
 * the session state. Most lookups check sources in the same order: the exercise's contentGuide
 * first, then its UpperLimbCatalog or MixedExerciseCatalog entry, then the built-in maps here.
 * text walks the session phases to choose one piece of wording. sentences joins the pieces into
 * period-ended sentences, and spoken passes the result through speech to drop the seconds
 * countdown. Several fallbacks call getValue, so an exercise with no guide and no catalog entry
 * needs a key in those maps, or the call throws.
 */
package com.ixtario.app.training

/**
 * 训练语音教练。语音与屏幕共用句子和停顿。
 */
object ExerciseCoaching {
    /**
     * Keyed both by plain exercise ids such as "shoulder" and by catalog numbers such as "1.1.1",
     * because movement tries the catalog number before the raw id.
     */
    private val movementByKey = mapOf(
        "shoulder" to "双手从身旁向两侧抬，像展开翅膀。抬到肩膀不用耸起的位置，稳住，再沿两侧慢慢放下。",
        "touch-ear" to "听到左手，就弯左肘，把左手送向右耳；听到右手就反过来。不必碰到，手回到腿上再换。",
        "wrist" to "双掌轻合，指尖朝上，双肘留在桌上。两手一起向前倾一点，再转回指尖朝上。",
        "w-extension" to "双手轻握，弯起两肘，让双臂像个W。身体微微前倾，双臂一起抬到不耸肩的位置，稳住再放下。",
        "hand-clasp" to "双手在腿前扣好，慢慢伸肘，把交握的手举向头顶。不必举过头，稳住，再沿原路放回腿上。",
        "squat" to "两手扶稳，臀部向后坐，同时弯膝。蹲到脚跟仍踩稳的位置，再用双腿慢慢站起来。",
        "lunge" to "一只脚往前迈一小步，前膝弯一点，脚掌踩稳。推地站起，把前脚收回，再换另一条腿。",
        "bridge" to "两脚踩稳垫面，慢慢把臀部抬离垫子。到腰背舒服的高度停五秒，再从上往下轻轻放回。",
        "1.1.1" to "两手在胸前交握，一起朝天花板推，推到两肘自然伸开，不用锁直。稳住，再弯肘收回胸前。",
        "1.1.2" to "两手交握，从大腿上方抬起，向头顶画弧。到肩膀舒服的位置就停，不必碰垫子，再沿弧线回来。",
        "1.1.3" to "同伴托好双臂后，把双手轻放头后，让两肘向两旁打开，落在软垫上就好。不向下压；想放下时先请同伴接稳。",
        "1.1.4" to "胸前两手交握，一起向正前方推。伸到背还能贴着椅背的位置，稳住，再弯肘收回胸前。",
        "1.1.6" to "两手交握，从胸前往前上方够。手伸出去、身体不跟过去，够到舒服的位置，再把手收回胸前。",
        "1.1.8" to "一手从下面托住另一只手肘。被托这一侧的肩往耳朵方向轻提一点，头不动；停稳，再慢慢放下肩。",
        "1.2.1" to "双手握棒，从身前把棒举起，再往头顶方向画弧。到肩膀舒服的位置停下，再把棒沿原路带回来。",
        "1.2.2" to "两手握住横棒，从胸口正上方一起移向练习的一侧。移到身体还不用翻转的位置，再把棒带回胸口正上方。",
        "1.2.7" to "一只手按住布，沿桌面向前擦。擦到上身不用跟着前倾的位置，再用这只手把布擦回身前。",
        "1.2.8" to "两手握棒，从腿前往前、往上举。举到背不用向后仰的位置，停稳，再慢慢把棒放回腿前。",
        "1.2.9" to "一只手掌贴墙，另一只手托住贴墙侧的手肘。慢慢伸开这个手肘，不要顶到底，再轻轻弯回起点。",
        "1.2.10" to "请同伴托着戴手板的手臂。用这只手向同伴给的目标伸过去，靠近就好，再收回胸前，等下一个目标。",
        "1.2.11" to "坐稳，请同伴托住戴手板的手臂。用这只手向目标伸，身体不离开座位，靠近就收回身前。",
        "1.3.1" to "把练习手臂伸向天花板。先向头顶够一点再回正中，然后依次向内、向外、向脚够；每次都先回中间。",
        "1.3.3" to "一条手臂放在身旁，手掌轻轻转开。让整条手臂贴着垫子向侧面滑，到肩膀舒服的位置，再滑回身旁。",
        "1.3.7" to "把练习侧的手从同侧髋旁绕向腰后。胸口仍朝前，手到哪儿算哪儿，再沿原路放回腿上。",
        "1.3.9" to "一手轻托另一只手，让被托的手从腕部慢慢画小圈，前臂留在垫上。画回起点停稳，再换方向。",
        "1.3.10" to "一只手放在球上，另一手在旁护住。把球沿桌面向前滚一点，身体不用追，再慢慢带回身前。",
        "1.3.11" to "一只手按住布，先往上擦到不用踮脚的位置，再擦回起点。接着向旁边擦一小段，再回中间。",
        "1.4.1" to "两手握稳轻哑铃，从身体两旁向正前方抬。最多接近肩高，不用后仰；稳住，再慢慢放回身旁。",
        "1.4.2" to "把练习侧手肘弯起来，留在身体旁侧。让前臂绕着肘往上转，到不用耸肩的位置，再慢慢转回来。",
        "1.4.3" to "前臂贴着垫子，握轻哑铃的手伸出垫边，手背朝上。只从手腕抬起手背一点，再慢慢放回原位。",
        "1.4.4" to "握稳轻哑铃，肘靠住支撑。像转钥匙一样，慢慢转动前臂，让掌心翻向一侧，到舒服的位置再转回来。",
        "1.4.6" to "两臂向两旁伸成一横，拇指朝上。两臂一起轻轻离垫一点，肩膀不往耳朵挤，再慢慢放回垫面。",
        "1.4.7" to "两臂向斜前方伸成Y，接着弯肘，把肘向身体两旁收成W。停稳，再慢慢把两臂伸回Y。",
        "1.4.8" to "身体前倾，双臂先垂下，再向左右两旁展开成一横。到不用耸肩的高度稳住，然后慢慢放下双臂。",
        "1.4.9" to "从前倾、双手下垂开始，把两臂往斜前方展开成Y。到肩膀仍放松的位置稳住，再沿原路放下。",
        "1.4.11" to "身体前倾，掌心向上，两肘弯着。把两侧前臂向外展开，到上身仍稳的位置停一停，再慢慢向内收回。",
        "1.4.12" to "两手贴墙，肘保持自然伸开。手掌不挪，只把两肩轻轻向前送一点，再让肩膀放松回去，不做屈肘推墙。",
        "11.1" to "左脚向左迈一小步，右脚再向右迈。双脚打开到站得稳的宽度，再依次收回，不用跳。",
        "11.8" to "抬起左膝，让右手靠近左膝，不必拍到。左脚落稳，双臂打开，再换右膝和左手。",
        "11.9" to "双肘弯着，双手留在胸前。抬起一侧膝盖，到上身不用后仰的位置，脚落稳，再换另一条腿。",
        "11.10" to "左膝抬起，让左肘靠近左膝，不必碰到。左脚落稳，再换右肘靠近右膝。",
        "4.1.3" to "保持一腿弯、一腿直，把头和双肩一起轻抬离垫一点。舒服就停五秒，继续呼吸，再把头肩慢慢放回。",
        "4.4.5" to "双脚跟放稳在球上，不把球蹬走。慢慢把臀部抬离垫面一点，舒服就停两秒，再把臀部轻轻放回。",
        "2.4.1" to "用一只手的拇指，依次轻碰食指、中指、无名指、小指的指尖。每碰一指先松开，不用捏紧。",
        "2.4.2" to "一手四指自然张开，让这只手的拇指横过掌心，靠近小指根部。靠近就好，再把拇指慢慢张开。",
        "2.1.6" to "双肘留在桌上，两掌轻合，指尖朝上。让双手一起向前转一点，再转回指尖朝上的位置。",
        "2.1.4" to "一只手平放桌上，另一只手从它的指端轻轻抚到手腕。不用加压；到手腕就松开，再回指端。",
        "3.3.4" to "一侧大腿留在椅面上，慢慢伸膝，把这只脚往前抬。到坐得稳的位置停两秒，再弯膝把脚放回地面。",
        "3.3.8" to "侧躺，下侧腿弯着，用上侧腿向上轻抬一点。身体不向后翻，舒服就停两秒，再把腿轻轻放回。",
        "3.3.9" to "趴稳，保持练习腿伸开，让这条腿轻轻抬离垫面一点。腰不用跟着抬，停两秒，再把腿放回垫上。",
        "3.3.2" to "仰卧，一条腿留在垫上，另一条腿伸着膝慢慢向上抬。到舒服的高度停两秒，再把整条腿缓缓放回。"
    )
    /**
     * Public step tips, held only for the eight plain ids that also appear in correctionSupport
     * and recovery.
     */
    val details = mapOf(
        "shoulder" to listOf(
            "背部保持平直，双臂向两侧缓慢抬起。",
            "手肘自然伸展，肩膀放松，不要耸肩。",
            "肩胛轻轻向内收拢，保持自然呼吸。",
            "保持舒适高度，不需要追求抬得更高。"
        ),
        "touch-ear" to listOf(
            "坐稳，背部保持平直，不扭转身体。",
            "手臂轻轻抬起，不勉强触碰耳朵。",
            "放下时放松肩膀，保持自然呼吸。",
            "跟随左右提示，慢慢来就好。"
        ),
        "wrist" to listOf(
            "指尖到掌根轻轻相对，不用用力挤压。",
            "合拢的双手慢慢向前倾，再回到中间。",
            "只做到舒适幅度，有麻木或疼痛就停止。",
            "前臂放松，保持自己的节奏。"
        ),
        "w-extension" to listOf(
            "双臂呈W形，双手轻握，肩膀放松。",
            "肩胛轻轻向下、向内收拢，不要耸肩。",
            "屈髋屈膝，身体适度前倾，背部保持平直。",
            "膝盖与脚尖朝前，保持自然呼吸，不要仰头。"
        ),
        "hand-clasp" to listOf(
            "坐稳并靠好椅背，双手十指轻轻相扣。",
            "双肘缓慢伸展，不要突然向上用力。",
            "双手抬到舒适位置，不勉强举过头顶。",
            "背部靠好椅背，保持呼吸，不要憋气。"
        ),
        "squat" to listOf(
            "扶稳前方支撑物，臀部缓慢向后移。",
            "膝盖与脚尖同向，避免向内靠拢。",
            "背部保持平直，只蹲到舒适位置。",
            "缓慢站起，保持控制，不追求蹲得更深。"
        ),
        "lunge" to listOf(
            "迈步后重心缓慢移向前腿，不追求大步幅。",
            "躯干保持平稳，避免左右扭转。",
            "缓慢屈腿后还原，再换另一侧。",
            "需要时扶稳支撑物，站立不稳就停止。"
        ),
        "bridge" to listOf(
            "仰卧屈膝，双脚踩稳，双手放身体两侧。",
            "膝盖与脚同向，缓慢抬起臀部。",
            "保持舒适高度，不强行顶高或只用腰部发力。",
            "保持自然呼吸，听到休息提示后缓慢放下。"
        )
    )
    /**
     * For a guided exercise the completion motion and the optional hold text are joined, and a
     * null hold is dropped as blank. Otherwise the key is the UpperLimbCatalog number, then the
     * MixedExerciseCatalog number, then the id itself.
     */
    fun movement(exercise: ExerciseDefinition): String {
        val guide = exercise.contentGuide
        if (guide != null) return sentences(exercise.completionMotion, guide.hold.orEmpty())
        val key = UpperLimbCatalog.find(exercise.id)?.number
            ?: MixedExerciseCatalog.find(exercise.id)?.number
            ?: exercise.id
        // getValue throws NoSuchElementException when the resolved key has no entry in
        // movementByKey.
        return movementByKey.getValue(key)
    }
    /**
     * Guided exercises use their steps text. Otherwise the upper-limb preparation, then the mixed
     * beforeStart, and last the completion motion.
     */
    fun preparation(exercise: ExerciseDefinition): String {
        if (exercise.contentGuide != null) return exercise.steps
        return UpperLimbCatalog.find(exercise.id)?.preparation
            ?: MixedExerciseCatalog.find(exercise.id)?.beforeStart
            ?: exercise.completionMotion
    }
    /**
     * Shown before any session state exists. Guided exercises return only their steps, with no
     * camera hint.
     */
    fun setup(exercise: ExerciseDefinition): String {
        if (exercise.contentGuide != null) return exercise.steps
        val prep = preparation(exercise)
        // The upper-limb camera text comes from UpperLimbGuidance by catalog number. Only bridge
        // and wrist get their own built-in placement, and every other id gets the generic front-on
        // hint.
        val cameraText = UpperLimbCatalog.find(exercise.id)?.let { UpperLimbGuidance.camera(it.number) }
            ?: MixedExerciseCatalog.find(exercise.id)?.cameraPlacement
            ?: when (exercise.id) {
                "bridge" -> "把设备放在身体侧面，拍清肩、髋、膝和脚踝。"
                "wrist" -> "把设备放在桌前侧，拍清双手和前臂。"
                else -> "把设备放在正前方稍偏侧，调整距离，让练习部位完整入镜。"
            }
        return sentences(prep, cameraText)
    }
    /**
     * Rotated through in text every 20 seconds of elapsed time, during odd 10-second blocks.
     */
    private val encouragement = listOf(
        "按自己的节奏慢慢来。",
        "不用着急，小幅度也可以。",
        "保持自然呼吸，不必勉强。",
        "不舒服时随时停下来。",
        "留意自己的感受，量力而行。",
        "肩膀放松，不要憋气。"
    )
    /**
     * Read with [] during correction, so a missing id adds nothing. Read with getValue in the
     * plain valid branch, so a missing id throws there.
     */
    private val correctionSupport = mapOf(
        "shoulder" to "慢慢调整双臂，保持自然呼吸，不必勉强。",
        "touch-ear" to "先坐稳，不要为了碰到耳朵扭转身体。",
        "wrist" to "前臂放松，不用力挤压双手。",
        "w-extension" to "先放松肩膀，再缓慢调整双臂，避免耸肩。",
        "hand-clasp" to "坐稳并贴靠椅背，慢慢调整手臂。",
        "squat" to "始终扶稳支撑物，膝盖与脚尖同向。",
        "lunge" to "需要时扶稳支撑物，慢慢调整步幅。",
        "bridge" to "保持自然呼吸，不强行顶高。"
    )
    /**
     * Last fallback of recovery(), which looks it up with getValue.
     */
    private val recovery = mapOf(
        "shoulder" to "双臂沿两侧慢慢放下，让肩膀松下来。",
        "touch-ear" to "把手慢慢放回腿上，坐稳，放松肩膀。",
        "wrist" to "双手回到中间，轻轻分开，放在桌上休息。",
        "w-extension" to "慢慢放下双臂，再站直，双脚站稳。",
        "hand-clasp" to "双手沿原路慢慢放回腿上，再松开双手。",
        "squat" to "扶稳支撑，慢慢站直，站稳后再放松腿部。",
        "lunge" to "慢慢收回迈出的脚，双脚站稳，再放松。",
        "bridge" to "把臀部慢慢放回垫上，双脚放稳，让腰背放松。"
    )
    fun recovery(exercise: ExerciseDefinition): String = exercise.contentGuide?.rest
        ?: UpperLimbCatalog.find(exercise.id)?.securedTextAfterMovement
        ?: MixedExerciseCatalog.find(exercise.id)?.recoveryText
        ?: recovery.getValue(exercise.id)
    fun ending(exercise: ExerciseDefinition): String {
        // A guided exercise ends on its finish text alone, with no closing phrase.
        exercise.contentGuide?.let { return it.finish }
        // These four ids get a fixed rest line. All others reuse recovery().
        val rest = when (exercise.id) {
            "exercise-3-3-2" -> "双腿放回支撑面，慢慢放松。"
            "exercise-3-3-4" -> "双脚放稳，让腿部松下来。"
            "exercise-3-3-8" -> "把上侧腿放回有支撑的位置，慢慢放松。"
            "exercise-3-3-9" -> "腿轻轻放回垫面，保持自然呼吸。"
            else -> recovery(exercise)
        }
        // floorMod keeps the index in 0..3 even for a negative hashCode, so the same id always
        // gets the same closing line. For example, a hash of -3 gives index 1.
        val ending = listOf(
            "本次练习结束了，辛苦了，慢慢放松。",
            "这一段练习完成了，谢谢你的投入，先歇一歇。",
            "今天又为自己留出了练习时间，辛苦了，安心休息一下。",
            "本次跟练到这里，不用赶着起身，慢慢放松。"
        )[Math.floorMod(exercise.id.hashCode(), 4)]
        return sentences(rest, ending)
    }

    /**
     * Checks run in a fixed order, and the first match wins: no state, then preparing, then
     * finished, then ending rest, then movement intro, then valid active. Any other case shows the
     * raw feedback.
     */
    fun text(exercise: ExerciseDefinition, state: ExerciseSessionState?): String {
        if (state == null) return setup(exercise)
        if (state.phase == ExercisePhase.PREPARING) {
            // With remainingSeconds 5 the movement is previewed. With 6 the preparation is still
            // shown.
            return if (state.remainingSeconds <= 5) movement(exercise) else preparation(exercise)
        }
        if (state.phase == ExercisePhase.FINISHED) return ending(exercise)
        // Only rest that carries the ending flag gets the wrap-up text. Other rest falls through
        // to the later checks.
        if (state.ending && state.phase == ExercisePhase.REST) {
            exercise.contentGuide?.let { return it.finish }
            return sentences("练习时间到了", recovery(exercise), "不用着急，慢慢放松")
        }
        // The movement is reintroduced only when no correction or hold countdown is running, and
        // only if the pose is valid or the feedback already equals the movement text.
        if (state.introduceMovement && !state.needsCorrection && state.holdRemainingSeconds == null &&
            (state.valid || state.feedback == movement(exercise))
        ) return movement(exercise)
        if (state.phase == ExercisePhase.ACTIVE && state.valid) {
            // 有下一轮提示时，先说提示，再接当前反馈。
            if (!state.needsCorrection && state.nextCycleCue != null) {
                // spoken builds this same cue-plus-feedback pair directly when no intro or hold is
                // active.
                return sentences(state.nextCycleCue, state.feedback)
            }
            // Guided and catalog exercises stop here with bare feedback. Only the built-in ids
            // reach the rotating support below.
            exercise.contentGuide?.let { return state.feedback }
            // 有目录条目的练习只显示当前反馈。
            UpperLimbCatalog.find(exercise.id)?.let { return state.feedback }
            MixedExerciseCatalog.find(exercise.id)?.let { return state.feedback }
            // Clamped at 0 so that a remainingSeconds above durationSeconds cannot give negative
            // blocks.
            val elapsed = (exercise.durationSeconds - state.remainingSeconds).coerceAtLeast(0)
            if (state.needsCorrection) {
                // This cycles every 10 seconds. Elapsed 0–9 shows the feedback alone, 10–19 adds
                // the support line, and 20–29 adds the stop warning. At 30 the cycle starts again.
                return when ((elapsed / 10) % 3) {
                    0 -> state.feedback
                    1 -> sentences(state.feedback, correctionSupport[exercise.id].orEmpty())
                    else -> sentences(state.feedback, "出现疼痛或不适，请停止练习")
                }
            }
            if (state.holdRemainingSeconds != null) {
                // reps % 3 picks the hold line, so reps 4 gives the second line.
                return sentences(
                    state.feedback,
                    listOf(
                        "不着急，稳住这一小段。",
                        "以舒服为准，不必再加大幅度。",
                        "按自己的节奏来，不用勉强。"
                    )[state.reps % 3]
                )
            }
            // Even 10-second blocks add correctionSupport, and odd blocks add encouragement. For
            // example, elapsed 35 is block 3, which picks encouragement[1]. Elapsed 130 is block
            // 13, which picks encouragement[6 % 6 = 0].
            val support = if ((elapsed / 10) % 2 == 0) correctionSupport.getValue(exercise.id)
            else encouragement[(elapsed / 20) % encouragement.size]
            return sentences(state.feedback, support)
        }
        return state.feedback
    }
    /**
     * Blank parts are skipped, so sentences("练习时间到了", "") gives "练习时间到了。". When every part is
     * blank, the result is an empty string.
     */
    fun sentences(vararg parts: String): String {
        // 每段去掉结尾标点后以句号收尾，再把连续标点合并成一个句号。
        val joined = parts.filterNot { it.isBlank() }
            .joinToString("") { it.trim().trimEnd('。', '；', '，', ';', '.', ' ') + "。" }
        // This also catches runs inside a part. For example, "稳住，；再" becomes "稳住。再".
        return joined.replace(Regex("[。；，;]{2,}"), "。")
    }
    /**
     * Removes every "，" followed by digits and "秒", so "稳住，5秒。" is read as "稳住。".
     */
    fun speech(text: String): String =
        text.replace(Regex("，\\d+秒"), "")

    /** 语音播报：去掉“，N秒”计时；连续轮次直接念下一轮提示和当前反馈。 */
    fun spoken(exercise: ExerciseDefinition, state: ExerciseSessionState?): String =
        speech(
            if (state?.phase == ExercisePhase.ACTIVE && state.valid &&
                !state.needsCorrection && state.nextCycleCue != null &&
                !state.introduceMovement && state.holdRemainingSeconds == null
            ) sentences(state.nextCycleCue, state.feedback)
            else text(exercise, state)
        )
}
