/*
 * Splits its own size between its first two children, side by side or stacked depending on
 * orientation, so that together they fill it exactly. onMeasure first asks each child for a
 * preferred size along the split axis, raised to the minimum set by the custom LayoutParams
 * attributes. When firstViewFillsExtraSpace is true the second child keeps its preferred size and
 * the first child gets the rest; when false the first child keeps its preferred size and the
 * second gets the rest. onLayout places the children from the padding edge using the measured
 * sizes, so it depends on onMeasure having run first. Children after the second are neither
 * measured nor laid out.
 */
package net.zalneza.commonlib.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import app.common.main.Styleables

class SplitPanelsLayout(context: Context, attrs: AttributeSet?, defStyle: Int): ViewGroup(context, attrs, defStyle) {
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * Read from XML, default true; decides which child absorbs the leftover space along the split
     * axis.
     */
    var firstViewFillsExtraSpace: Boolean
    /**
     * VERTICAL stacks the children; any other value places them side by side. The default is
     * HORIZONTAL.
     */
    var orientation: Int

    init {
        val arr = context.obtainStyledAttributes(attrs, Styleables.SplitPanelsLayout)
        orientation = arr.getInt(Styleables.SplitPanelsLayoutOrientation, HORIZONTAL)
        firstViewFillsExtraSpace = arr.getBoolean(Styleables.SplitPanelsLayoutFirstViewFillsExtraSpace, true)
        arr.recycle()
    }

    override fun generateDefaultLayoutParams(): LayoutParams {
        return LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun generateLayoutParams(attrs: AttributeSet): LayoutParams {
        return LayoutParams(context, attrs)
    }

    override fun generateLayoutParams(p: ViewGroup.LayoutParams): LayoutParams {
        return LayoutParams(p)
    }

    /**
     * Returning false for foreign params makes the framework convert them through
     * generateLayoutParams, so the casts to LayoutParams in onMeasure succeed.
     */
    override fun checkLayoutParams(p: ViewGroup.LayoutParams): Boolean {
        return p is LayoutParams
    }

    /**
     * Forces v to exactly w by h pixels.
     */
    fun measureView(v: View, w: Int, h: Int) {
        v.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val cc = childCount
        if (cc <= 0) return
        val child0 = getChildAt(0)
        child0.layout(paddingLeft, paddingTop, paddingLeft + child0.measuredWidth, paddingTop + child0.measuredHeight)
        if (cc < 2) return
        val child1 = getChildAt(1)
        if (orientation == VERTICAL) {
            // child1 starts directly below child0's measured height.
            child1.layout(paddingLeft, paddingTop + child0.measuredHeight, paddingLeft + child1.measuredWidth, paddingTop + child0.measuredHeight + child1.measuredHeight)
        } else {
            child1.layout(paddingLeft + child0.measuredWidth, paddingTop, paddingLeft + child0.measuredWidth + child1.measuredWidth, paddingTop + child0.measuredHeight)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val cc = childCount
        if (cc <= 0) {
            // With no children the view takes the spec sizes whatever their mode.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec))
            return
        }
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)

        val vertical = orientation == VERTICAL
        val child0 = getChildAt(0)
        if (cc == 1) {
            // A single child gets the parent's measure specs unchanged.
            child0.measure(widthMeasureSpec, heightMeasureSpec)
            setMeasuredDimension(widthSize, heightSize)
        } else {
            val child1 = getChildAt(1)
            // Along the split axis child0 may take less than the full size (AT_MOST), while across
            // it child0 must fill the full size (EXACTLY).
            child0.measure(
                    MeasureSpec.makeMeasureSpec(widthSize, if (vertical) MeasureSpec.EXACTLY else MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(heightSize, if (vertical) MeasureSpec.AT_MOST else MeasureSpec.EXACTLY)
            )
            val w = child0.measuredWidth
            val h = child0.measuredHeight

            // If either child is GONE, no split happens: a visible child gets the full size and a
            // gone child gets 0×0.
            if (child0.visibility == GONE || child1.visibility == GONE) {
                if (child0.visibility == GONE) {
                    measureView(child0, 0, 0)
                } else {
                    measureView(child0, widthSize, heightSize)
                }

                if (child1.visibility == GONE) {
                    measureView(child1, 0, 0)
                } else {
                    measureView(child1, widthSize, heightSize)
                }
            } else {
                if (vertical) {
                    // ch is child0's preferred height, raised to at least its minimum height
                    // parameter.
                    val ch = Math.max(h, (child0.layoutParams as LayoutParams).height)
                    child1.measure(
                            MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(heightSize - ch, MeasureSpec.AT_MOST)
                    )
                    val ch2 = Math.max((child1.layoutParams as LayoutParams).height, child1.measuredHeight)
                    // Example: heightSize 1000, ch 300 and child1 wanting 250 give newChildH 250
                    // and 750 for child0 when true; when false, newChildH is max(250, 700) = 700
                    // and child0 gets 300.
                    val newChildH = if (firstViewFillsExtraSpace) ch2 else Math.max(ch2, heightSize - ch)
                    child1.measure(
                            MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(newChildH, MeasureSpec.EXACTLY)
                    )
                    child0.measure(
                            MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(heightSize - newChildH, MeasureSpec.EXACTLY)
                    )
                } else {
                    // cw is child0's preferred width, raised to at least its minimum width
                    // parameter, and bounds the width offered to child1 below.
                    val cw = Math.max(w, (child0.layoutParams as LayoutParams).width)
                    child1.measure(
                            MeasureSpec.makeMeasureSpec(widthSize - cw, MeasureSpec.AT_MOST),
                            MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY)
                    )
                    val cw2 = Math.max((child1.layoutParams as LayoutParams).width, child1.measuredWidth)
                    // Example: widthSize 1000, cw 400 and child1 measuring 250 with minimum 0 give
                    // newChildW 250 when true; when false, newChildW is max(250, 600) = 600.
                    val newChildW = if (firstViewFillsExtraSpace) cw2 else Math.max(cw2, widthSize - cw)
                    child1.measure(
                            MeasureSpec.makeMeasureSpec(newChildW, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY)
                    )
                    // child0 gets exactly the remainder, so the two children together span
                    // widthSize.
                    child0.measure(
                            MeasureSpec.makeMeasureSpec(widthSize - newChildW, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY)
                    )
                }
            }
            // Always reports the spec sizes, so the layout takes all the space it is offered
            // rather than wrapping its content.
            setMeasuredDimension(widthSize, heightSize)
        }
    }

    /**
     * Its width and height are minimum pixel sizes along the split axis, read only from XML; the
     * other two constructors leave them at 0.
     */
    class LayoutParams: ViewGroup.MarginLayoutParams {
        var width = 0
        var height = 0

        constructor(context: Context, attrs: AttributeSet): super(context, attrs) {
            readAttributes(context, attrs)
        }

        fun readAttributes(context: Context, attrs: AttributeSet) {
            val arr = context.obtainStyledAttributes(attrs, Styleables.SplitPanelsLayoutParams)
            width = arr.getDimensionPixelSize(Styleables.SplitPanelsLayoutParamsWidth, 0)
            height = arr.getDimensionPixelSize(Styleables.SplitPanelsLayoutParamsHeight, 0)
            arr.recycle()
        }

        constructor(width: Int, height: Int): super(width, height) {}
        constructor(p: ViewGroup.LayoutParams): super(p) {}
    }

    companion object {
        /**
         * Reuses the LinearLayout constants, so orientation values match those of LinearLayout.
         */
        const val VERTICAL = LinearLayout.VERTICAL
        const val HORIZONTAL = LinearLayout.HORIZONTAL
    }
}
