package com.bellezo.vpn.prototype.core

/**
 * Minimal blocking text GET, injected so :core stays free of any HTTP library.
 */
fun interface TextFetch {
  /**
   * Returns the response body as text, waiting at most timeoutMs.
   */
  fun get(url: String, timeoutMs: Int): String?
}
