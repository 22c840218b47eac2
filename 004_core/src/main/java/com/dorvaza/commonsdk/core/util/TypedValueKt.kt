/*
 * Converts a dimension in dp, px or sp to pixels via TypedValue.applyDimension with the given
 * metrics; for example, 10 dp at density 2.0 gives 20f, and px returns the value unchanged.
 */
package com.dorvaza.commonsdk.core.util

import android.util.DisplayMetrics
import android.util.TypedValue

fun applyDimensionDp(value: Float, metrics: DisplayMetrics): Float {
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        value,
        metrics
    )
}

fun applyDimensionPx(value: Float, metrics: DisplayMetrics): Float {
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_PX,
        value,
        metrics
    )
}

fun applyDimensionSp(value: Float, metrics: DisplayMetrics): Float {
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_SP,
        value,
        metrics
    )
}
