/*
 * Parses preview lesson and action JSON into exercises, rejecting anything off-schema. Small
 * helpers validate strings, integers, content refs and media URLs. readPreviewLesson checks the
 * day and one slot, then passes the slot's action and dose to readActionCard. Failures surface as
 * exceptions from require, casts or org.json lookups, never as partial results.
 */
package com.ixtario.app.training

import org.json.JSONObject

data class ContentGuide(
    val hold: String?,
    val rest: String,
    val nextSet: String,
    val finish: String,
    val cycle: PoseCycleRule? = null,
)

/**
 * The cast throws on a non-string value; blank text, text over max characters, and control
 * characters such as newline or tab are rejected.
 */
private fun text(obj: JSONObject, key: String, max: Int = 400): String {
    val s = obj.get(key) as String
    require(s.isNotBlank() && s.length <= max && s.none { it.code < 32 }); return s }
/**
 * The value must be one that org.json stored as an Int, so a decimal such as 5.0 fails even when
 * it is in range.
 */
private fun number(obj: JSONObject, key: String, min: Int, max: Int): Int {
    val v = obj.get(key); require(v is Int && v in min..max); return v }
private fun ref(obj: JSONObject): ContentRef {
    val id = text(obj, "id", 80)
    // Lowercase alphanumeric groups joined by single hyphens: "neck-roll-2" passes, while "a--b"
    // and "-a" fail.
    require(id.matches(Regex("[a-z0-9]+(-[a-z0-9]+)*")))
    return ContentRef(id, number(obj, "version", 1, Int.MAX_VALUE)) }
private fun media(obj: JSONObject, key: String, suffix: String): String {
    val v = text(obj, key, 512)
    // suffix is spliced into the pattern raw, so callers can pass an alternation group.
    require(v.matches(Regex("https://cdn-host\\.example/[a-zA-Z0-9_-][a-zA-Z0-9._-]*\\.$suffix")))
    return v }

fun readPreviewLesson(day: JSONObject, slotIndex: Int): PreviewLesson {
    // 仅接受预览课表数据
    require(day.get("schema") == "motion.scheme-preview/1" && day.get("previewOnly") == true && day.get("reason") == JSONObject.NULL)
    val slot = day.getJSONArray("items").getJSONObject(slotIndex)
    val reason = slot["reason"]; require(reason == "scheduled" || reason == "approved_substitute")
    val action = slot.getJSONObject("action"); val actionRef = ref(action)
    val requested = ref(slot.getJSONObject("requested"))
    // A scheduled slot must deliver exactly the requested ref; a substitute must have a different
    // action id, whatever its version.
    require(if (reason == "scheduled") actionRef == requested else actionRef.id != requested.id)
    val dose = slot.getJSONObject("dose")
    // The slot's dose replaces the action's own dose.
    val card = readActionCard(action, dose)
    return PreviewLesson(scheme = ref(day.getJSONObject("scheme")), requested = requested, actual = actionRef,
        cover = card.cover, exercise = card.exercise)
}

fun readActionCard(action: JSONObject, dose: JSONObject = action.getJSONObject("dose")): ActionCard {
    // 将动作 JSON 与剂量解析为 ActionCard
    val ref = ref(action); val rule = action.get("observation").let { if (it == "none") null else PoseCycleRule.read(it as JSONObject) }
    // hold may be an explicit JSON null, but the key must exist.
    val guidance = action.getJSONObject("guidance"); val hold = guidance["hold"].let { if (it == JSONObject.NULL) null else text(guidance,"hold") }
    val goals = action.getJSONArray("goals"); val equipment = action.getJSONArray("equipment")
    // Duplicate names pass this count check and collapse in the sets below.
    require(goals.length() in 1..ExerciseGoal.entries.size && equipment.length() <= ExerciseEquipment.entries.size)
    val exercise = ExerciseDefinition(
        id = ref.id, name = text(action, "name", 80), description = text(guidance, "move"),
        steps = text(guidance, "prepare"), completionMotion = text(guidance, "move"), precautions = listOf(text(action, "safety")),
        posture = ExercisePosture.valueOf(text(action, "posture")),
        group = ExerciseCategory.valueOf(text(action, "category")),
        pacing = ExercisePacing(preparation = 10, sets = number(dose, "sets", 1, 100), ending = 10,
            rest = number(dose, "restSeconds", 0, 600), workSeconds = number(dose, "workSeconds", 1, 1800)),
        videos = listOf(media(action, "video", "mp4")), format = ExerciseFormat.GUIDED_DIRECTION,
        purposes = (0 until goals.length()).map { ExerciseGoal.valueOf(goals.getString(it)) }.toSet(),
        requiredEquipment = (0 until equipment.length()).map { ExerciseEquipment.valueOf(equipment.getString(it)) }.toSet(),
        contentGuide = ContentGuide(hold, text(guidance, "rest"), text(guidance, "nextSet"), text(guidance, "finish"), rule),
    )
    return ActionCard(ref, media(action, "cover", "(?:png|jpg|jpeg|webp)"), exercise)
}
