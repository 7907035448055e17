/*
 * Turns byte counts and remaining milliseconds into display strings; both functions are pure and
 * share no state.
 */
package com.bellezo.vpn.prototype.core

import java.util.Locale

/**
 * 纯函数：用量格式化。:ui 保持薄渲染，格式化规则住在 :core 才能被 JUnit 覆盖。
 */
object TrafficFormat {

  const val UNKNOWN = "—"

  /** 字节数 → 人类可读（B/KB/MB/GB/TB/PB，1024 进位，2 位小数）。负数/未知返回 "—"。 */
  fun bytes(value: Long?): String {
    if (value == null || value < 0L) return UNKNOWN
    if (value < 1024L) return "$value B"
    val units = arrayOf("KB", "MB", "GB", "TB", "PB")
    var v = value.toDouble() / 1024.0
    var i = 0
    // Example: 1536 bytes gives 1.5 after the first division, so the result is "1.50 KB". The loop
    // stops at PB, so larger values just show more PB.
    while (v >= 1024.0 && i < units.size - 1) {
      v /= 1024.0
      i++
    }
    return String.format(Locale.US, "%.2f %s", v, units[i])
  }

  /** 到期剩余毫秒 → "x天 y小时" / "x小时"（不足一天）。<=0 返回 "已到期"。 */
  fun remainingText(millis: Long): String {
    if (millis <= 0L) return "已到期"
    val days = millis / 86_400_000L
    val hours = (millis / 3_600_000L) % 24
    // Less than an hour left still shows 1小时 through maxOf, because only a non-positive value
    // reaches 已到期.
    return if (days > 0) {
      "${days}天 ${hours}小时"
    } else {
      "${maxOf(hours, 1L)}小时"
    }
  }
}
