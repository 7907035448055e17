/*
 * Checks how PlanFields turns a server subscription map into the SubscriptionView the UI shows.
 * That covers which field each value came from, expiry read from several field names and formats
 * as UTC, byte counts and the usage ratio, and the warn flag. RegionNames and TrafficFormat, which
 * supply the labels and numbers, are checked too.
 */
package com.bellezo.vpn.prototype.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Instant

class PlanFieldsTest {
    private val day = 86_400_000L

    @Test
    fun viewOfASubscriptionAsTheServerSendsIt() {
        val sub = mapOf(
            "id" to "sub-jp", "region" to "jp-tokyo", "status" to "ACTIVE", "connection_health" to "healthy",
            "plan_name" to " 标准版 ", "expires_at" to "2027-06-30T00:00:00Z",
            "used_bytes" to 16106127360L, "quota_bytes" to 107374182400L,
        )
        // Worked numbers: now is 3 days 5 hours before expiry, which gives the remaining text.
        // Used 16106127360 is 15 GiB and quota 107374182400 is 100 GiB, so the ratio is 0.15. The
        // plan name is trimmed, and warn is on.
        val now = Instant.parse("2027-06-30T00:00:00Z").toEpochMilli() - 3 * day - 5 * 3_600_000L
        assertEquals(
            SubscriptionView("东京", "正常", "标准版", "plan_name", "3天 5小时", "expires_at", "15.00 GB", "100.00 GB", 0.15, true),
            PlanFields.view(sub, now),
        )
        val empty = PlanFields.view(null, now)
        // A null map gives neutral labels, dashes, a null source field and ratio, and no warning.
        assertEquals(SubscriptionView("线路", "未知", "—", null, "—", null, "—", "—", null, false), empty)
    }

    @Test
    fun fieldPriorityAndValueKinds() {
        // expires_at holds unparseable text, so ends_at wins over valid_until. Its value
        // 1_700_000_000 is read as seconds and scaled to milliseconds.
        val hit = PlanFields.expiryMillis(mapOf("expires_at" to "soon", "ends_at" to 1_700_000_000, "valid_until" to 1L))
        assertEquals(FieldHit("ends_at", 1_700_000_000_000L), hit)
        // A value already in milliseconds is kept; 0 and free text give null.
        assertEquals(1_700_000_000_123L, PlanFields.toEpochMillis(1_700_000_000_123L))
        assertNull(PlanFields.toEpochMillis(0))
        assertNull(PlanFields.toEpochMillis("next week"))
        // used_bytes wins over usage, with its fraction dropped.
        assertEquals(2048L, PlanFields.usedBytes(mapOf("usage" to "1024", "used_bytes" to 2048.9)))
        // A blank plan_name falls through to plan.title. A plan_name that is a number is skipped,
        // and the source is reported as plan.
        assertEquals("Pro", PlanFields.planName(mapOf("plan_name" to "  ", "plan" to mapOf("title" to "Pro"))))
        assertEquals("plan", PlanFields.planNameField(mapOf("plan_name" to 5, "plan" to mapOf("name" to "Pro"))))
        // Worked numbers: 30 used of 20 gives a ratio of 1.5, not capped. expires_at 1 is long
        // before now, so the text reads expired.
        val over = PlanFields.view(mapOf("used_bytes" to 30, "quota_bytes" to 20, "expires_at" to 1), 10 * day)
        assertEquals(1.5, over.usageRatio!!, 1e-9)
        assertEquals("已到期", over.expiryText)
        // A zero quota gives no ratio instead of dividing by zero.
        assertNull(PlanFields.view(mapOf("used_bytes" to 1, "quota_bytes" to 0), 0).usageRatio)
        val t0 = 1_000_000_000_000L
        // The warning starts at exactly seven days left; one millisecond more turns it off.
        assertFalse(PlanFields.view(mapOf("expires_at" to t0 + 7 * day + 1), t0).warn)
        assertTrue(PlanFields.view(mapOf("expires_at" to t0 + 7 * day), t0).warn)
    }

    @Test
    fun dateFormatsAreReadAsUtc() {
        val t = Instant.parse("2027-01-31T12:30:00Z").toEpochMilli()
        // Times with an offset convert to UTC. Times without a zone are taken as UTC, in the T,
        // space and slash forms.
        for (text in listOf("2027-01-31T12:30:00Z", "2027-01-31T20:30:00+08:00", "2027-01-31T12:30:00", "2027-01-31 12:30:00", "2027/01/31 12:30:00")) {
            assertEquals(text, t, PlanFields.toEpochMillis(text))
        }
        // Date-only text is trimmed and read as midnight UTC.
        for (text in listOf(" 2027-01-31 ", "2027/01/31")) {
            assertEquals(text, Instant.parse("2027-01-31T00:00:00Z").toEpochMilli(), PlanFields.toEpochMillis(text))
        }
    }

    @Test
    fun regionNamesFallBack() {
        // The lookup trims but is case sensitive. xx-test gets NEUTRAL, yet 火星站 is returned
        // unchanged.
        assertEquals("东京", RegionNames.label(" jp-tokyo "))
        assertEquals(RegionNames.NEUTRAL, RegionNames.label(null))
        assertEquals(RegionNames.NEUTRAL, RegionNames.label("JP-TOKYO"))
        assertEquals(RegionNames.NEUTRAL, RegionNames.label("xx-test"))
        assertEquals("火星站", RegionNames.label("火星站"))
    }

    @Test
    fun trafficUnitsAndRemainingTime() {
        // Negative bytes print a dash, and anything below 1024 stays in B. 1536 is 1.50 KB. 2^60
        // prints as 1024.00 PB, so PB is the largest unit.
        assertEquals("—", TrafficFormat.bytes(-1))
        assertEquals("1023 B", TrafficFormat.bytes(1023))
        assertEquals("1.50 KB", TrafficFormat.bytes(1536))
        assertEquals("1024.00 PB", TrafficFormat.bytes(1L shl 60))
        // Zero left reads expired. 90_000_000 ms is 25 hours, so 1 day 1 hour. One minute still
        // reads 1 hour, and a day minus 1 ms reads 23 hours.
        assertEquals("已到期", TrafficFormat.remainingText(0))
        assertEquals("1天 1小时", TrafficFormat.remainingText(90_000_000))
        assertEquals("1小时", TrafficFormat.remainingText(60_000))
        assertEquals("23小时", TrafficFormat.remainingText(day - 1))
    }
}
