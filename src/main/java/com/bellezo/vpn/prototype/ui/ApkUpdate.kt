/*
 * Checks a remote update manifest, downloads the APK it names into the app cache after verifying
 * its SHA-256, and hands the file to the system installer. fetch reads the manifest over HTTPS,
 * parses it and compares it with the installed version code. Only an UPDATE verdict leads to
 * streaming the file while hashing it. Every outcome returns as a Result value, not an exception.
 * The network calls block the calling thread. launchInstaller takes the file from Result.Ready and
 * shares it through a FileProvider URI.
 */
package com.bellezo.vpn.prototype.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import com.bellezo.vpn.prototype.core.ApkDigest
import com.bellezo.vpn.prototype.core.UpdateManifest
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

object ApkUpdate {
    private const val TAG = "BellezoUpdate"
    private const val CONNECT_TIMEOUT = 10_000
    private const val READ_TIMEOUT = 20_000
    private const val BUF = 64 * 1024
    private const val MAX_MANIFEST_CHARS = 40_000

    /**
     * The cap is 200 × 1024 × 1024 = 209,715,200 bytes. It is checked against both the declared
     * Content-Length and the bytes actually read.
     */
    private const val MAX_BYTES: Long = 200L * 1024 * 1024

    /**
     * Unavailable covers a missing URL, a manifest that cannot be fetched or parsed, and an
     * undecidable version. Failed covers the download and checksum stage.
     */
    sealed interface Result {
        object UpToDate : Result

        data class Ready(val manifest: UpdateManifest.Manifest, val apk: File) : Result

        data class Unavailable(val reason: String) : Result

        data class Failed(val reason: String) : Result
    }

    fun fetch(context: Context, manifestUrl: String): Result {
        if (manifestUrl.isBlank()) return Result.Unavailable("未配置更新地址")
        // Any exception from getText becomes Unavailable, including a non-2xx status, an off-https
        // redirect or an oversized body. Only the exception class name is logged.
        val raw = runCatching { getText(manifestUrl) }
            .onFailure { Log.i(TAG, "manifest fetch failed: ${it.javaClass.simpleName}") }
            .getOrElse { return Result.Unavailable("无法连接更新服务") }

        val manifest = UpdateManifest.parse(raw) ?: return Result.Unavailable("更新信息格式不正确")
        // localVersionCode yields 0 when the package lookup fails. How that value is judged is
        // left to UpdateManifest.decide.
        return when (UpdateManifest.decide(manifest, localVersionCode(context))) {
            UpdateManifest.Verdict.UP_TO_DATE -> Result.UpToDate
            UpdateManifest.Verdict.UNAVAILABLE -> Result.Unavailable("无法确认当前版本")
            UpdateManifest.Verdict.UPDATE -> download(context, manifest)
        }
    }

    fun canInstallPackages(context: Context): Boolean = context.packageManager.canRequestPackageInstalls()

    fun openInstallPermissionSettings(context: Context): Boolean {
        val intent =
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                .setData(Uri.fromParts("package", context.packageName, null))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return start(context, intent, "open install-permission settings")
    }

    fun launchInstaller(context: Context, apk: File): Boolean {
        val uri = runCatching {
            // getUriForFile throws unless a FileProvider with this authority exposes a path
            // covering the cache directory. In that case this method returns false.
            FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apk)
        }.onFailure { Log.i(TAG, "FileProvider uri failed: ${it.javaClass.simpleName}") }.getOrNull() ?: return false

        val intent =
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return start(context, intent, "launch installer")
    }

    /**
     * A failed startActivity, such as no activity handling the intent, becomes false plus a log
     * line.
     */
    private fun start(context: Context, intent: Intent, what: String): Boolean =
        runCatching { context.startActivity(intent) }
            .onFailure { Log.i(TAG, "$what failed: ${it.javaClass.simpleName}") }
            .isSuccess

    fun currentVersionName(context: Context): String? =
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }
            .getOrNull()

    private fun localVersionCode(context: Context): Int =
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionCode }
            .getOrDefault(0)

    private fun getText(url: String): String {
        val conn = openHttps(url)
        try {
            val code = conn.responseCode
            if (code !in 200..299) error("http $code")
            // Followed redirects may have left https.
            if (!conn.url.protocol.equals("https", ignoreCase = true)) error("redirected off https")
            val text = conn.inputStream.bufferedReader().use { it.readText() }
            // The limit is checked after the whole body is read. It bounds what is returned, not
            // what is transferred.
            if (text.length > MAX_MANIFEST_CHARS) error("manifest too large")
            return text
        } finally {
            conn.disconnect()
        }
    }

    private fun download(context: Context, m: UpdateManifest.Manifest): Result {
        // The fixed name means each download overwrites the previous file.
        val out = File(context.cacheDir, "update.apk")
        var conn: HttpURLConnection? = null
        return try {
            conn = openHttps(m.url)

            val code = conn.responseCode
            // Early returns skip the catch block, but finally still disconnects the connection.
            if (code !in 200..299) return Result.Failed("下载失败（HTTP $code）")
            if (!conn.url.protocol.equals("https", ignoreCase = true)) {
                return Result.Failed("下载被跳转到了非加密地址，已中止")
            }

            // contentLengthLong is -1 when no length is sent, which passes this check. The loop
            // below then enforces the cap on real bytes.
            if (conn.contentLengthLong > MAX_BYTES) return Result.Failed("安装包异常过大，已中止")

            val digest = ApkDigest.newHasher()
            var written = 0L
            conn.inputStream.use { input ->
                FileOutputStream(out).use { output ->
                    val buffer = ByteArray(BUF)
                    while (true) {
                        val n = input.read(buffer)
                        if (n <= 0) break
                        written += n
                        // The total is counted before writing. A chunk taking it from 209,715,000
                        // to 209,780,536 is never written, and the partial file is deleted.
                        if (written > MAX_BYTES) {
                            out.delete()
                            return Result.Failed("安装包超出大小上限，已中止")
                        }
                        output.write(buffer, 0, n)
                        ApkDigest.update(digest, buffer, n)
                    }
                    output.flush()
                }
            }
            // The hash covers exactly the bytes written to the file. The equality test assumes
            // ApkDigest.finish and the manifest use the same string form.
            if (ApkDigest.finish(digest) != m.sha256) {
                out.delete()
                Log.i(TAG, "sha256 mismatch: size=$written")
                return Result.Failed("安装包校验未通过，已丢弃")
            }
            Result.Ready(m, out)
        } catch (t: Throwable) {
            out.delete()
            Log.i(TAG, "download failed: ${t.javaClass.simpleName}")
            Result.Failed("下载失败")
        } finally {
            conn?.disconnect()
        }
    }

    private fun openHttps(url: String): HttpURLConnection {
        val parsed = URL(url)
        // Non-https URLs fail here with IllegalArgumentException. Redirects are followed
        // afterwards, so callers re-check conn.url once responseCode has been read.
        require(parsed.protocol.equals("https", ignoreCase = true)) { "https only" }
        val conn = parsed.openConnection() as HttpURLConnection
        conn.connectTimeout = CONNECT_TIMEOUT
        conn.readTimeout = READ_TIMEOUT
        conn.instanceFollowRedirects = true
        conn.setRequestProperty("Accept", "*/*")
        conn.setRequestProperty("User-Agent", "Bellezo-Android")
        return conn
    }
}
