/*
 * ViewGroup that lays children out left to right and wraps to a new line when a child's right edge
 * passes the available width or the child forces a break. onMeasure computes every visible child's
 * position and stores it in its FlowLayoutParams; onLayout only reads those positions back, so it
 * depends on the measure pass before it. Spacing comes from the layout's attributes unless a child
 * sets a non-negative margin of its own. In single-line mode measuring stops after the first child
 * that would wrap.
 */
package net.zalneza.android.chess_problems.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import net.zalneza.android.chess_problems.Styleables;

public class FlowLayout extends ViewGroup {

	private int horizontalSpacing = 0;
	private int verticalSpacing = 0;
	private boolean singleLine = false;

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return newDefaultLayoutParams();
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return newLayoutParams(attrs);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(
			ViewGroup.LayoutParams p) {
		return copyLayoutParams(p);
	}

	public FlowLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FlowLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize = MeasureSpec.getSize(widthMeasureSpec) - getPaddingRight() - getPaddingLeft();
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int lineHeight = 0;
		int lineThickness = 0;
		int lineWidth = 0;
		int y = 0;
		int maxWidth = 0;
		int count = getChildCount();
		int maxHeight = 0;

		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				measureChild(child, widthMeasureSpec, heightMeasureSpec);
				FlowLayoutParams layoutParams = (FlowLayoutParams) child.getLayoutParams();
				// A negative per-child margin means the layout-wide spacing applies instead.
				int horizontalMargin = layoutParams.horizontalMargin >= 0 ? layoutParams.horizontalMargin : horizontalSpacing;
				int verticalMargin = layoutParams.verticalMargin >= 0 ? layoutParams.verticalMargin : verticalSpacing;
				int childW = child.getMeasuredWidth();
				int childH = child.getMeasuredHeight();

				// right edge of the child on the current line
				int x = lineWidth + childW;
				// lineWidth is where the next child starts, past this child and its margin.
				lineWidth = x + horizontalMargin;

				// With no width limit nothing wraps. With 300 px free, lineWidth 250 and a child
				// 80 wide, x is 330 and the child wraps.
				boolean newLine = layoutParams.forceBreak || (widthMode != MeasureSpec.UNSPECIFIED && x > widthSize);

				if (newLine && !singleLine) {
					lineThickness = childH;
					// The new line starts below the previous one, which was as tall as its tallest
					// child plus vertical margin; x resets so the child sits at the left edge.
					y += lineHeight;
					lineHeight = childH + verticalMargin;
					lineWidth = horizontalMargin + childW;
					x = childW;
				}

				lineHeight = Math.max(lineHeight, verticalMargin + childH);
				// lineThickness leaves out the margin, so the last line adds no trailing gap to
				// the measured height.
				lineThickness = Math.max(lineThickness, childH);

				// The stored left edge is x minus the child's width, shifted by the padding.
				layoutParams.setPosition(getPaddingLeft() + x - childW, getPaddingTop() + y);

				maxWidth = Math.max(maxWidth, x);
				maxHeight = y + lineThickness;

				if (newLine && singleLine) {
					break;
				}
			}
		}

		// The padding is added back, since the children are placed inside it.
		setMeasuredDimension(resolveSize(maxWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(maxHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			FlowLayoutParams layoutParams = (FlowLayoutParams) child.getLayoutParams();
			// Positions are relative to this view and were set in onMeasure, so l and t are not
			// needed.
			child.layout(layoutParams.x, layoutParams.y, layoutParams.x + child.getMeasuredWidth(), layoutParams.y + child.getMeasuredHeight());
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		// Rejecting other params makes the framework convert them through generateLayoutParams,
		// which keeps the FlowLayoutParams casts valid.
		return p instanceof FlowLayoutParams;
	}

	protected FlowLayoutParams newDefaultLayoutParams() {
		return new FlowLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	public FlowLayoutParams newLayoutParams(AttributeSet attrs) {
		return new FlowLayoutParams(getContext(), attrs);
	}

	protected FlowLayoutParams copyLayoutParams(ViewGroup.LayoutParams p) {
		return new FlowLayoutParams(p);
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		// Values are read by their index in the Styleables.FlowLayout array; recycle in finally
		// returns the array even if a read fails.
		TypedArray arr = context.obtainStyledAttributes(attrs, Styleables.FlowLayout);

		try {
			horizontalSpacing = arr.getDimensionPixelSize(0, 0);
			verticalSpacing = arr.getDimensionPixelSize(1, 0);
			singleLine = arr.getBoolean(2, false);
		} finally {
			arr.recycle();
		}
	}

}
