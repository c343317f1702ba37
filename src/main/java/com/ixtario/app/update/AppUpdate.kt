/*
 * Reads and validates the update manifest and decides whether an offer applies to this install.
 * parseAppUpdate turns the JSON text into an AppUpdate only when every field passes range and
 * format rules. The APK address must be derived from the version code, and allowedUpdateUrl
 * repeats the address check later in the download path. offerUpdate then compares the offer with
 * the running version and device SDK. automaticUpdateDue gates scheduled checks on time since the
 * last success and since the last attempt.
 */
package com.ixtario.app.update

import org.json.JSONObject

/** One update offer read from the update manifest. */
data class AppUpdate(
  val versionCode: Long,
  val versionName: String,
  val minSdk: Int,
  val apkUrl: String,
  val sha256: String,
  val sizeBytes: Long,
  val notes: String,
)

const val UPDATE_ROOT = "https://download.vendor.example/updates/motion/"

const val UPDATE_MANIFEST = "${UPDATE_ROOT}app-update.json"

/**
 * The text after the root must be exactly motion-, a number with no leading zero and at most ten
 * digits, then .apk; motion-42.apk passes, while motion-042.apk or any subdirectory fails.
 */
fun allowedUpdateUrl(value: String): Boolean =
  value.startsWith(UPDATE_ROOT) && Regex("motion-[1-9][0-9]{0,9}\\.apk")
    .matches(value.removePrefix(UPDATE_ROOT))

/** Accepts only a manifest for this package; fractional counters are rejected. */
fun parseAppUpdate(json: String): AppUpdate {
  // The size limit counts encoded bytes rather than characters, and it is the same 16,384 cap that
  // check enforces while reading.
  require(json.toByteArray().size <= 16_384)
  val manifest = JSONObject(json)
  require(manifest.getString("packageName") == "com.ixtario.app")
  // Integral JSON numbers come back as Int or Long, so strings, booleans and doubles all fail
  // here.
  fun integer(name: String): Long = when (val value = manifest.get(name)) {
    is Int -> value.toLong()
    is Long -> value
    else -> throw IllegalArgumentException("Failed requirement.")
  }
  val code = integer("versionCode")
  val sdk = integer("minSdk")
  val size = integer("sizeBytes")
  val name = manifest.getString("versionName")
  val url = manifest.getString("apkUrl")
  val hash = manifest.getString("sha256")
  val notes = manifest.getString("notes")
  // versionCode must fit a positive Int, 1 to 2,147,483,647. minSdk must be 26 to 100. The size
  // must be between 1 KiB and 250 MiB, where 262,144,000 is 250 × 1,048,576.
  require(code in 1..<2_147_483_648 && sdk in 26..<101 && size in 1_024..262_144_000)
  // The URL must name this exact version; for versionCode 42 only the root followed by
  // motion-42.apk is accepted.
  require(Regex("^[0-9A-Za-z.+_-]{1,60}$").matches(name) && allowedUpdateUrl(url) && url == "${UPDATE_ROOT}motion-$code.apk")
  require(Regex("^[a-f0-9]{64}$").matches(hash) && notes.length <= 1_500)
  return AppUpdate(code, name, sdk.toInt(), url, hash, size, notes)
}

/**
 * The offer must be strictly newer, so an equal version code is never offered.
 */
fun offerUpdate(update: AppUpdate, currentCode: Long, sdk: Int): Boolean =
  update.versionCode > currentCode && update.minSdk <= sdk

/** Automatic checks observe a 24-hour cadence and a separate 15-minute gap between attempts. */
fun automaticUpdateDue(now: Long, lastSuccess: Long, sinceAttemptMs: Long?): Boolean =
  (lastSuccess <= 0L || now < lastSuccess || now - lastSuccess >= 24 * 60 * 60 * 1_000L) &&
    (sinceAttemptMs == null || sinceAttemptMs >= 15 * 60 * 1_000L)
