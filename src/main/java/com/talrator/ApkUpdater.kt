/*
 * Downloads an APK of this app from an allowed HTTPS prefix, checks it against the installed app,
 * and hands it to PackageInstaller. downloadAndInstall claims a busy flag and starts a worker
 * thread that runs download (retries with Range resume into a .part file, then a rename to the
 * staged file), then verify (package name, a shared signer, no downgrade), then installVerified
 * (session write and commit). The installer's verdict arrives as a broadcast to
 * ApkUpdateResultReceiver, which calls onInstallStatus. A confirmation that needs the user is
 * either opened at once or held until onAppForeground. Every step reports through event, and error
 * also stops ApkUpdateService. State lives in volatile singleton fields shared by the worker
 * thread, the receiver and UI calls.
 */
package com.talrator

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

object ApkUpdater {
  private const val TAG = "ApkUpdater"
  private const val DIR = "apk-update"
  private const val BUFFER = 64 * 1024
  private const val MAX_ATTEMPTS = 5
  /**
   * Retries wait this value times the attempt number: 3 s, 6 s, 9 s, then 12 s before the fifth
   * and last attempt.
   */
  private const val RETRY_DELAY_MS = 3_000L

  // Extra on the status broadcast naming which update an install session
  // belongs to, so completion can be reported per target.
  private const val EXTRA_TARGET = "com.talrator.extra.APK_TARGET"

  /**
   * What can be updated. Each target has its own staging directory, allowed URL prefix,
   * package name and file name.
   */
  enum class Target(val key: String, val fileName: String, val allowedPrefix: String) {
    SELF(
      "app",
      "hookr-update.apk",
      BuildConfig.RELEASES_DOWNLOAD_URL,
    );

    /**
     * The when must cover every enum constant, so adding a Target requires a branch here.
     */
    fun packageName(context: Context): String {
      return when (this) {
        SELF -> context.packageName
      }
    }

    companion object {
      /**
       * A null or unrecognised key yields null.
       */
      fun of(key: String?): Target? = values().firstOrNull { it.key == key }
    }
  }

  /**
   * Set on every entry point and in onInstallStatus so that error can stop the service and post
   * notifications. While it is null, error only logs and emits.
   */
  @Volatile private var appContext: Context? = null
  // Install confirmation that arrived while the app was not in the foreground;
  // started on the next return to the foreground.
  @Volatile private var pendingConfirmation: Intent? = null
  // Most recent pipeline event, returned by currentState.
  @Volatile private var lastEvent: JSONObject? = null
  /**
   * Reset to 0 when a download starts. It becomes null once progress is reported against an
   * unknown total.
   */
  @Volatile private var lastPercent: Int? = null

  /**
   * Held from the start of downloadAndInstall or installDownloaded until their worker thread ends.
   * It does not cover waiting for the installer's status broadcast.
   */
  private val busy = AtomicBoolean(false)

  /** Receives every pipeline event. */
  @Volatile
  var emit: (JSONObject) -> Unit = {}

  val isBusy: Boolean
    get() = busy.get()

  /** Last reported download percent, or null when unknown. */
  fun progressPercent(): Int? = lastPercent

  /** JSON of the last pipeline event, or null if none. */
  fun currentState(): String? = lastEvent?.toString()

  /**
   * Single event funnel shared by the download and install-session paths:
   * updates the last event and forwards it to [emit].
   */
  private fun event(
    target: Target,
    state: String,
    extra: (JSONObject.() -> Unit)? = null,
  ) {
    // Every payload carries target and state. The optional block runs with the payload as receiver
    // to add more keys.
    val payload = JSONObject().put("target", target.key).put("state", state)
    extra?.let { payload.it() }
    lastEvent = payload
    // Runs on the caller's thread, which may be the worker thread or the broadcast receiver's
    // thread.
    emit(payload)
  }

  private fun error(target: Target, code: String, message: String? = null) {
    Log.w(TAG, "${target.key} install failed: $code ${message ?: ""}")
    event(target, "error") {
      put("code", code)
      message?.let { put("message", it) }
    }
    val context = appContext
    if (context != null) {
      ApkUpdateService.stop(context)
      // A user cancel, or any failure while MainActivity is in the foreground, posts no result
      // notification. The UI learns of it only through emit.
      if (!MainActivity.inForeground && code != "canceled") {
        ApkUpdateService.showResult(context, ApkUpdateService.ResultKind.FAILED)
      }
    }
  }

  /**
   * Dismisses the result notification and starts a confirmation that was held
   * while the app was in the background.
   */
  fun onAppForeground(context: Context) {
    ApkUpdateService.cancelResult(context)
    // Taking and clearing the held intent before starting it means a confirmation is started at
    // most once.
    val intent = pendingConfirmation ?: return
    pendingConfirmation = null
    runCatching { context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
      .onFailure { error(Target.SELF, "failed", it.message) }
  }

  private fun stagedFile(context: Context, target: Target): File {
    // Resolves to cacheDir/apk-update/app/hookr-update.apk for SELF.
    return File(File(File(context.cacheDir, DIR), target.key), target.fileName)
  }

  /** Deletes all staged files unless an update is running or awaiting confirmation. */
  fun cleanupStale(context: Context) {
    // Skips deletion while a worker may still be reading the staged file or while a confirmation
    // is still pending.
    if (busy.get() || pendingConfirmation != null) return
    runCatching { File(context.cacheDir, DIR).deleteRecursively() }
  }

  fun canInstallNow(context: Context): Boolean {
    return context.packageManager.canRequestPackageInstalls()
  }

  fun openInstallPermissionSettings(context: Context): Boolean {
    val intent =
      Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    return runCatching { context.startActivity(intent) }.isSuccess
  }

  /** Download + verify + install the app itself. */
  fun downloadAndInstall(context: Context, url: String): Boolean {
    // The worker repeats this check on the resolved URL. Here the resolver just returns this same
    // url.
    if (!url.startsWith(Target.SELF.allowedPrefix) || !url.endsWith(".apk")) return false
    return downloadAndInstall(context, Target.SELF) { url }
  }

  private fun downloadAndInstall(
    context: Context,
    target: Target,
    resolveUrl: (Target) -> String,
  ): Boolean {
    // Only one pipeline runs at a time: a second call while busy returns false and starts nothing.
    if (!busy.compareAndSet(false, true)) return false
    val app = context.applicationContext
    appContext = app
    pendingConfirmation = null // a new download forfeits any stale confirmation
    lastPercent = 0
    // A stale result from the previous install must not linger over this
    // download's progress; a terminal result re-posts it.
    ApkUpdateService.cancelResult(app)
    // A total of -1 is the same "unknown size" marker that downloadOnce and reportProgress use.
    event(target, "downloading") {
      put("received", 0)
      put("total", -1)
    }
    // Stopped again in the finally block, and also by error.
    ApkUpdateService.start(app)

    Thread(
      {
        try {
          val url = resolveUrl(target)

          if (url.startsWith(target.allowedPrefix) && url.endsWith(".apk")) {
            // download and verify report their own failures and return null or false, so a failed
            // step simply ends the chain here.
            download(app, target, url)?.let { if (verify(app, target, it)) installVerified(app, target, it) }
          } else {
            error(target, "untrusted-url", url)
          }
        } catch (error: Throwable) {
          // Anything thrown, including a rethrow from installVerified, is reported as "failed".
          error(target, "failed", error.message)
        } finally {
          busy.set(false)
          // Also runs after a successful commit. The install outcome then arrives through
          // onInstallStatus, not on this thread.
          ApkUpdateService.stop(app)
        }
      },
      "hookr-apk-${target.key}",
    ).start()
    return true
  }

  /**
   * Re-verify and hand an already staged APK to PackageInstaller again
   * without re-downloading. Returns false when nothing is staged or an
   * update is already running.
   */
  fun installDownloaded(context: Context, target: Target = Target.SELF): Boolean {
    val file = stagedFile(context, target)
    // Checked before the busy flag, so a missing file returns false without claiming it.
    if (!file.isFile) return false
    if (!busy.compareAndSet(false, true)) return false
    val app = context.applicationContext
    appContext = app
    // The new session will deliver its own confirmation, so any held one is dropped.
    pendingConfirmation = null
    Thread(
      {
        try {
          if (verify(app, target, file)) installVerified(app, target, file)
        } catch (error: Throwable) {
          error(target, "failed", error.message)
        } finally {
          busy.set(false)
        }
      },
      "hookr-apk-install-${target.key}",
    ).start()
    return true
  }

  private class HttpStatusException(status: Int) : IOException("HTTP $status")

  // Returns the staged file, or null after reporting the failure.
  private fun download(context: Context, target: Target, url: String): File? {
    val output = stagedFile(context, target)
    /**
     * Deleting the whole target directory also removes any old .part file. Range resume therefore
     * only happens between retries of this call.
     */
    output.parentFile?.deleteRecursively() // the old staged file goes before the new one lands
    output.parentFile?.mkdirs()
    val partial = File(output.parentFile, "${target.fileName}.part")
    // Total size reported by the successful attempt.
    var total = -1L
    var lastError: IOException? = null
    for (attempt in 0 until MAX_ATTEMPTS) {
      if (attempt > 0) Thread.sleep(RETRY_DELAY_MS * attempt)
      try {
        // The total is carried across attempts, so a later attempt that gets 416 or no
        // Content-Length keeps the size learned earlier.
        total = downloadOnce(context, target, url, partial, total)
        lastError = null
        break
      } catch (httpError: HttpStatusException) {
        // An HTTP error status is not retried.
        partial.delete()
        error(target, "http", httpError.message)
        return null
      } catch (networkError: IOException) {
        lastError = networkError
        Log.w(TAG, "download attempt ${attempt + 1} failed", networkError)
      }
    }
    /**
     * Still non-null only when all five attempts threw a non-HTTP IOException.
     */
    lastError?.let {
      partial.delete()
      error(target, "network", it.message)
      return null
    }
    // A truncated body must not be promoted to the installable filename.
    if (total > 0 && partial.length() != total) {
      partial.delete()
      error(target, "incomplete")
      return null
    }
    /**
     * The .part file and the target sit in the same directory, so this is a plain rename.
     */
    if (!partial.renameTo(output)) {
      error(target, "failed", "rename")
      return null
    }
    return output
  }

  /**
   * One GET. Resumes from an existing partial file via a Range request; when
   * the server ignores the range the file is replaced. Returns the total
   * size, or knownTotal when the server does not report one.
   */
  private fun downloadOnce(
    context: Context,
    target: Target,
    url: String,
    partial: File,
    knownTotal: Long,
  ): Long {
    // A partial left by an earlier failed attempt is resumed from its current length.
    var received = if (partial.isFile) partial.length() else 0L
    val connection = URL(url).openConnection() as HttpURLConnection
    var total = knownTotal
    connection.instanceFollowRedirects = true
    connection.connectTimeout = 20_000
    connection.readTimeout = 30_000
    connection.setRequestProperty("Accept", "application/octet-stream")
    if (received > 0) {
      connection.setRequestProperty("Range", "bytes=${received}-")
    }
    try {
      val code = connection.responseCode
      // "Not satisfiable" on an existing partial means it already holds the
      // whole object — allowed only when it matches the known size.
      if (code == 416 && total > 0 && received == total) {
        return total
      }
      if (code !in 200..299) {
        throw HttpStatusException(code)
      }
      val resumed = received > 0 && code == HttpURLConnection.HTTP_PARTIAL
      val contentLength = connection.contentLengthLong
      // For example, if 1000 bytes are already held and a 206 reply has a Content-Length of 4000,
      // the total is 5000. A 200 reply's Content-Length is the whole size.
      if (contentLength >= 0) total = if (resumed) received + contentLength else contentLength
      // The server ignored the range or none was sent, so the file is rewritten from byte 0:
      // append is false and FileOutputStream truncates it.
      if (!resumed) received = 0L
      // Forced so that a reply whose percent equals lastPercent still emits one initial event.
      reportProgress(context, target, received, total, force = true)
      connection.inputStream.use { input ->
        FileOutputStream(partial, resumed).use { output ->
          val buffer = ByteArray(BUFFER)
          var count: Int
          // read returns -1 at end of stream, which ends the loop. Every chunk is appended and
          // counted before progress is reported.
          while (input.read(buffer).also { count = it } >= 0) {
            output.write(buffer, 0, count)
            received += count
            reportProgress(context, target, received, total)
          }
        }
        // A stream that ends short is a transport failure, not a valid body:
        // an abrupt EOF simply stops the loop instead of throwing.
        if (total > 0 && received < total) {
          throw IOException("connection closed at $received/$total")
        }
      }
      return total
    } finally {
      connection.disconnect()
    }
  }

  private fun reportProgress(
    context: Context,
    target: Target,
    received: Long,
    total: Long,
    force: Boolean = false,
  ) {
    // For example, 524288 of 2097152 bytes gives 25. With a total of -1 the percent is null.
    val percent = if (total > 0) (received * 100 / total).toInt() else null
    // Unknown-total transfers move the UI only once, at the start.
    if (!force && percent == lastPercent) return
    lastPercent = percent
    event(target, "downloading") {
      put("received", received)
      put("total", total)
    }
    ApkUpdateService.updateProgress(context, percent)
  }

  private fun archiveInfo(pm: PackageManager, apk: File): PackageInfo? {
    // API 28 replaced GET_SIGNATURES with GET_SIGNING_CERTIFICATES, which fills signingInfo.
    val flags =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES
      else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
    return pm.getPackageArchiveInfo(apk.path, flags)
  }

  private fun installedInfo(pm: PackageManager, packageName: String): PackageInfo? {
    val flags =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES
      else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
    return try {
      pm.getPackageInfo(packageName, flags)
    } catch (_: PackageManager.NameNotFoundException) {
      null
    }
  }

  private fun signerDigests(info: PackageInfo): Set<String> {
    val signatures: Array<Signature>? =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        val signingInfo = info.signingInfo ?: return emptySet()
        // With a single signer the certificate history includes earlier rotated certificates, so
        // an APK signed after a key rotation can still share a digest with the installed app.
        if (signingInfo.hasMultipleSigners()) signingInfo.apkContentsSigners
        else signingInfo.signingCertificateHistory
      } else {
        @Suppress("DEPRECATION") info.signatures
      }
    if (signatures == null) return emptySet()
    // digest() resets the MessageDigest after each call, so one instance serves every signature.
    // Each digest becomes lowercase hex.
    val digest = MessageDigest.getInstance("SHA-256")
    return signatures.map { signature ->
      digest.digest(signature.toByteArray()).joinToString("") { "%02x".format(it) }
    }.toSet()
  }

  private fun versionCodeOf(info: PackageInfo): Long {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
    else @Suppress("DEPRECATION") info.versionCode.toLong()
  }

  /**
   * Reject anything whose package name, signer (must share one with the
   * installed app) or version does not line up. Emits "verifying", then
   * reports any failure itself; returns true only when all gates pass.
   */
  private fun verify(context: Context, target: Target, apk: File): Boolean {
    event(target, "verifying")
    // Verification has no measurable progress, so the notification shows an indeterminate bar.
    ApkUpdateService.updateProgress(context, null, verifying = true)
    val pm = context.packageManager
    val info = archiveInfo(pm, apk)
    if (info == null) {
      error(target, "unreadable")
      return false
    }
    // Each target has a fixed package name, so an update can only replace that package.
    val expectedPackage = target.packageName(context)
    if (info.packageName != expectedPackage) {
      error(target, "package-mismatch", info.packageName)
      return false
    }
    // For SELF this is the same package as expectedPackage.
    val installed = installedInfo(pm, context.packageName)
    val installedSigners = if (installed != null) signerDigests(installed) else emptySet()
    val fileSigners = signerDigests(info)
    // An empty set on either side, meaning unsigned, unreadable or not installed, fails just as
    // disjoint signers do.
    if (installedSigners.isEmpty() || fileSigners.isEmpty() || installedSigners.intersect(fileSigners).isEmpty()) {
      error(target, "foreign-signer")
      return false
    }
    val existingForTarget = installedInfo(pm, expectedPackage)
    // An equal version code passes, so the same build can be reinstalled.
    if (existingForTarget != null && versionCodeOf(info) < versionCodeOf(existingForTarget)) {
      error(target, "downgrade")
      return false
    }
    return true
  }

  private fun installVerified(context: Context, target: Target, apk: File) {
    // Without permission no session is created. The staged file stays, so installDownloaded can
    // retry after openInstallPermissionSettings.
    if (!canInstallNow(context)) {
      event(target, "needs-permission")
      ApkUpdateService.stop(context)
      // Only notify when the app is not on screen.
      if (!MainActivity.inForeground) {
        ApkUpdateService.showResult(
          context, ApkUpdateService.ResultKind.NEEDS_PERMISSION)
      }
      return
    }
    event(target, "installing")
    val installer = context.packageManager.packageInstaller
    // Drop sessions left over from earlier attempts.
    installer.mySessions.forEach { runCatching { installer.abandonSession(it.sessionId) } }
    val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
        setAppPackageName(target.packageName(context))
        setSize(apk.length())
        setInstallReason(PackageManager.INSTALL_REASON_USER)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          // From API 31 the system may skip the user prompt for an app updating itself. Otherwise
          // the result arrives as STATUS_PENDING_USER_ACTION.
          setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
        }
      }
    val sessionId = installer.createSession(params)

    try {
      installer.openSession(sessionId).use { session ->
        session.openWrite("base.apk", 0, apk.length()).use { output ->
          FileInputStream(apk).use { input -> input.copyTo(output, BUFFER) }
          // fsync flushes the written bytes to the session before the stream closes and commit
          // runs.
          session.fsync(output)
        }

        // FLAG_MUTABLE is set from API 31 because the installer adds status extras to the
        // broadcast intent.
        val flags =
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE }
          else { PendingIntent.FLAG_UPDATE_CURRENT }
        // Using sessionId as the request code keeps each session's PendingIntent distinct.
        // FLAG_UPDATE_CURRENT refreshes the extras if the same id is used again.
        val callback =
          PendingIntent.getBroadcast(
              context,
              sessionId,
              Intent(context, ApkUpdateResultReceiver::class.java).putExtra(EXTRA_TARGET, target.key),
              flags,
            )
        session.commit(callback.intentSender)
      }
    } catch (error: Throwable) {
      // Abandons a session left half-written or uncommitted, then rethrows so the worker reports
      // "failed".
      runCatching { installer.abandonSession(sessionId) }
      throw error
    }
  }

  /** BroadcastReceiver body. */
  internal fun onInstallStatus(context: Context, intent: Intent) {
    appContext = context.applicationContext
    val status =
      intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
    val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
    // A missing or unknown key falls back to SELF.
    val target = Target.of(intent.getStringExtra(EXTRA_TARGET)) ?: Target.SELF

    // This status is not final: after the user acts, the installer sends another broadcast with
    // the outcome.
    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      @Suppress("DEPRECATION")
      val confirmation =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
        } else {
          intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
        }
      if (confirmation == null) {
        error(target, "failed", "missing confirmation intent")
        return
      }
      // Open the confirmation straight away when MainActivity is on top;
      // otherwise hold it for onAppForeground and post a notification.
      ApkUpdateService.stop(context)
      if (MainActivity.inForeground) {
        runCatching { context.startActivity(confirmation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
          .onFailure { error(target, "failed", it.message) }
      } else {
        // Replaces any confirmation already held. Only the latest one is started by
        // onAppForeground.
        pendingConfirmation = confirmation
        ApkUpdateService.showResult(context, ApkUpdateService.ResultKind.READY)
      }
      return
    }

    // Each installer failure status maps to a fixed error code and passes the installer's message
    // through. Aborted carries no message.
    when (status) {
      PackageInstaller.STATUS_SUCCESS -> {
        // The staged file is no longer needed once installed.
        cleanupStale(context)
        event(target, "installed")
      }
      PackageInstaller.STATUS_FAILURE_ABORTED -> error(target, "canceled")
      PackageInstaller.STATUS_FAILURE_BLOCKED -> error(target, "blocked", message)
      PackageInstaller.STATUS_FAILURE_CONFLICT -> error(target, "conflict", message)
      PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> error(target, "incompatible", message)
      PackageInstaller.STATUS_FAILURE_STORAGE -> error(target, "storage", message)
      else -> error(target, "failed", message)
    }
  }
}
