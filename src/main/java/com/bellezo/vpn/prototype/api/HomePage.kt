/*
 * Holds the total and subscription summaries that home returns.
 */
package com.bellezo.vpn.prototype.api

import com.bellezo.vpn.prototype.core.SubscriptionSummary

class HomePage(val total: Int, val items: List<SubscriptionSummary>)
