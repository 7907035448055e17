/*
 * Caps a ScrollView's measured height at maxHeightPx by measuring with an AT_MOST spec at the cap,
 * then clipping the result if it still comes out taller.
 */
package com.bellezo.vpn.prototype.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.ScrollView

/**
 * A [ScrollView] that never measures taller than [maxHeightPx]. A cap ≤ 0
 * leaves the normal ScrollView measuring untouched.
 */
class MaxHeightScrollView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ScrollView(context, attrs, defStyleAttr) {

    var maxHeightPx: Int = Int.MAX_VALUE

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val cap = maxHeightPx
        // Only caps from 1 to Int.MAX_VALUE - 1 apply; the default Int.MAX_VALUE, or any value of
        // 0 or less, measures normally. With cap 400 and content 900 tall, the view measures 400
        // and scrolls.
        if (cap in 1 until Int.MAX_VALUE) {
            val capped = MeasureSpec.makeMeasureSpec(cap, MeasureSpec.AT_MOST)
            super.onMeasure(widthMeasureSpec, capped)
            if (measuredHeight > cap) setMeasuredDimension(measuredWidth, cap)
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }
}
