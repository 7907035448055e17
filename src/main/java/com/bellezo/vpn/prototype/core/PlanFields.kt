package com.bellezo.vpn.prototype.core

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Plan/billing field view-model: resolves a loosely typed subscription map into
 * typed values (ms epoch, bytes, plan name) plus a pre-formatted
 * [SubscriptionView].
 *
 * Unknown expiry format => null => the remaining text shows "—"; never a crash.
 */
object PlanFields {
    /**
     * List order is priority: the first present field with a parseable value wins, and unparseable
     * ones are skipped.
     */
    val EXPIRY_FIELDS = listOf(
        "expires_at", "expired_at", "expiry", "expiration",
        "ends_at", "end_at", "current_period_end",
        "valid_until", "valid_to", "due_at",
        "renews_at", "next_billing_at",
        "plan_expires_at", "subscription_expires_at",
    )

    /**
     * Only Number values count, so a numeric string such as "1024" is skipped like an absent
     * field.
     */
    val USAGE_FIELDS = listOf("usage", "used_bytes", "data_used", "traffic_used")
    val QUOTA_FIELDS = listOf("quota", "quota_bytes", "data_limit", "traffic_limit")

    val PLAN_NAME_FIELDS = listOf(
        "plan_name", "plan_title", "plan_display_name",
        "subscription_plan_name", "subscription_plan",
        "plan", "package_name", "package_title", "package",
        "product_name", "product_title", "product",
        "tier_name", "tier", "plan_code", "package_code", "product_code",
    )

    /**
     * Keys are tried in order when a plan-name field holds a nested map.
     */
    private val PLAN_NAME_INNER_KEYS = listOf("name", "title", "display_name", "label")

    /** Patterns tried in order after the ISO parsers have failed. */
    private val FALLBACK_FORMATS = listOf(
        "yyyy-MM-dd HH:mm:ss",
        "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd",
        "yyyy/MM/dd HH:mm:ss",
        "yyyy/MM/dd",
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
    )

    // 1e12 ms ≈ 2001; numbers below it are treated as epoch seconds.
    private const val EPOCH_MILLIS_THRESHOLD = 1_000_000_000_000L

    /** The first expiry field present, normalized to epoch ms; unknown values ignored. */
    fun expiryMillis(sub: Map<String, Any?>?): FieldHit? {
        if (sub == null) return null
        for (field in EXPIRY_FIELDS) {
            if (field !in sub) continue
            val at = toEpochMillis(sub[field]) ?: continue
            return FieldHit(field, at)
        }
        return null
    }

    fun usedBytes(sub: Map<String, Any?>?): Long? = firstNumber(sub, USAGE_FIELDS)

    fun quotaBytes(sub: Map<String, Any?>?): Long? = firstNumber(sub, QUOTA_FIELDS)

    /** First non-blank plan name among [PLAN_NAME_FIELDS]. */
    fun planName(sub: Map<String, Any?>?): String? {
        if (sub == null) return null
        for (field in PLAN_NAME_FIELDS) {
            if (field !in sub) continue
            val name = planNameValue(sub[field]) ?: continue
            return name
        }
        return null
    }

    /**
     * This applies the same test as planName, so the reported field is the one the name came from.
     */
    fun planNameField(sub: Map<String, Any?>?): String? =
        PLAN_NAME_FIELDS.firstOrNull { sub != null && sub.containsKey(it) && planNameValue(sub[it]) != null }

    fun planNameText(sub: Map<String, Any?>?): String = planName(sub) ?: "—"

    /**
     * Pre-formatted display values for the subscription; [nowMillis] is the
     * reference time for the remaining-time calculation.
     */
    fun view(sub: Map<String, Any?>?, nowMillis: Long): SubscriptionView {
        val expiry = expiryMillis(sub)
        val used = usedBytes(sub)
        val quota = quotaBytes(sub)
        val remaining = expiry?.let { it.atMillis - nowMillis }
        // Null when quota is missing or not positive, which avoids division by zero. It may exceed
        // 1 when used passes quota; for example, 5 of 20 gives 0.25.
        val usedFraction = if (used != null && quota != null && quota > 0L) used.toDouble() / quota.toDouble() else null
        // remaining is negative once expired. lowTraffic is true when at most 604,800,000 ms (7
        // days) remain, including expired subscriptions.
        return SubscriptionView(
            region = RegionNames.label(sub?.get("region")?.toString()),
            healthLabel = Health.of(sub?.get("connection_health")).label,
            planText = planNameText(sub),
            planField = planNameField(sub),
            expiryText = remaining?.let { TrafficFormat.remainingText(it) } ?: "—",
            expiryField = expiry?.field,
            usedText = TrafficFormat.bytes(used),
            quotaText = TrafficFormat.bytes(quota),
            usageRatio = usedFraction,
            warn = remaining != null && remaining <= 7L * 24 * 60 * 60 * 1000,
        )
    }

    /** Field names only, never values. */
    fun fieldNames(sub: Map<String, Any?>?): List<String> = sub?.keys?.toList() ?: emptyList()

    /**
     * Strings are trimmed and blank ones rejected, maps recurse through PLAN_NAME_INNER_KEYS, and
     * numbers and other types yield null.
     */
    private fun planNameValue(value: Any?): String? = when (value) {
        is String -> value.trim().ifEmpty { null }
        is Map<*, *> -> PLAN_NAME_INNER_KEYS.firstNotNullOfOrNull { planNameValue(value[it]) }
        else -> null
    }

    private fun firstNumber(sub: Map<String, Any?>?, fields: List<String>): Long? {
        if (sub == null) return null
        for (field in fields) {
            val value = sub[field]
            // toLong truncates fractional values, so 1.9 becomes 1.
            if (value is Number) return value.toLong()
        }
        return null
    }

    /**
     * Normalizes expiry values to epoch ms:
     * - Number <= 0 => null;
     * - Number < 1e12 => epoch seconds;
     * - Number >= 1e12 => epoch milliseconds;
     * - String => ISO-8601 instant, offset date-time, or zoneless date-time/date
     *   taken as UTC, then the fallback patterns.
     */
    fun toEpochMillis(value: Any?): Long? = when (value) {
        is Number -> {
            // Fractional numbers are truncated first. For example, 1700000000 becomes
            // 1700000000000 ms, while 1700000000000 is kept as-is.
            val n = value.toLong()
            if (n <= 0L) null
            else if (n < EPOCH_MILLIS_THRESHOLD) n * 1000L
            else n
        }
        is String -> parseDateString(value)
        else -> null
    }

    /**
     * Each runCatching lambda is inline, so its return exits this function on success, and a parse
     * exception just moves to the next attempt.
     */
    private fun parseDateString(raw: String): Long? {
        val text = raw.trim()
        if (text.isEmpty()) return null
        // Instant first, then offset date-time, then zoneless, then date-only.
        runCatching { return Instant.parse(text).toEpochMilli() }
        runCatching { return OffsetDateTime.parse(text).toInstant().toEpochMilli() }
        // Zoneless values are read as UTC, not the device zone.
        runCatching {
            return LocalDateTime.parse(text)
                .toInstant(ZoneOffset.UTC).toEpochMilli()
        }
        runCatching {
            return LocalDate.parse(text)
                .atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        }
        // Formats the ISO parsers cannot digest (space-separated datetimes, slashes).
        for (pattern in FALLBACK_FORMATS) {
            // Locale.US keeps pattern parsing independent of the device locale.
            runCatching {
                val format = DateTimeFormatter.ofPattern(pattern, Locale.US)
                // LocalDateTime.parse refuses a date-only pattern such as "yyyy/MM/dd": read it as midnight.
                val at = if ("HH" in pattern) LocalDateTime.parse(text, format) else LocalDate.parse(text, format).atStartOfDay()
                return at.toInstant(ZoneOffset.UTC).toEpochMilli()
            }
        }
        return null
    }
}
