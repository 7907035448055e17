package com.bellezo.vpn.prototype.core

/**
 * Region slug → display name mapping.
 */
object RegionNames {
    /** Known region slug → display name. */
    private val REGION_NAMES = linkedMapOf(
        "us-losangeles" to "洛杉矶",
        "us-sanfrancisco" to "旧金山",
        "us-sanjose" to "圣何塞",
        "us-seattle" to "西雅图",
        "us-newyork" to "纽约",
        "us-chicago" to "芝加哥",
        "us-dallas" to "达拉斯",
        "us-miami" to "迈阿密",
        "us-washingtondc" to "华盛顿",
        "ca-toronto" to "多伦多",
        "ca-vancouver" to "温哥华",
        "jp-tokyo" to "东京",
        "jp-osaka" to "大阪",
        "kr-seoul" to "首尔",
        "sg" to "新加坡",
        "hk" to "中国香港",
        "tw-taipei" to "中国台湾",
        "mo-macau" to "中国澳门",
        "uk-london" to "伦敦",
        "de-frankfurt" to "法兰克福",
        "de-berlin" to "柏林",
        "fr-paris" to "巴黎",
        "nl-amsterdam" to "阿姆斯特丹",
        "au-sydney" to "悉尼",
    )

    const val NEUTRAL = "线路"

    /** Display name for a slug; falls back to [NEUTRAL] for blank or unknown ASCII slugs. */
    fun label(slug: String?): String {
        // Null and whitespace-only slugs both end up as NEUTRAL.
        val key = slug.orEmpty().trim()
        if (key.isEmpty()) return NEUTRAL
        // Lookup is exact and case-sensitive after trimming, so "JP-TOKYO" falls through.
        REGION_NAMES[key]?.let { return it }
        // Unknown slugs pass through only when they contain non-ASCII text.
        if (key.any { it.code > 127 }) return key
        // Unknown ASCII slugs never show raw; for example, "xx-test" gives NEUTRAL.
        return NEUTRAL
    }

    fun knownCount(): Int = REGION_NAMES.size

    /**
     * LinkedHashMap keys iterate in the declaration order above.
     */
    fun knownSlugs(): Set<String> = REGION_NAMES.keys
}
