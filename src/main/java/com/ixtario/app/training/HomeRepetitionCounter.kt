/*
 * Counts exercise repetitions from pose landmarks, keeping separate state for each of the two body
 * sides. For each frame, sample turns one side's landmarks into a scaled Sample, chosen by the
 * exercise id and its catalog number, and observe compares that sample with a home sample learned
 * for the side. A side that stays at least one unit from home for 120 ms becomes the active side.
 * The rep completes once that side stays back near home for another 120 ms. All per-side state is
 * then cleared, and home must be learned again.
 */
package com.ixtario.app.training

import com.ixtario.app.vision.PosePoint
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.hypot

class HomeRepetitionCounter(private val id: String) {
    /**
     * One side's reading in exercise units. Vector samples hold an x/y offset; scalar samples keep
     * their value in x, with y zero. canStart controls whether the sample may become home, and
     * feet holds the two ankle offsets used by 11.1.
     */
    private data class Sample(
        val x: Double, val y: Double,
        val vector: Boolean,
        val scale: Double,
        val anchor: PosePoint,
        val canStart: Boolean = true,
        val feet: Pair<Double, Double>? = null
    ) {
        /**
         * Vector samples give an unsigned distance from home, for example offsets (3,4) against
         * (0,0) give 5, so only scalar deltas can be negative.
         */
        fun delta(home: Sample) = if (vector) hypot(x-home.x, y-home.y) else x-home.x
    }

    private class Track {
        var home: Sample? = null
        /**
         * Becomes true once a later sample lands within 0.55 units of home, so a single frame
         * cannot fix the baseline.
         */
        var homeReady = false
        var armed = false
        var peak = 0.0
        var outwardAt: Long? = null
        var returnAt: Long? = null
        var seenAt = 0L
        var last: Sample? = null
        var interrupted = false
        /**
         * Stays set until the track is replaced. For 11.1, outward width counts only after one
         * foot has shifted while the other stayed put.
         */
        var staggered = false
    }

    private val upper = UpperLimbCatalog.find(id)?.let { UpperLimbTracker.pathFor(it.number) }
    private val number = MixedExerciseCatalog.find(id)?.number ?: UpperLimbCatalog.find(id)?.number
    /**
     * These exercises will not start a rep on the side that finished the previous one.
     */
    private val alternating = id == "lunge" ||
        number in setOf("11.8", "11.9", "11.10")
    private val tracks = Array(2) { Track() }
    private var active: Int? = null
    /**
     * Side of the last completed rep; acceptQualityCycle keeps it, reset clears it.
     */
    private var previous: Int? = null
    val movingSide: Int? get() = active

    data class Reading(val visible: Boolean, val moved: Boolean, val completed: Boolean)

    fun acceptQualityCycle() { clearCycle() }
    fun reset() { clearCycle(); previous = null }
    /**
     * Fresh tracks also drop each side's home, so both sides must learn a start position again
     * after every rep.
     */
    private fun clearCycle() { for (i in tracks.indices) tracks[i] = Track(); active = null }

    fun observe(p: List<PosePoint>, now: Long): Reading {
        var candidate: Pair<Int, Double>? = null
        var completed = false
        var visible = false
        var moved = false
        for (side in 0..1) {
            val current = sample(p, side)
            var track = tracks[side]
            if (current == null) {
                track.interrupted = true
                // Short landmark dropouts must not erase the learned start.
                if (now - track.seenAt > 900L) {
                    tracks[side] = Track(); if (active == side) active = null
                }
                continue
            }
            visible = true
            track.last?.let { previous ->
                val gap = now - track.seenAt
                // interrupted is set on any missing frame, so even a dropout shorter than 550 ms
                // counts as a break.
                val discontinuous = track.interrupted || gap > 550L
                // A sample with another kind, body scale or an implausibly
                // quick jump from the previous one restarts the track.
                val jump = hypot((current.anchor.x-previous.anchor.x).toDouble(), (current.anchor.y-previous.anchor.y).toDouble())
                // With a previous scale of 0.4, the anchor may move at most 0.34 and the new scale
                // must lie within 0.26..0.62. A gap of 0 ms also fails.
                val safe = current.vector == previous.vector && gap in 1L..900L &&
                    (current.scale / previous.scale) in 0.65..1.55 &&
                    jump <= previous.scale * 0.85 &&
                    (!discontinuous || abs(current.delta(previous)) <= 0.65)
                if (!safe) {
                    track = Track(); tracks[side] = track; if (active == side) active = null
                } else if (discontinuous) {
                    // A new visibility/movement run must cross outward again
                    // before it can count.
                    track.outwardAt = null; track.returnAt = null
                }
            }
            track.last = current; track.seenAt = now; track.interrupted = false
            val home = track.home
            if (home == null) {
                // Only a sample that may start a rep becomes the home.
                if (current.canStart) track.home = current
                continue
            }
            val delta = current.delta(home)
            if (!track.homeReady) {
                // A far sample replaces home, or clears it if it cannot start a rep. Home is ready
                // only after two nearby samples in a row.
                if (abs(delta) <= 0.55) track.homeReady = true else track.home = if (current.canStart) current else null
                continue
            }
            // When no rep is running, a scalar reading well below home means the rest position has
            // drifted, so home moves to it. For squats this is a knee about 9 degrees straighter
            // than home.
            if (active == null && !current.vector && delta < -0.65 && current.canStart) {
                track.home = current; track.outwardAt = null; track.staggered = false; continue
            }
            val currentFeet = current.feet; val homeFeet = home.feet
            if (currentFeet != null && homeFeet != null) {
                val firstShift = abs(currentFeet.first-homeFeet.first); val secondShift = abs(currentFeet.second-homeFeet.second)
                // For example, shifts of 0.2 and 0.05 mark one foot stepping out while the other
                // stays, which counts as a stagger.
                if (maxOf(firstShift,secondShift) > 0.12 && minOf(firstShift,secondShift) < 0.08) track.staggered = true
            }
            // Dropping below the threshold, or lacking a stagger when feet are tracked, restarts
            // the 120 ms hold.
            if (delta >= 1.0 && (current.feet == null || track.staggered)) {
                if (track.outwardAt == null) track.outwardAt = now else if (
                    now - track.outwardAt!! >= 120) {
                    // moved is reported for any side that holds outward, even one that cannot
                    // start a rep.
                    moved = true; if (active == null && (!alternating || previous != side)) {
                        // The side with the largest excursion starts the rep.
                        val best = candidate
                        if (best == null || delta > best.second) candidate = side to delta
                    }
                }
            }
            else track.outwardAt = null
            if (active == side && track.armed) {
                track.peak = maxOf(track.peak, delta)
                // The return threshold scales with the peak. A peak of 3.0 needs delta at most
                // 1.2, while a peak of 1.0 falls back to 0.45.
                if (delta <= maxOf(0.45, track.peak * 0.40)) {
                    if (track.returnAt == null) track.returnAt = now
                    else if (now-track.returnAt!!>=120) completed = true
                } else track.returnAt = null
            }
        }
        // A completion takes priority over any candidate from the same frame, so the next rep can
        // only start on a later frame.
        if (completed) {
            // Remember the finished side so alternating exercises switch sides.
            previous = active; clearCycle()
        } else if (active == null) candidate?.let {
            // active is set after the loop, so this side's return check begins on the next frame.
            active = it.first; tracks[it.first].armed = true; tracks[it.first].peak = it.second
        }
        return Reading(visible, moved, completed)
    }

    private fun point(raw: List<PosePoint>, i: Int): PosePoint?{
        val landmark=raw.getOrNull(i)?:return null
        // Landmarks below 0.55 visibility, or outside the unit square, count as missing.
        if(landmark.visibility !in 0.55f..1f||landmark.x !in 0f..1f||landmark.y !in 0f..1f)return null
        return landmark
    }
    private fun dist(from: PosePoint, to: PosePoint)=hypot((from.x-to.x).toDouble(),(from.y-to.y).toDouble())

    private fun sample(raw: List<PosePoint>, side: Int): Sample?{
        val shoulder=point(raw,side+11);val elbow=point(raw,side+13);val wrist=point(raw,side+15)
        val hip=point(raw,side+23);val knee=point(raw,side+25);val ankle=point(raw,side+27)
        upper?.let{path->
            if(path==UpperPath.FOREARM&&elbow!=null&&wrist!=null)return vectorSample(wrist,elbow,dist(elbow,wrist))
            shoulder?:return null
            if(upper==UpperPath.RAISE&&elbow!=null)return vectorSample(elbow,shoulder,dist(shoulder,elbow))
            if(upper==UpperPath.SHRUG){
                val head=point(raw,0)?:return null;hip?:return null
                val scale=dist(head,hip).takeIf{it>0.10}?:return null
                // Once home exists, dividing by its scale keeps units fixed through the rep. For
                // example, a difference of 0.09 with scale 0.5 gives 0.09/0.0225 = 4.0.
                val lift=((hip.y-shoulder.y).toDouble())/(0.045*(tracks[side].home?.scale?:scale))
                return Sample(lift,0.0,false,scale,hip)
            }
            if(elbow==null||wrist==null)return null
            val scale=dist(shoulder,elbow)+dist(elbow,wrist)
            if(scale<0.07)return null
            return when(upper){
                UpperPath.OPEN_ELBOWS->vectorSample(wrist,shoulder,scale)
                // 1.2.7 and 1.3.10 follow the wrist as a vector, 1.2.9 uses
                // the elbow angle and the rest the shoulder-to-wrist reach.
                UpperPath.EXTEND->if(number=="1.2.7"||number=="1.3.10")vectorSample(wrist,shoulder,scale) else if(number=="1.2.9"){
                    val angle=sampleAngle(shoulder,elbow,wrist)?:return null
                    // 13 degrees of elbow angle make one unit, so a 26-degree change reaches delta
                    // 2.
                    Sample((angle/13.0),0.0,false,scale,shoulder)
                }else{
                    Sample((((dist(wrist,shoulder)/(0.15*(tracks[side].home?.scale?:scale))))),0.0,false,scale,shoulder)
                }
                UpperPath.Y_TO_W->{
                    val angle=sampleAngle(shoulder,elbow,wrist)?:return null
                    // Negating the angle makes a closing elbow give a positive delta.
                    Sample((-angle/13.0),0.0,false,scale,shoulder)
                }
                UpperPath.REACH,UpperPath.LATERAL->vectorSample(wrist,shoulder,scale)
                else->null
            }
        }
        hip?:return null
        if(number=="4.1.3"||number=="4.4.5"){
            shoulder?:return null
            val torso=dist(shoulder,hip)
            // Requires a torso of at least 0.1, with shoulder and hip at least 0.65 torso lengths
            // apart horizontally.
            if(torso<0.1||abs(shoulder.x-hip.x)<0.65*torso)return null
            val hipAnchored=number=="4.1.3"
            val factor=if(hipAnchored)0.065 else 0.075
            val rise=if(hipAnchored)hip.y-shoulder.y else shoulder.y-hip.y
            return Sample(rise/(factor*torso),0.0,false,torso,if(hipAnchored)hip else shoulder)
        }
        if(knee==null)return null
        val legScale=dist(hip,knee); if(legScale<0.045)return null
        if(number=="11.1"){
            // Width needs both ankles, so only side 0 yields samples, and side 1 always reads as
            // not visible.
            if(side!=0)return null
            val rightAnkle=point(raw,28)?:return null;ankle?:return null
            val rightHip=point(raw,24)?:return null
            val centre=(hip.x+rightHip.x)/2f
            val scale=((tracks[side].home?.scale ?: legScale))
            // For example, ankles 0.16 apart with scale 0.5 give 0.16/0.16 = 1.0. feet stores each
            // ankle's offset from the hip centre in scale units.
            val width=abs(ankle.x-rightAnkle.x).toDouble()/(0.32*scale)
            return Sample(width,0.0,false,legScale,hip,
                feet=((ankle.x-centre)/scale) to ((rightAnkle.x-centre)/scale))
        }
        // Knee height relative to the hip, scaled by the home sample.
        if(number in setOf("11.8","11.9","11.10")){
            val scale=tracks[side].home?.scale ?: legScale
            val response=(hip.y-knee.y).toDouble()/(0.18*scale)
            // A rep may start only while knee.y exceeds hip.y.
            return Sample(response,0.0,false,legScale,hip,knee.y>hip.y)
        }
        if(number in setOf("3.3.2","3.3.8","3.3.9")){
            val response=(hip.y-knee.y).toDouble()/legScale
            // A reading below -0.75 leg lengths gives no sample; otherwise 0.14 leg lengths make
            // one unit.
            if(response < -0.75)return null
            val lift=response/0.14
            return Sample(lift,0.0,false,legScale,hip,
                abs(hip.x-knee.x).toDouble()>legScale*0.58)
        }
        if(ankle==null)return null
        val angle=sampleAngle(hip,knee,ankle)?:return null
        val scale=legScale+dist(knee,ankle)
        // Squat and lunge negate the knee angle at 14 degrees per unit, so bending from 170 to 100
        // degrees gives delta 5. A rep may start only above 125 degrees.
        return when(id){
            "squat"->Sample((-angle/14.0),0.0,false,scale,ankle,angle>125.0)
            "lunge"->Sample((-angle/14.0),0.0,false,scale,hip,angle>125.0)
            else->{
                // Only 3.3.4 counts here, and only with the knee crossed
                // sideways away from the hip.
                val crossed=abs(hip.x-knee.x).toDouble()>legScale*0.58
                if(number=="3.3.4"&&crossed)Sample(angle/12.0,0.0,false,scale,hip,angle<150.0)else null
            }
        }
    }

    private fun vectorSample(source: PosePoint, anchor: PosePoint, scale: Double): Sample?{
        if(scale<0.05)return null
        // One unit is 0.22 of the scale. With scale 0.5, moving the source 0.11 from its home
        // offset gives delta 1.
        val divisor=scale*0.22
        return Sample((source.x-anchor.x)/divisor,(source.y-anchor.y)/divisor,
            true,scale,anchor)
    }
    private fun sampleDist(from:PosePoint,to:PosePoint)=hypot((from.x-to.x).toDouble(),(from.y-to.y).toDouble())
    private fun sampleAngle(first:PosePoint,vertex:PosePoint,last:PosePoint):Double?{
        val firstArm=sampleDist(first,vertex);val lastArm=sampleDist(last,vertex)
        // Arms shorter than 0.025 give no angle, and the clamp keeps acos from failing on rounding
        // just outside -1..1.
        if(minOf(firstArm,lastArm)<0.025)return null
        val dot=(first.x-vertex.x)*(last.x-vertex.x)+(first.y-vertex.y)*(last.y-vertex.y)
        return Math.toDegrees(acos((dot/(firstArm*lastArm)).coerceIn(-1.0,1.0)))
    }
}
