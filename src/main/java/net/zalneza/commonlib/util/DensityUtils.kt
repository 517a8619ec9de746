/*
 * Multiplies dp by the display density through TypedValue.applyDimension, so 16 dp at density 2.0
 * gives 32 px.
 */
package net.zalneza.commonlib.util

import android.content.Context
import android.util.TypedValue

/**
 * Converts density-independent pixels to pixels of the context's display.
 */
object DensityUtils {
    fun dpToPx(context: Context, dp: Float): Float {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)
    }
}
