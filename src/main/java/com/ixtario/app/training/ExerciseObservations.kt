/*
 * Builds, for any exercise id, a description of how the camera observes that exercise: its
 * movement pattern, the joints it watches, how sides are handled, the observation mode, the camera
 * view, and text for its pass threshold and its limits. forId tries three sources in turn: the
 * upper-limb catalog, then the mixed catalog, then a fixed set of built-in ids. It returns from
 * the first source that matches, so an id found in more than one source takes the earlier source's
 * profile. The private maps and the branch conditions are keyed by catalog number, not by id.
 */
package com.ixtario.app.training

/**
 * Holds no mutable state of its own; its members are read-only maps and functions of their
 * arguments.
 */
object ExerciseObservations {

    /**
     * Maps each upper-limb catalog number to a movement pattern, and forId reads it with getValue.
     * Any number UpperLimbCatalog returns that is missing here throws NoSuchElementException.
     * Several numbers share a pattern; for example, "1.1.1", "1.1.4" and "1.1.6" all map to
     * ELBOW_REACH.
     */
    private val upperMovements = mapOf(
        "1.1.1" to MovementPattern.ELBOW_REACH,
        "1.1.2" to MovementPattern.ARM_OVERHEAD,
        "1.1.3" to MovementPattern.SUPPORTED_OPEN,
        "1.1.4" to MovementPattern.ELBOW_REACH,
        "1.1.6" to MovementPattern.ELBOW_REACH,
        "1.1.8" to MovementPattern.SHOULDER_SHRUG,
        "1.2.1" to MovementPattern.ARM_OVERHEAD,
        "1.2.2" to MovementPattern.ARM_SIDE_SLIDE,
        "1.2.7" to MovementPattern.ELBOW_REACH,
        "1.2.8" to MovementPattern.ARM_OVERHEAD,
        "1.2.9" to MovementPattern.ELBOW_REACH,
        "1.2.10" to MovementPattern.ARM_MULTIDIRECTION,
        "1.2.11" to MovementPattern.ARM_MULTIDIRECTION,
        "1.3.1" to MovementPattern.ARM_MULTIDIRECTION,
        "1.3.3" to MovementPattern.ARM_SIDE_SLIDE,
        "1.3.7" to MovementPattern.ARM_BEHIND_BACK,
        "1.3.9" to MovementPattern.WRIST_CIRCLE,
        "1.3.10" to MovementPattern.ELBOW_REACH,
        "1.3.11" to MovementPattern.ARM_MULTIDIRECTION,
        "1.4.1" to MovementPattern.ARM_FORWARD_RAISE,
        "1.4.2" to MovementPattern.FOREARM_TURN,
        "1.4.3" to MovementPattern.WRIST_EXTEND,
        "1.4.4" to MovementPattern.FOREARM_TURN,
        "1.4.6" to MovementPattern.ARM_SIDE_RAISE,
        "1.4.7" to MovementPattern.Y_TO_W,
        "1.4.8" to MovementPattern.ARM_SIDE_RAISE,
        "1.4.9" to MovementPattern.ARM_OVERHEAD,
        "1.4.11" to MovementPattern.ELBOW_OPEN,
        "1.4.12" to MovementPattern.STRAIGHT_ARM_PUSH,
    )

    /**
     * Does the same for MixedExerciseCatalog numbers, which come in both two-part and three-part
     * forms. forId later uses their prefixes ("11.", "3.", "4.") to choose joints and laterality.
     */
    private val mixedMovements = mapOf(
        "11.1" to MovementPattern.STEP_OPEN_CLOSE,
        "11.8" to MovementPattern.HAND_KNEE,
        "11.9" to MovementPattern.ALTERNATE_KNEE,
        "11.10" to MovementPattern.ELBOW_KNEE,
        "4.1.3" to MovementPattern.SMALL_CURL,
        "4.4.5" to MovementPattern.HIP_LIFT,
        "2.4.1" to MovementPattern.FINGER_SEQUENCE,
        "2.4.2" to MovementPattern.THUMB_OPPOSITION,
        "2.1.6" to MovementPattern.PALM_TURN,
        "2.1.4" to MovementPattern.HAND_STROKE,
        "3.3.4" to MovementPattern.KNEE_EXTEND,
        "3.3.8" to MovementPattern.SIDE_LEG_LIFT,
        "3.3.9" to MovementPattern.PRONE_LEG_LIFT,
        "3.3.2" to MovementPattern.STRAIGHT_LEG_LIFT,
    )

    /**
     * Only SHRUG gets the smaller value: 0.06, against 0.25 for every other path. These are the
     * same figures that the upper-limb descriptions in forId quote.
     */
    internal fun upperThreshold(path: UpperPath): Double = if (path == UpperPath.SHRUG) 0.06 else 0.25

    /**
     * Any number not listed falls to 0.15. "3.3.4" returns 20.0, which its description gives as a
     * 20° knee-angle change, so that value is not on the same scale as the ratios beside it.
     */
    internal fun mixedThreshold(number: String): Double = when (number) {
        "11.1" -> 0.35
        "3.3.2", "3.3.8" -> 0.10
        "3.3.4" -> 20.0
        "3.3.9" -> 0.06
        "4.1.3" -> 0.08
        "4.4.5" -> 0.12
        else -> 0.15
    }

    /** Looks the id up in the upper-limb catalog, then the mixed catalog, then the built-in exercises. */
    fun forId(id: String): ExerciseObservation {
        val upper = UpperLimbCatalog.find(id)
        if (upper != null) {
            // The path comes from the exercise's number. A null path selects the guidance-only
            // threshold text and GUIDED mode. It also selects the 2D occlusion limit, unless an
            // earlier validationLimit case matches first.
            val path = UpperLimbTracker.pathFor(upper.number)
            // Gives the threshold text for each tracking path. EXTEND and LATERAL each carry a
            // separate text for one specific number ("1.2.9" and "1.2.2").
            val thresholdDescription = when (path) {
                UpperPath.RAISE -> "肩角较起点增加22.5°，对应方向的手腕位移增加0.25躯干长度，保持后回位。"
                UpperPath.EXTEND -> if (upper.number == "1.2.9") "肘角较起点增加22.5°，回到10%特征容差内。" else "肘角较起点增加22.5°且腕肩距离增加0.25躯干长度，保持后回到起点。"
                UpperPath.LATERAL -> if (upper.number == "1.2.2") "双腕中点横向移动0.25躯干长度，回到0.10范围内。" else "肩角变化22.5°且手腕横向移动0.25躯干长度，保持后回位。"
                UpperPath.FOREARM -> "手腕相对肘部沿躯干轴移动0.25躯干长度，肘部保持稳定。"
                UpperPath.OPEN_ELBOWS -> "保持屈肘，腕肘横向距离增加0.25躯干长度，保持后收回。"
                UpperPath.Y_TO_W -> "肘角和肩角均较Y形起点减小22.5°，保持后回到Y形。"
                UpperPath.SHRUG -> "肩髋距离/头髋距离较起点增加0.06，头部稳定，保持后下降回位。"
                UpperPath.REACH -> "手腕在身体坐标平面的位移达到0.25躯干长度，回位到0.10以内。"
                null -> "仅按引导卡分阶段提示；不以时间倒计时冒充动作完成。"
            }
            // Lists extra equipment by number. Any number not listed here, such as "1.1.1", gets
            // an empty set.
            val equipment = when (upper.number) {
                "1.1.3" -> setOf(ExerciseEquipment.SOFT_SUPPORT)
                "1.1.4" -> setOf(ExerciseEquipment.BACKREST)
                "1.2.1" -> setOf(ExerciseEquipment.LIGHT_ROD)
                "1.2.2" -> setOf(ExerciseEquipment.LIGHT_ROD)
                "1.2.7" -> setOf(ExerciseEquipment.TABLE, ExerciseEquipment.CLOTH)
                "1.2.8" -> setOf(ExerciseEquipment.LIGHT_ROD)
                "1.2.9" -> setOf(ExerciseEquipment.FIXED_WALL)
                "1.2.10" -> setOf(ExerciseEquipment.HAND_BOARD)
                "1.2.11" -> setOf(ExerciseEquipment.HAND_BOARD)
                "1.3.9" -> setOf(ExerciseEquipment.TABLE, ExerciseEquipment.SOFT_SUPPORT)
                "1.3.10" -> setOf(ExerciseEquipment.TABLE, ExerciseEquipment.EXERCISE_BALL)
                "1.3.11" -> setOf(ExerciseEquipment.FIXED_WALL, ExerciseEquipment.CLOTH)
                "1.4.1" -> setOf(ExerciseEquipment.LIGHT_DUMBBELL)
                "1.4.3" -> setOf(ExerciseEquipment.TABLE, ExerciseEquipment.SOFT_SUPPORT, ExerciseEquipment.LIGHT_DUMBBELL)
                "1.4.4" -> setOf(ExerciseEquipment.TABLE, ExerciseEquipment.SOFT_SUPPORT, ExerciseEquipment.LIGHT_DUMBBELL)
                "1.4.12" -> setOf(ExerciseEquipment.FIXED_WALL)
                else -> emptySet()
            }
            // Builds the upper-limb profile. Only this branch sets requiresCompanion and
            // additionalEquipment; the other two branches leave both to the constructor's
            // defaults.
            return ExerciseObservation(
                movement = upperMovements.getValue(upper.number),
                joints = when {
                    // The first matching case wins, so a handOnly exercise gets only elbow and
                    // wrist even if its number is "1.2.9". "1.2.9" drops the hip. "1.1.8", mapped
                    // to SHOULDER_SHRUG, adds HEAD, giving shoulder, elbow, wrist, hip and head.
                    upper.handOnly -> setOf(ObservedJoint.ELBOW, ObservedJoint.WRIST)
                    upper.number == "1.2.9" -> setOf(ObservedJoint.SHOULDER, ObservedJoint.ELBOW, ObservedJoint.WRIST)
                    else -> setOf(ObservedJoint.SHOULDER, ObservedJoint.ELBOW, ObservedJoint.WRIST, ObservedJoint.HIP) +
                        if (upper.number == "1.1.8") setOf(ObservedJoint.HEAD) else emptySet()
                },
                laterality = when {
                    // The numbers listed here are treated as using both arms together. Any other
                    // upper-limb number, for example "1.3.7", is SINGLE.
                    upper.number in setOf("1.1.1", "1.1.2", "1.1.3", "1.1.4", "1.1.6", "1.1.8", "1.2.1", "1.2.2", "1.2.8", "1.4.1", "1.4.6", "1.4.7", "1.4.8", "1.4.9", "1.4.11", "1.4.12") -> ExerciseLaterality.BOTH
                    else -> ExerciseLaterality.SINGLE
                },
                mode = if (path == null) ObservationMode.GUIDED else ObservationMode.POSE_CYCLE,
                cameraView = UpperLimbGuidance.camera(upper.number),
                poseThreshold = thresholdDescription,
                validationLimit = when {
                    // The first matching case wins, so a handOnly exercise reports the missing
                    // hand landmarks even when its path is null. The generic 2D text applies only
                    // when the path exists and no specific case matches.
                    upper.handOnly -> "身体模型没有掌指关节点，不能判断腕屈伸角或接触压力。"
                    upper.number in setOf("1.2.10", "1.2.11") -> "不能识别同伴目标、支撑力度及手板固定情况。"
                    upper.number in setOf("1.4.6", "1.4.12") -> "不能可靠量化小幅离垫、肩胛前送或墙面受力；角度仅供观察。"
                    path == null -> "遮挡或三维旋转不能由当前二维视角可靠判定。"
                    else -> "二维相对起点识别门槛，不是个人应达到的活动范围；不测器械重量或接触力。"
                },
                requiresCompanion = upper.number in setOf("1.1.3", "1.2.10", "1.2.11"),
                additionalEquipment = equipment,
            )
        }

        // Reached only when the upper-limb catalog has no entry for the id.
        val mixed = MixedExerciseCatalog.find(id)
        if (mixed != null) {
            // Among the mapped numbers, the else case covers "3.3.2", "3.3.8" and "3.3.9". It
            // embeds mixedThreshold, so "3.3.9" reads 0.06 and "3.3.8" reads 0.1 of the starting
            // leg length.
            val thresholdDescription = when (mixed.number) {
                "11.1" -> "双踝间距增加0.35起始平均大腿长度；先检测单脚迈步，不能双脚同时跳起。"
                "11.8" -> "抬膝变化大于0.20起始平均大腿长度，对侧腕与膝距离小于0.35，回位后交替。"
                "11.9" -> "抬膝变化大于0.20起始平均大腿长度，可见的手臂才检查屈肘，回位后交替。"
                "11.10" -> "抬膝变化大于0.20起始平均大腿长度，同侧肘膝距离小于0.65，回位后交替。"
                "2.1.4" -> "仅按动作阶段提示，不给接触压力或旋转达标结论。"
                "2.1.6" -> "仅按动作阶段提示，不给接触压力或旋转达标结论。"
                "2.4.1" -> "以腕和掌缘定位；只检查拇指和当前目标指尖；拇指尖依次距四指尖小于0.30掌宽，松开大于0.50，靠近300ms、松开400ms。"
                "2.4.2" -> "拇指尖距小指根小于0.45掌宽，张开大于0.80，靠近300ms、张开400ms。"
                "3.3.4" -> "膝角较坐稳起点增加20°，大腿不上抬；回位变化小于9°。"
                "4.1.3" -> "肩相对髋的侧面抬升特征增加0.08躯干长度，保持5秒后回位。"
                "4.4.5" -> "髋部相对肩部抬升0.12躯干长度，保持2秒后回位；不判断球是否受控。"
                else -> "踝相对髋部抬升超过起始腿段总长的${mixedThreshold(mixed.number)}，膝角至少140°，保持2秒后回位。"
            }
            // In both joints and mode, handTracking is checked before guidedOnly. An entry flagged
            // both ways is therefore a HAND_CYCLE watched at wrist and fingers.
            return ExerciseObservation(
                movement = mixedMovements.getValue(mixed.number),
                joints = if (mixed.handTracking) {
                    setOf(ObservedJoint.WRIST, ObservedJoint.FINGERS)
                } else if (mixed.guidedOnly) {
                    setOf(ObservedJoint.ELBOW, ObservedJoint.WRIST)
                } else if (mixed.number.startsWith("4.")) {
                    setOf(ObservedJoint.SHOULDER, ObservedJoint.HIP)
                } else {
                    // The remaining pose exercises add one joint chosen by number: the wrist for
                    // "11.8" (wrist–knee distance), the elbow for "11.10", nothing for "11.9", and
                    // the ankle for "11.1" and the "3.3" leg exercises.
                    setOf(ObservedJoint.HIP, ObservedJoint.KNEE) + when (mixed.number) {
                        "11.8" -> setOf(ObservedJoint.WRIST)
                        "11.9" -> emptySet()
                        "11.10" -> setOf(ObservedJoint.ELBOW)
                        else -> setOf(ObservedJoint.ANKLE)
                    }
                },
                laterality = when {
                    // The order of the prefix checks decides laterality. "11." alternates sides.
                    // "3." or hand tracking means one side. Everything else, such as "4.4.5",
                    // counts as both sides.
                    mixed.number.startsWith("11.") -> ExerciseLaterality.ALTERNATING
                    mixed.number.startsWith("3.") || mixed.handTracking -> ExerciseLaterality.SINGLE
                    else -> ExerciseLaterality.BOTH
                },
                mode = when {
                    mixed.handTracking -> ObservationMode.HAND_CYCLE
                    mixed.guidedOnly -> ObservationMode.GUIDED
                    else -> ObservationMode.POSE_CYCLE
                },
                cameraView = mixed.cameraPlacement,
                poseThreshold = thresholdDescription,
                validationLimit = "图像平面识别，不证明真实接触、受力、疼痛程度或个人安全幅度。",
            )
        }

        // Handles the built-in ids as a fallback. Any id not listed here throws
        // IllegalStateException with the message "Missing observation profile: " followed by the
        // id.
        val movement = when (id) {
            "shoulder" -> MovementPattern.ARM_SIDE_RAISE
            "w-extension" -> MovementPattern.ELBOW_OPEN
            "squat" -> MovementPattern.SQUAT
            "bridge" -> MovementPattern.HIP_LIFT
            "lunge" -> MovementPattern.LUNGE
            "wrist" -> MovementPattern.PALM_TURN
            "hand-clasp" -> MovementPattern.ARM_OVERHEAD
            "touch-ear" -> MovementPattern.EAR_REACH
            else -> null
        } ?: error("Missing observation profile: $id")
        // "wrist" and "touch-ear" have no text of their own and take the else text, which says
        // timed prompts are not counted as completions. These are also the two ids that get GUIDED
        // mode below.
        val threshold = when (id) {
            "shoulder" -> "肩角60–125°进入保持，低于或高于范围给方向提示；躯干横移检查。"
            "w-extension" -> "肘角105–135°、肩角40–85°进入保持。"
            "squat" -> "膝角至少160°为站立、不大于140°为下蹲，回到站立才计次；膝内收检查。"
            "bridge" -> "侧面肩髋膝角至少135°保持5秒，起始膝角45–150°。"
            "lunge" -> "双膝至少150°为还原，一侧小于95°且双侧差至少15°进入弓步，回位计次。"
            "hand-clasp" -> "双腕距离小于图像最长边的0.15，肘角大于150°、手腕高于头部进入保持。"
            else -> "按方向跟练；不将定时提示当作完成次数。"
        }
        // Only "squat" and "lunge" count cycles. "shoulder", "w-extension", "bridge" and
        // "hand-clasp" are POSE_HOLD. "touch-ear" and "lunge" alternate sides.
        return ExerciseObservation(
            movement = movement,
            joints = if (id in setOf("squat", "lunge", "bridge")) {
                // The lower-body ids watch hip, knee and ankle. "bridge" also adds the shoulder,
                // because its threshold is a shoulder–hip–knee angle.
                setOf(ObservedJoint.HIP, ObservedJoint.KNEE, ObservedJoint.ANKLE) +
                    if (id == "bridge") setOf(ObservedJoint.SHOULDER) else emptySet()
            } else {
                // Every other built-in id, including the guided "wrist" and "touch-ear", gets the
                // same four upper-body joints.
                setOf(ObservedJoint.SHOULDER, ObservedJoint.ELBOW, ObservedJoint.WRIST, ObservedJoint.HIP)
            },
            laterality = if (id in setOf("touch-ear", "lunge")) ExerciseLaterality.ALTERNATING else ExerciseLaterality.BOTH,
            mode = when (id) {
                "touch-ear", "wrist" -> ObservationMode.GUIDED
                "squat", "lunge" -> ObservationMode.POSE_CYCLE
                else -> ObservationMode.POSE_HOLD
            },
            cameraView = if (id == "bridge") "身体侧面，肩髋膝踝入镜。" else "前斜方，相关部位完整入镜。",
            poseThreshold = threshold,
            validationLimit = "沿用原版二维识别门槛，未经个人校准；不等于临床活动范围或安全保证。",
        )
    }
}
