/*
 * Maps protection health to Chinese display labels. of() compares the uppercased toString of any
 * value, so "healthy" matches HEALTHY, while null or any other text gives UNKNOWN.
 */
package com.bellezo.vpn.prototype.core

/** Protection health (HEALTHY / UNHEALTHY / UNKNOWN). */
enum class Health {
    HEALTHY, UNHEALTHY, UNKNOWN;

    val label: String
        get() = when (this) {
            HEALTHY -> "正常"
            UNHEALTHY -> "异常"
            UNKNOWN -> "未知"
        }

    companion object {
        fun of(value: Any?): Health =
            when (value?.toString()?.uppercase()) {
                "HEALTHY" -> HEALTHY
                "UNHEALTHY" -> UNHEALTHY
                else -> UNKNOWN
            }
    }
}
