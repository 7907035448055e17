/*
 * Measures a MaxHeightScrollView holding one child 1000 px tall at an exact width of 100, for
 * several caps and height specs.
 */
package com.bellezo.vpn.prototype.ui

import android.view.View
import android.view.View.MeasureSpec
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MaxHeightScrollViewTest {
    @Test
    fun neverMeasuresTallerThanTheCap() {
        val view = MaxHeightScrollView(RuntimeEnvironment.getApplication())
        view.addView(View(view.context).apply { minimumHeight = 1000 }, FrameLayout.LayoutParams(100, 1000))
        val width = MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY)
        fun measure(cap: Int, spec: Int): Int { view.maxHeightPx = cap; view.measure(width, spec); return view.measuredHeight }
        // Cap 300 brings both an unspecified spec and an exact 800 down to 300. A cap of 0 applies
        // no limit, so the exact 800 wins. An Int.MAX_VALUE cap lets the unspecified spec take the
        // child's 1000.
        assertEquals(300, measure(300, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)))
        assertEquals(300, measure(300, MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY)))
        assertEquals(800, measure(0, MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY)))
        assertEquals(1000, measure(Int.MAX_VALUE, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)))
    }
}
