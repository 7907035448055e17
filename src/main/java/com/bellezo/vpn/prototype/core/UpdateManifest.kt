/*
 * Parses a flat JSON update manifest with regexes and compares it with the installed version code.
 * parse reads each field on its own and rejects the whole manifest if any required field is
 * missing or invalid. decide then maps that result and the local code to a Verdict. Both functions
 * are stateless.
 */
package com.bellezo.vpn.prototype.core

import java.util.Locale

/**
 * 版本清单解析的纯函数(非空/正数/https/小写hex 的字段语义校验)。
 *
 * 格式(刻意极简的扁平 JSON,故意不引库):
 * ```
 * { "versionCode": 13, "versionName": "0.6", "url": "https://…/app.apk", "sha256": "…", "notes": "" }
 * ```
 */
object UpdateManifest {

  private const val VALUE_TERMINATOR = "(\\s*[,}\\]])"
  private const val VERSION_CODE_FRAGMENT = "-?[0-9]{1,9}"

  data class Manifest(
    val versionCode: Int,
    val versionName: String,
    val url: String,
    /** 小写十六进制 SHA-256(64 字符)。 */
    val sha256: String,
    val notes: String = "",
  )

  enum class Verdict {
    UPDATE,
    UP_TO_DATE,
    UNAVAILABLE,
  }

  private val SHA256_HEX = Regex("^[0-9a-f]{64}$")

  fun parse(json: String?): Manifest? {
    val text = json?.trim().orEmpty()
    if (text.isEmpty() || !text.startsWith("{")) return null
    val versionCode = intField(text, "versionCode") ?: return null
    if (versionCode <= 0) return null
    val versionName = stringField(text, "versionName") ?: return null
    val url = stringField(text, "url") ?: return null
    if (!url.startsWith("https://")) return null // 仅 https
    // Case is normalized before the hex check, so an uppercase digest passes and is stored in
    // lowercase.
    val sha = stringField(text, "sha256")?.lowercase(Locale.ROOT) ?: return null
    if (!SHA256_HEX.matches(sha)) return null
    // notes is optional and becomes empty when it is absent.
    val notes = stringField(text, "notes").orEmpty()
    return Manifest(versionCode, versionName, url, sha, notes)
  }

  /** 远端 vs 本地:严格更大版本才算有更新;相等/回退 → UP_TO_DATE;远端或本地缺失 → UNAVAILABLE。 */
  fun decide(remote: Manifest?, localVersionCode: Int): Verdict = when {
    remote == null -> Verdict.UNAVAILABLE
    // A non-positive local code means the installed version is unknown, so decide(manifest with
    // versionCode 13, 0) gives UNAVAILABLE, not UPDATE.
    localVersionCode <= 0 -> Verdict.UNAVAILABLE
    remote.versionCode > localVersionCode -> Verdict.UPDATE
    else -> Verdict.UP_TO_DATE
  }

  private fun stringField(json: String, key: String): String? {
    val re = Regex("\"${Regex.escape(key)}\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"")
    // Takes the first match anywhere in the text, regardless of nesting. Only escaped quotes and
    // backslashes are unescaped; sequences such as \n stay as written.
    val m = re.find(json) ?: return null
    return m.groupValues[1].replace("\\\"", "\"").replace("\\\\", "\\")
  }

  private fun intField(json: String, key: String): Int? {
    // 值后必须紧跟 , } ] (可带空白),避免 "versionCode": 13abc 这类脏值被吞成 13;
    // 限 9 位数字,toIntOrNull 不会溢出。
    val re = Regex("\"${Regex.escape(key)}\"\\s*:\\s*($VERSION_CODE_FRAGMENT)$VALUE_TERMINATOR")
    val m = re.find(json) ?: return null
    return m.groupValues[1].toIntOrNull()
  }
}
