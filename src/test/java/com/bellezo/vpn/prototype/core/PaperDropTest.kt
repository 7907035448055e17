/*
 * Checks that PaperDrop samples its tracks between keys, and that times before 0 or after 1 still
 * give end values, as rotation(-1), rotation(2) and translationY(1.2) show.
 */
package com.bellezo.vpn.prototype.core

import org.junit.Assert.assertEquals
import org.junit.Test

class PaperDropTest {
    @Test
    fun tracksAreSampledBetweenKeys() {
        // With 20 passed, time 0 gives -20 and time 1.2 gives 0.
        assertEquals(-20f, PaperDrop.translationY(0f, 20f), 1e-5f)
        assertEquals(-8.5f, PaperDrop.translationY(0.19f, 20f), 1e-4f)
        assertEquals(-2.5f, PaperDrop.translationY(0.58f, 20f), 1e-5f)
        assertEquals(0f, PaperDrop.translationY(1.2f, 20f), 1e-5f)
        assertEquals(-15f, PaperDrop.rotation(-1f), 1e-5f)
        assertEquals(-0.55f, PaperDrop.rotation(0.68f), 1e-4f)
        assertEquals(0f, PaperDrop.rotation(2f), 1e-5f)
        // At 0.38 the two scales move opposite ways: 1.05 wide and 0.9 tall.
        assertEquals(1.05f, PaperDrop.scaleX(0.38f), 1e-5f)
        assertEquals(0.9f, PaperDrop.scaleY(0.38f), 1e-5f)
        assertEquals(1.004f, PaperDrop.scaleX(0.89f), 1e-4f)
        assertEquals(0.5f, PaperDrop.alpha(0.19f), 1e-5f)
        assertEquals(1f, PaperDrop.alpha(0.5f), 1e-5f)
    }
}
