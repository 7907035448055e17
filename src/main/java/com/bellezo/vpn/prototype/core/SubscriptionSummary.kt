/*
 * Value holder pairing a subscription's id, region, status and Health with its untyped raw field
 * map.
 */
package com.bellezo.vpn.prototype.core

data class SubscriptionSummary(
    val id: String,
    val region: String,
    val status: String,
    val health: Health,
    val raw: Map<String, Any?>,
)
