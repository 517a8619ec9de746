/*
 * Reads the default display's size into a new Point, and converts pixels to density-independent
 * pixels.
 */
package commonlib.util

import android.content.Context
import android.graphics.Point
import android.view.WindowManager

/** Screen size in pixels and pixels to density-independent pixels. */
object ScreenUtils {
    @JvmStatic
    fun getScreenSize(windowManager: WindowManager): Point {
        val size = Point()
        windowManager.defaultDisplay.getSize(size)
        return size
    }

    /**
     * Divides by the density, so 300 px at density 2.0 gives 150 dp.
     */
    @JvmStatic
    fun pxToDp(context: Context, px: Int): Float = px / context.resources.displayMetrics.density
}
