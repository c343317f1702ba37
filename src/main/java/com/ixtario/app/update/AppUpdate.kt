package com.ixtario.app.update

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
