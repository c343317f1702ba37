/*
 * Holds a fixed, in-memory catalog of upper-limb exercise guides and looks one up by its id. The
 * single list is the only state. It is built when the object is first accessed and is never
 * changed afterwards, so every call to find scans the same entries in the same order. Each entry
 * bundles a dotted id, a display name, and a level letter A, B or C. It also carries a posture,
 * preparation text, an ordered list of spoken movement steps, one cue for before the movement and
 * one for after, and a support summary whose parts are separated by a full-width slash.
 */
package com.ixtario.app.training

/**
 * Declared as a Kotlin object, so there is one shared instance. Its property initializer runs
 * once, on first access, as part of JVM class initialization, so callers on any thread see the
 * same fully built list and no setup call is needed before find.
 */
object UpperLimbCatalog {
    /**
     * Holds 29 entries in ascending section order from 1.1 through 1.4, with gaps in the last
     * number (1.1.5 and 1.1.7 are absent, for example). The ids are therefore labels, not
     * positions in the list. Each id appears once, which keeps find unambiguous; a duplicate id
     * would make the later entry unreachable through find. Every entry has three movement steps
     * except 1.3.1, which has four, one per reach direction, so a reader that assumed three steps
     * would drop the last one. listOf gives a read-only List view, so callers cannot add or remove
     * guides through this property.
     */
    val guides: List<UpperLimbGuide> = listOf(
        UpperLimbGuide(
            id = "1.1.1",
            name = "仰卧双手交握向上推伸",
            level = "A",
            posture = ExercisePosture.SUPINE,
            preparation = "先仰卧躺稳，头颈放在舒适的支撑上。双手在胸前轻轻交握，手肘自然弯曲。",
            voiceMovementSteps = listOf(
                "双手慢慢向天花板伸出去。",
                "到舒服的位置就好，自然呼吸。",
                "现在慢慢弯肘，把手收回胸前。"
            ),
            securedTextBeforeMovement = "手臂向上走，头仍轻放在垫上。",
            securedTextAfterMovement = "双手回到胸前，让手臂有支撑，再放松。",
            support = "仰卧／双臂／无器械"
        ),
        UpperLimbGuide(
            id = "1.1.2",
            name = "仰卧双手交握上举",
            level = "B",
            posture = ExercisePosture.SUPINE,
            preparation = "先仰卧躺稳，双手轻轻交握，放在大腿上方。",
            voiceMovementSteps = listOf(
                "双手从身前慢慢抬起来。",
                "继续向头顶方向画一个舒服的小弧，不必碰到垫子。",
                "沿原来的路线，慢慢放回身前。"
            ),
            securedTextBeforeMovement = "慢慢画弧，不用把手贴到垫上。",
            securedTextAfterMovement = "双手放稳在身前，松一松肩膀。",
            support = "仰卧／双臂／无器械"
        ),
        UpperLimbGuide(
            id = "1.1.3",
            name = "仰卧双手枕头舒展",
            level = "B",
            posture = ExercisePosture.SUPINE,
            preparation = "先请同伴帮忙躺稳，轻轻把双手放到头后，两侧手肘都有软垫支撑。没有同伴时先跳过。",
            voiceMovementSteps = listOf(
                "让两侧手肘自然打开，轻放在支撑上。",
                "舒服地停留一会儿，手不要拉头，也不用把肘往下压。",
                "准备结束时，请同伴先托稳手臂，再协助放回支撑处。"
            ),
            securedTextBeforeMovement = "让手肘落在支撑上，不需要往下压。",
            securedTextAfterMovement = "请同伴接稳双臂，慢慢放回支撑处，再放松。",
            support = "仰卧／双臂／肘下软垫／需协助摆位"
        ),
        UpperLimbGuide(
            id = "1.1.4",
            name = "坐姿双手交握前伸",
            level = "A",
            posture = ExercisePosture.SEATED,
            preparation = "先坐稳，背部轻靠椅背，双脚踩实。双手在胸前轻轻交握。",
            voiceMovementSteps = listOf(
                "双手慢慢向正前方伸出去。",
                "在舒服的位置稳一稳，不用把肘顶直。",
                "慢慢收回胸前，保持自己的节奏。"
            ),
            securedTextBeforeMovement = "背轻靠椅背，让双手向前走。",
            securedTextAfterMovement = "双手放在腿上，让肩膀松下来。",
            support = "坐姿／双臂／靠背椅"
        ),
        UpperLimbGuide(
            id = "1.1.6",
            name = "坐姿双手交握向前够取",
            level = "B",
            posture = ExercisePosture.SEATED,
            preparation = "先坐稳，双脚踩实，双手轻轻交握在胸前。",
            voiceMovementSteps = listOf(
                "双手向前上方慢慢伸出去。",
                "到舒服的位置就停，不必追求更远。",
                "沿原路慢慢收回胸前。"
            ),
            securedTextBeforeMovement = "胸口朝前，让双手带出方向。",
            securedTextAfterMovement = "双手回到腿上，放松手臂。",
            support = "坐姿／双臂／稳固座椅"
        ),
        UpperLimbGuide(
            id = "1.1.8",
            name = "坐姿托肘提肩",
            level = "B",
            posture = ExercisePosture.SEATED,
            preparation = "先坐稳，一只手从下方托住另一侧手肘，双臂放在身前。",
            voiceMovementSteps = listOf(
                "肩膀轻轻向上提一点。",
                "头留在原处，不用低头找肩膀。",
                "慢慢把肩膀放下来。"
            ),
            securedTextBeforeMovement = "不用低头去找肩膀。",
            securedTextAfterMovement = "双臂放回腿上，让肩膀放松。",
            support = "坐姿／双肩／无器械"
        ),
        UpperLimbGuide(
            id = "1.2.1",
            name = "仰卧双手持棒上举",
            level = "B",
            posture = ExercisePosture.SUPINE,
            preparation = "先仰卧躺稳，双手握稳轻棒，让棒横在身前，周围留出空间。",
            voiceMovementSteps = listOf(
                "双手一起把棒慢慢抬起来。",
                "向头顶方向移动到舒服的位置，不必碰到垫子。",
                "沿原路慢慢把棒放回身前。"
            ),
            securedTextBeforeMovement = "双手一起走，不用追求更高。",
            securedTextAfterMovement = "先把棒稳妥放好，再放松手臂。",
            support = "仰卧／双臂／轻棒"
        ),
        UpperLimbGuide(
            id = "1.2.2",
            name = "仰卧持棒向侧方移动",
            level = "B",
            posture = ExercisePosture.SUPINE,
            preparation = "先仰卧躺稳，双手约肩宽握住轻棒，把棒举到胸口正上方。",
            voiceMovementSteps = listOf(
                "从中间开始，带着棒慢慢向练习的一侧移动。",
                "身体留在原处，幅度小一点也可以。",
                "把棒慢慢带回中间。"
            ),
            securedTextBeforeMovement = "让棒向侧面走，身体留在原处。",
            securedTextAfterMovement = "回到中间后，把棒放稳在身前，再放松。",
            support = "仰卧／双臂／轻棒"
        ),
        UpperLimbGuide(
            id = "1.2.7",
            name = "坐姿向前擦桌",
            level = "A",
            posture = ExercisePosture.SEATED,
            preparation = "先坐稳，在面前铺好擦布，一只手轻放在布上。",
            voiceMovementSteps = listOf(
                "把布慢慢向前送。",
                "到舒服的位置就转回来，不用身体追着布。",
                "沿桌面慢慢擦回身前。"
            ),
            securedTextBeforeMovement = "让手在桌面上走，不必用身体追着布。",
            securedTextAfterMovement = "手和布停在身前，放松手臂。",
            support = "坐姿／单臂／稳桌、擦布"
        ),
        UpperLimbGuide(
            id = "1.2.8",
            name = "坐姿双手持棒上举",
            level = "B",
            posture = ExercisePosture.SEATED,
            preparation = "先坐稳，双脚踩实，两手握稳轻棒，把棒横放在腿前。",
            voiceMovementSteps = listOf(
                "双手一起把棒慢慢抬到身前，再向上举。",
                "到舒服的位置就好，不用向后仰。",
                "慢慢把棒放回腿前。"
            ),
            securedTextBeforeMovement = "坐稳再抬棒，不用仰身去够。",
            securedTextAfterMovement = "棒放稳后，再松一松肩膀。",
            support = "坐姿／双臂／轻棒、稳固座椅"
        ),
        UpperLimbGuide(
            id = "1.2.9",
            name = "站姿单手扶墙伸肘",
            level = "C",
            posture = ExercisePosture.STANDING,
            preparation = "面对固定墙面站稳，一只手掌贴墙，另一只手轻托练习侧手肘。",
            voiceMovementSteps = listOf(
                "手掌留在原处，慢慢伸开这一侧手肘。",
                "舒服就好，不要一下顶直。",
                "慢慢回到起点。"
            ),
            securedTextBeforeMovement = "慢慢伸肘，不用一下顶直。",
            securedTextAfterMovement = "先站稳，再把手从墙上放下，让手臂休息。",
            support = "站姿／单臂／固定墙面"
        ),
        UpperLimbGuide(
            id = "1.2.10",
            name = "仰卧协作伸手找目标",
            level = "C",
            posture = ExercisePosture.SUPINE,
            preparation = "先请同伴在身旁协助躺稳，托住练习手臂，并按示范把手板放好、固定稳妥。没有同伴时先跳过。",
            voiceMovementSteps = listOf(
                "先看清同伴给的目标，再慢慢伸手靠近。",
                "目标可以放近一点，不用追着够。",
                "慢慢回到中间，准备好了再看下一个目标。"
            ),
            securedTextBeforeMovement = "目标靠近一点，不用追着够。",
            securedTextAfterMovement = "请同伴先接稳手臂，再放回支撑处。",
            support = "仰卧／单臂／同伴、手板"
        ),
        UpperLimbGuide(
            id = "1.2.11",
            name = "坐姿协作伸手找目标",
            level = "C",
            posture = ExercisePosture.SEATED,
            preparation = "先坐稳，双脚踩实，请同伴托住手臂，按示范把手板放好、固定稳妥。没有同伴时先跳过。",
            voiceMovementSteps = listOf(
                "看清同伴给的位置，再慢慢伸手靠近。",
                "目标近一点也可以，身体留在座位中间。",
                "慢慢收回身前，再看下一个方向。"
            ),
            securedTextBeforeMovement = "目标放近一些，让身体留在座位中间。",
            securedTextAfterMovement = "请同伴接稳手臂，把手放回腿前，再休息。",
            support = "坐姿／单臂／同伴、手板、稳固座椅"
        ),
        UpperLimbGuide(
            id = "1.3.1",
            name = "仰卧伸臂多方向够取",
            level = "B",
            posture = ExercisePosture.SUPINE,
            preparation = "先仰卧躺稳，需要时用另一只手协助，把练习臂抬到身体正上方。",
            voiceMovementSteps = listOf(
                "从中间向头部方向轻轻伸出，再回中间。",
                "再向身体内侧轻轻伸出，回来。",
                "接着向外侧伸出，再回中间。",
                "最后向脚的方向伸一点，再回中间。"
            ),
            securedTextBeforeMovement = "每换一个方向，先回到中间。",
            securedTextAfterMovement = "用另一只手协助，把练习臂慢慢放回垫上。",
            support = "仰卧／单臂／可用另一手协助起始"
        ),
        UpperLimbGuide(
            id = "1.3.3",
            name = "仰卧单臂沿垫侧打开",
            level = "B",
            posture = ExercisePosture.SUPINE,
            preparation = "先仰卧躺稳，练习手臂放在身旁，旁边留出移动空间。",
            voiceMovementSteps = listOf(
                "手掌慢慢转开，手臂沿垫面向侧面打开。",
                "到舒服的位置就好，不必抬离垫子。",
                "沿垫面慢慢收回身旁。"
            ),
            securedTextBeforeMovement = "让手臂沿垫面移动，不必抬离垫子。",
            securedTextAfterMovement = "手臂放稳在垫上，松一松肩膀。",
            support = "仰卧／单臂／平稳支撑面"
        ),
        UpperLimbGuide(
            id = "1.3.7",
            name = "坐姿单手向腰后够取",
            level = "B",
            posture = ExercisePosture.SEATED,
            preparation = "先坐稳，练习手放在同侧髋旁，腰后留出空间。",
            voiceMovementSteps = listOf(
                "手慢慢绕过髋旁，向腰后靠近。",
                "胸口保持朝前，够到舒服的位置就好。",
                "沿原路慢慢把手收回。"
            ),
            securedTextBeforeMovement = "让胸口朝前，不用扭身把手送得更远。",
            securedTextAfterMovement = "手放回腿上，放松肩膀。",
            support = "坐姿／单臂／稳固座椅"
        ),
        UpperLimbGuide(
            id = "1.3.9",
            name = "坐姿托手腕画圈",
            level = "B",
            posture = ExercisePosture.SEATED,
            preparation = "先坐稳，前臂放在支撑垫上，手伸出垫边，另一只手轻托练习手。",
            voiceMovementSteps = listOf(
                "托着这只手，沿一个方向慢慢画小圈。",
                "前臂留在垫上，圈小一点也可以。",
                "回到起点先停稳；需要换方向时，再反过来慢慢画。"
            ),
            securedTextBeforeMovement = "前臂留在垫上，圈小一点也可以。",
            securedTextAfterMovement = "两手轻放回桌面，松开手指。",
            support = "坐姿／手腕／桌面、前臂垫"
        ),
        UpperLimbGuide(
            id = "1.3.10",
            name = "坐姿桌面推球",
            level = "A",
            posture = ExercisePosture.SEATED,
            preparation = "先坐稳，小球放在面前桌上，一只手放球上，另一只手在旁扶稳。",
            voiceMovementSteps = listOf(
                "慢慢把球向前推一点。",
                "坐稳就好，不用追着球伸得太远。",
                "把球慢慢带回身前，需要时另一只手帮忙。"
            ),
            securedTextBeforeMovement = "球不用推远，坐稳了再往前送。",
            securedTextAfterMovement = "先在身前把球停稳，再放松手臂。",
            support = "坐姿／单臂／稳桌、小球"
        ),
        UpperLimbGuide(
            id = "1.3.11",
            name = "站姿擦拭竖直平面",
            level = "C",
            posture = ExercisePosture.STANDING,
            preparation = "面对固定平面站稳，把布放在伸手舒服的高度。",
            voiceMovementSteps = listOf(
                "先上下慢慢擦，擦完回到起点。",
                "接着左右慢慢擦，每次回到中间。",
                "脚下保持稳定，不用踮脚去够。"
            ),
            securedTextBeforeMovement = "不用踮脚，擦到舒服的高度就好。",
            securedTextAfterMovement = "把手臂放低，站稳后再放松。",
            support = "站姿／单臂／稳固平面、擦布"
        ),
        UpperLimbGuide(
            id = "1.4.1",
            name = "坐姿双臂向前平举",
            level = "B",
            posture = ExercisePosture.SEATED,
            preparation = "先坐稳，双脚踩实，握稳轻哑铃，双臂放在身旁；持物不稳时先跳过。",
            voiceMovementSteps = listOf(
                "双手慢慢向正前方抬起来。",
                "接近肩高或舒服的位置就好，不用向后仰。",
                "慢慢把手放回身旁。"
            ),
            securedTextBeforeMovement = "让手往前走，不用向后仰。",
            securedTextAfterMovement = "先把手中物品放稳，再让手臂放松。",
            support = "坐姿／双臂／稳固座椅、轻哑铃"
        ),
        UpperLimbGuide(
            id = "1.4.2",
            name = "坐姿抬肘转动前臂",
            level = "C",
            posture = ExercisePosture.SEATED,
            preparation = "先坐稳，练习侧上臂向旁打开，弯起手肘，肩膀放松。",
            voiceMovementSteps = listOf(
                "手肘大致留在原处，让前臂慢慢向上转。",
                "到舒服的位置就停，不用耸肩。",
                "沿原路慢慢向下转回。"
            ),
            securedTextBeforeMovement = "让手肘留在侧面，不用跟着手腕一起抬。",
            securedTextAfterMovement = "先放下手肘，再把手臂放在腿上休息。",
            support = "坐姿／肩臂／稳固座椅"
        ),
        UpperLimbGuide(
            id = "1.4.3",
            name = "坐姿持物抬手背",
            level = "C",
            posture = ExercisePosture.SEATED,
            preparation = "先坐稳，前臂放在支撑垫上，手伸出垫边，手背朝上，把轻哑铃握稳。",
            voiceMovementSteps = listOf(
                "让手背慢慢抬起来。",
                "前臂留在垫上，抬到舒服的位置就好。",
                "缓缓落回起点。"
            ),
            securedTextBeforeMovement = "前臂留在垫上，让手腕带动。",
            securedTextAfterMovement = "先把哑铃放稳，再松开手指。",
            support = "坐姿／手腕／稳桌、前臂垫、轻哑铃"
        ),
        UpperLimbGuide(
            id = "1.4.4",
            name = "坐姿持物翻转前臂",
            level = "C",
            posture = ExercisePosture.SEATED,
            preparation = "先坐稳，前臂放在支撑上，手伸出边缘，握稳轻哑铃，手腕保持自然。",
            voiceMovementSteps = listOf(
                "慢慢转动前臂，让手掌朝示范方向翻过去。",
                "肘留在支撑上，不用甩动手腕。",
                "沿原路慢慢转回来。"
            ),
            securedTextBeforeMovement = "让肘留在支撑上，不用甩动手腕。",
            securedTextAfterMovement = "把哑铃放回桌面，再放松手臂。",
            support = "坐姿／前臂／稳桌、前臂垫、轻哑铃"
        ),
        UpperLimbGuide(
            id = "1.4.6",
            name = "俯卧双臂横展成T",
            level = "C",
            posture = ExercisePosture.PRONE,
            preparation = "先俯卧躺稳，头颈有舒适支撑。两臂向两旁打开成一横，拇指朝上。",
            voiceMovementSteps = listOf(
                "两臂轻轻抬离支撑面一点。",
                "肩膀远离耳朵，不用抬很高。",
                "把双臂慢慢放回支撑面。"
            ),
            securedTextBeforeMovement = "肩膀远离耳朵，手不需要抬得很高。",
            securedTextAfterMovement = "双臂放稳，肩膀放松，继续自然呼吸。",
            support = "俯卧／双肩臂／平稳支撑面"
        ),
        UpperLimbGuide(
            id = "1.4.7",
            name = "俯卧双臂从Y收到W",
            level = "C",
            posture = ExercisePosture.PRONE,
            preparation = "先俯卧躺稳，头颈放松，身体两旁和斜前方都留出空间。",
            voiceMovementSteps = listOf(
                "两臂向斜前方伸开成Y。",
                "再弯肘，把手肘往身体两旁收成W。",
                "慢慢伸回Y的位置，再按提示放下休息。"
            ),
            securedTextBeforeMovement = "先伸开，再弯肘往回收，不必抬头。",
            securedTextAfterMovement = "双手和前臂放回支撑面，让肩膀放松。",
            support = "俯卧／双臂／平稳支撑面"
        ),
        UpperLimbGuide(
            id = "1.4.8",
            name = "站姿前倾双臂横展成T",
            level = "C",
            posture = ExercisePosture.STANDING,
            preparation = "先站稳，膝盖微弯，从髋部慢慢前倾，双臂自然垂下。",
            voiceMovementSteps = listOf(
                "双臂慢慢向两旁打开，像一横。",
                "在舒服的位置停留，自然呼吸，不用抬高。",
                "双臂慢慢落下，再慢慢站直。"
            ),
            securedTextBeforeMovement = "手向两旁打开，不要借站起把手带高。",
            securedTextAfterMovement = "站稳，肩膀放松，调整呼吸。",
            support = "站姿／双臂／无器械"
        ),
        UpperLimbGuide(
            id = "1.4.9",
            name = "站姿前倾双臂斜展成Y",
            level = "C",
            posture = ExercisePosture.STANDING,
            preparation = "先站稳，膝盖微弯，从髋部慢慢前倾，双手自然垂下。",
            voiceMovementSteps = listOf(
                "双手慢慢向斜前方、外侧打开，像一个Y。",
                "舒服地停留，自然呼吸，不用耸肩去够。",
                "沿原路慢慢落下双臂，再站直。"
            ),
            securedTextBeforeMovement = "手向斜前方伸，不用耸肩去够。",
            securedTextAfterMovement = "双脚站稳，让肩膀放松。",
            support = "站姿／双臂／无器械"
        ),
        UpperLimbGuide(
            id = "1.4.11",
            name = "站姿前倾屈肘展开成L",
            level = "C",
            posture = ExercisePosture.STANDING,
            preparation = "先站稳，微弯膝，从髋部慢慢前倾。双肘弯起，手心朝上。",
            voiceMovementSteps = listOf(
                "保持手肘弯曲，让前臂慢慢向两旁展开。",
                "在舒服的位置停留，自然呼吸。",
                "慢慢收回双臂，再放下手臂、站直。"
            ),
            securedTextBeforeMovement = "让手肘保持弯曲，不用把双臂伸直。",
            securedTextAfterMovement = "站稳后松一松肩膀，按自己的节奏休息。",
            support = "站姿／双臂／无器械"
        ),
        UpperLimbGuide(
            id = "1.4.12",
            name = "站姿双手贴墙直臂推伸",
            level = "C",
            posture = ExercisePosture.STANDING,
            preparation = "面对固定墙面站稳，双脚约肩宽，双掌贴在舒服的肩高位置，手肘自然伸开。",
            voiceMovementSteps = listOf(
                "手掌留在墙上，手肘保持伸展，肩膀轻轻向前送。",
                "小幅度就好，不用弯肘。",
                "慢慢放松肩膀，回到起始位置。"
            ),
            securedTextBeforeMovement = "保持手肘伸展，不做屈肘推墙。",
            securedTextAfterMovement = "先站稳，再慢慢把双手从墙上放下。",
            support = "站姿／双肩臂／固定墙面"
        )
    )

    /**
     * Scans the list linearly, in list order, using exact string equality. As a result, "1.2.1"
     * never matches "1.2.10", and an id with extra spaces or a different separator matches
     * nothing. Returns null for any id not in the list, including the empty string. Because ids
     * are unique, the first match is also the only one. Example: find("1.3.1") passes the 13
     * earlier entries and returns the 14th, the four-step multi-direction reach. find("1.1.5")
     * compares against all 29 entries and returns null.
     */
    fun find(id: String): UpperLimbGuide? = guides.firstOrNull { it.id == id }
}
