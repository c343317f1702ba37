/*
 * Counts repetitions of one PoseCycleRule from a stream of timestamped pose frames. A version 2
 * rule is passed wholly to ExpandedCycle. For other rules, each frame is reduced to one metric
 * value and then to a zone label. Timers on those zones drive the rep count and the cue text. An
 * unusable frame or a gap in time clears all state, so a cycle has to start again from rest.
 */
package com.ixtario.app.training

import com.ixtario.app.vision.PosePoint
import kotlin.math.hypot
import kotlin.math.min

/**
 * This is how long the pose must stay below or above the band before a correction cue replaces the
 * guide text.
 */
const val POSE_CYCLE_STABLE_MS=750L
class PoseCycleTracker(private val r:PoseCycleRule){
 /**
  * zone is the current label and since is the time it began. armed is set once rest has been held,
  * and reached once the target has been held after that. last is the time of the last usable
  * frame.
  */
 private var zone="";private var since=0L;private var armed=false;private var reached=false;private var last:Long?=null
 private val expanded=if(r.version==2)ExpandedCycle(r) else null
 fun reset(){zone="";armed=false;reached=false;last=null;expanded?.reset()}
 // A rep counts when the pose goes rest -> target -> rest, each zone held for at least 220 ms.
 fun observe(p:List<PosePoint>,now:Long,guide:String):ExerciseFeedbackResult{val e=expanded;if(e!=null)return e.observe(p,now,guide);val previous=last;if(previous!=null&&now-previous !in 1L..500L)reset();val picked=r.points.map(p::getOrNull);if(picked.any{it==null||it.visibility !in 0.65f..1f||it.x !in 0f..1f||it.y !in 0f..1f})return missing(guide)
 // If a segment is too short to measure reliably, the frame counts as missing. The limit is 0.04
 // for each arm of the angle and 0.05 for the divisor of a ratio.
 val pp=picked.requireNoNulls();val v=if(r.metric=="angle-deg"){val a=length(pp,0,1);val b=length(pp,1,2);if(min(a,b)<.04)return missing(guide);ExerciseFeedback.angle(p,r.points[0],r.points[1],r.points[2])?:return missing(guide)}else{val c=length(pp,2,3);if(c<.05)return missing(guide);length(pp,0,1)/c};last=now
 // With returnAt 160 and a band of 60..90, a value of 170 is rest, 75 is target, 40 is below and
 // 120 is above. Being on the far side of the band from rest, or out of the band before the target
 // has been reached, triggers a cue.
 val current=when{r.returnAt<r.targetMin&&v<=r.returnAt||r.returnAt>r.targetMax&&v>=r.returnAt->"rest";v in r.targetMin..r.targetMax->"target";v<r.targetMin->"below";else->"above"};if(current!=zone){zone=current;since=now};var back=false;if(now-since>=220){if(zone=="rest"){back=armed&&reached;armed=true;reached=false}else if(zone=="target"&&armed){reached=true}};val side=zone==if(r.returnAt<r.targetMin) "above" else "below";val miss=armed&&(zone=="below"||zone=="above")&&(side||!reached)&&now-since>=POSE_CYCLE_STABLE_MS;return ExerciseFeedbackResult(true,if(miss)if(zone=="below")r.belowCue else r.aboveCue else if(back)"这次往返看到了。"else if(zone=="target"&&armed&&now-since>=220)"已到目标范围，可以慢慢回位。"else guide,needsCorrection=miss,completedRepetition=back)}
 /**
  * Clears the state and returns a result marked false together with the guide text.
  */
 private fun missing(g:String):ExerciseFeedbackResult{reset();return ExerciseFeedbackResult(false,g)};private fun length(p:List<PosePoint>,a:Int,b:Int)=hypot((p[a].x-p[b].x).toDouble(),(p[a].y-p[b].y).toDouble())}
