/*
 * Fetches the manifest over HTTPS, downloads the offered APK, and checks that APK before returning
 * it. check returns a parsed offer, which a caller passes to download. download streams the body
 * into a part file inside the cache updates directory, hashing the bytes as they arrive. It then
 * checks the length and SHA-256 against the offer, and verifyPackage compares the archive with the
 * installed package. The part file is renamed to update.apk only after every check passes. Each
 * download call first deletes any earlier update.apk, so only the most recent successful download
 * remains.
 */
package com.ixtario.app.update

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

/** Checks for, downloads, verifies, and prepares one update package in app cache. */
class AppUpdateClient {
  private fun connect(url: String): HttpsURLConnection =
    (URL(url).openConnection() as HttpsURLConnection).apply {
      // Redirects are not followed, so any 3xx response fails the status checks in check and
      // download.
      instanceFollowRedirects = false
      connectTimeout = 8_000
      readTimeout = 15_000
      useCaches = false
      // Requesting identity encoding keeps contentLengthLong comparable with the count of bytes
      // actually read.
      setRequestProperty("Accept-Encoding", "identity")
    }

  /** Returns no offer after `204`; every other non-manifest response aborts the check. */
  fun check(): AppUpdate? {
    val connection = connect(UPDATE_MANIFEST)
    try {
      // A 204 reply means the server has no offer, which differs from a failed check.
      if (connection.responseCode == 204) return null
      val type = connection.contentType
      if (
        connection.responseCode != 200 ||
          type == null ||
          !type.startsWith("application/json")
      ) {
        error("Check failed.")
      }
      val output = ByteArrayOutputStream()
      connection.inputStream.use { input ->
        val buffer = ByteArray(4096)
        while (true) {
          val read = input.read(buffer)
          if (read < 0) break
          // The limit is tested before writing, so the buffer never holds more than the 16,384
          // bytes that parseAppUpdate accepts.
          if (output.size() + read > 16_384) error("Check failed.")
          output.write(buffer, 0, read)
        }
      }
      return parseAppUpdate(output.toString("UTF-8"))
    } finally {
      connection.disconnect()
    }
  }

  /** Returns a cached APK only after length, SHA-256, package, version, and signature checks pass. */
  suspend fun download(context: Context, update: AppUpdate): File {
    require(allowedUpdateUrl(update.apkUrl))
    val directory = File(context.cacheDir, "updates").apply { mkdirs() }
    val temporary = File(directory, "download.part")
    val apk = File(directory, "update.apk")
    // Removing leftovers ensures that a stale update.apk from an earlier offer is never returned.
    temporary.delete()
    apk.delete()
    val connection = connect(update.apkUrl)
    try {
      if (connection.responseCode != 200) error("Check failed.")
      // A value of -1 means the server sent no length, so only the streamed byte count below
      // applies.
      if (
        connection.contentLengthLong != -1L &&
          connection.contentLengthLong != update.sizeBytes
      ) {
        error("Check failed.")
      }
      val digest = MessageDigest.getInstance("SHA-256")
      var bytes = 0L
      connection.inputStream.use { input ->
        temporary.outputStream().use { output ->
          val buffer = ByteArray(32 * 1024)
          while (true) {
            // Cancellation is checked once per 32 KiB chunk, and the finally block then removes
            // the partial file.
            coroutineContext.ensureActive()
            val read = input.read(buffer)
            if (read < 0) break
            bytes += read
            // The download aborts as soon as it passes the declared size, without waiting for the
            // stream to end.
            if (bytes > update.sizeBytes) error("Check failed.")
            digest.update(buffer, 0, read)
            output.write(buffer, 0, read)
          }
        }
      }
      if (bytes != update.sizeBytes) error("Check failed.")
      // The hash is written as lowercase hex, two digits per byte, which matches the manifest's
      // required format.
      val hash = digest.digest().joinToString("") { "%02x".format(it) }
      if (hash != update.sha256) error("Check failed.")
      verifyPackage(context, temporary, update)
      // The rename is the last step, so update.apk exists only when every check has passed.
      if (!temporary.renameTo(apk)) error("Check failed.")
    } finally {
      connection.disconnect()
      // After a successful rename this deletes nothing, and after any failure it removes the
      // partial download.
      temporary.delete()
    }
    return apk
  }

  @Suppress("DEPRECATION")
  fun verifyPackage(context: Context, apk: File, update: AppUpdate) {
    val packageManager = context.packageManager
    val flags = if (Build.VERSION.SDK_INT >= 28) {
      PackageManager.GET_SIGNING_CERTIFICATES
    } else {
      PackageManager.GET_SIGNATURES
    }
    val installed = packageManager.getPackageInfo(context.packageName, flags)
    val incoming = checkNotNull(packageManager.getPackageArchiveInfo(apk.path, flags))
    // The archive must be this same package, carry exactly the offered version code, and be newer
    // than the installed build.
    if (
      incoming.packageName != context.packageName ||
        versionCodeOf(incoming) != update.versionCode ||
        versionCodeOf(incoming) <= versionCodeOf(installed)
    ) {
      error("Check failed.")
    }
    // Signing certificates become a set of SHA-256 hex digests, so the comparison ignores order
    // and duplicates.
    fun signers(info: PackageInfo) = if (Build.VERSION.SDK_INT >= 28) {
      info.signingInfo?.apkContentsSigners ?: emptyArray()
    } else {
      @Suppress("DEPRECATION") info.signatures ?: emptyArray()
    }.map { signature ->
      MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()).joinToString("") {
        "%02x".format(it)
      }
    }.toSet()
    // An empty installed set is rejected so that two empty sets never count as matching signers.
    if (signers(installed).isEmpty() || signers(installed) != signers(incoming)) error("Check failed.")
    val applicationInfo = incoming.applicationInfo
    // The archive's own minSdkVersion is checked again against the device, independently of the
    // manifest's minSdk.
    if (applicationInfo == null || applicationInfo.minSdkVersion > Build.VERSION.SDK_INT) error("Check failed.")
  }

  /**
   * From API 28, longVersionCode includes the major version bits, while older releases expose only
   * the int versionCode.
   */
  @Suppress("DEPRECATION")
  private fun versionCodeOf(info: PackageInfo): Long =
    if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else info.versionCode.toLong()
}
