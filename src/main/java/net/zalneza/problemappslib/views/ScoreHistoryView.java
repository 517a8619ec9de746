/*
 * Draws a rating history as a line chart, with a horizontal grid line every 100 rating points,
 * each labelled, plus a left axis and a polyline through the entries. rebuildPath runs whenever
 * the history or the size changes. It caches the chart area, the rounded score range and the
 * PathShape in fields that onDraw reads. onDraw draws nothing until rebuildPath has finished with
 * a history and a non-zero size. The optional level formatter turns grid values into label text.
 */
package net.zalneza.problemappslib.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.shapes.PathShape;
import android.util.AttributeSet;
import android.view.View;

import kotlin.jvm.functions.Function1;
import kotlin.math.MathKt;

import net.zalneza.commonlib.util.DensityUtils;
import net.zalneza.problemappslib.R;
import app.core.problems.storage.model.RatingHistory;

import java.util.List;

/**
 * График сохраненных очков
 */
public final class ScoreHistoryView extends View {

	/**
	 * Width and height of the area inside the padding on every side, set by rebuildPath.
	 */
	public float chartHeight;

	public final float labelOffset;
	public final float padding;
	public final Paint gridPaint;
	public final Paint labelPaint;
	public final Paint linePaint;

	public RatingHistory history;
	/**
	 * Null means labels are plain numbers.
	 */
	public Function1<? super Integer, String> levelFormatter;
	public float chartWidth;
	/**
	 * The lowest and highest ratings, rounded down and up to multiples of 100.
	 */
	public float minScore;
	public float maxScore;
	public PathShape shape;
	/**
	 * False until rebuildPath completes, and cleared again at the start of every rebuild.
	 */
	public boolean hasPath;

	public ScoreHistoryView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ScoreHistoryView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		Resources res = getResources();

		padding = DensityUtils.INSTANCE.dpToPx(context, 15f);
		labelOffset = DensityUtils.INSTANCE.dpToPx(context, 3f);
		float labelSize = res.getDimensionPixelSize(R.dimen.cardSpacing);

		Paint linePaint = new Paint();
		linePaint.setAntiAlias(true);
		linePaint.setColor(res.getColor(R.color.lineColor));
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeJoin(Paint.Join.ROUND);
		linePaint.setStrokeCap(Paint.Cap.ROUND);
		linePaint.setStrokeWidth(DensityUtils.INSTANCE.dpToPx(context, 2f));
		linePaint.setPathEffect(null);
		this.linePaint = linePaint;

		Paint gridPaint = new Paint();
		gridPaint.setAntiAlias(true);
		gridPaint.setColor(res.getColor(R.color.gridColor));
		gridPaint.setStrokeWidth(DensityUtils.INSTANCE.dpToPx(context, 1f));
		this.gridPaint = gridPaint;

		Paint labelPaint = new Paint();
		labelPaint.setAntiAlias(true);
		labelPaint.setTextSize(labelSize);
		labelPaint.setColor(res.getColor(R.color.labelColor));
		this.labelPaint = labelPaint;
	}

	@Override
	public boolean isOpaque() {
		return false;
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (history == null || !hasPath) {
			return;
		}

		float widthWithoutPadding = chartWidth;
		float heightWithoutPadding = chartHeight;

		// Shifts the origin by the padding, so the chart is drawn in coordinates starting at 0,0.
		canvas.translate(padding, padding);

		// For example, min 1200 and max 1500 give 3 levels and dy = h / 3. Lines at dy, 2dy and
		// 3dy are labelled 1400, 1300 and 1200, so the bottom line carries the minimum and no line
		// is drawn at the top.
		int levels = (int) ((maxScore - minScore) / 100);
		float dy = heightWithoutPadding / levels;
		for (int i = 1; i <= levels; i++) {
			float y = dy * i;
			canvas.drawLine(0, y, widthWithoutPadding, y, gridPaint);

			int level = MathKt.roundToInt(maxScore - i * 100);
			String label = levelFormatter != null ? levelFormatter.invoke(level) : String.valueOf(level);
			// Each label sits just right of the axis and just above its line, offset by
			// labelOffset.
			canvas.drawText(label, labelOffset, y - labelOffset, labelPaint);
		}
		// The vertical left axis.
		canvas.drawLine(0, 0, 0, heightWithoutPadding, gridPaint);

		shape.draw(canvas, linePaint);
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		rebuildPath();
	}

	public final void setHistory(RatingHistory newHistory) {
		history = newHistory;
		rebuildPath();
	}

	public final void setLevelFormatter(Function1<? super Integer, String> aLevelFormatter) {
		// Does not redraw; new labels appear on the next draw.
		levelFormatter = aLevelFormatter;
	}

	public final void rebuildPath() {
		hasPath = false;
		// Without a history or a laid-out size, the view keeps hasPath false and draws nothing.
		if (history == null || getWidth() <= 0 || getHeight() <= 0) return;

		chartWidth = getWidth() - padding * 2;
		chartHeight = getHeight() - padding * 2;

		// For example, ratings from 1234 to 1378 give min 1200 and max 1400.
		minScore = ((float) Math.floor(history.getMinRating() / 100f)) * 100;
		maxScore = ((float) Math.ceil(history.getMaxRating() / 100f)) * 100;
		// Ratings all on one hundred leave no range to scale by, so the top goes one line up.
		if (maxScore == minScore) maxScore += 100;

		Path path = new Path();
		float w = chartWidth;
		float h = chartHeight;
		List<RatingHistory.RatingEntry> items = history.getEntries();
		int itemCount = items.size();
		// Entry i sits at x = i * dx. Example: 4 entries, w = 300 gives dx = 100 and x = 0, 100,
		// 200, 300, so the last point meets the right edge.
		float dx = 1f * w / (itemCount - 1);
		// Fewer than two entries leave the path empty, yet hasPath still becomes true, so the grid
		// is drawn without a line.
		if (1 < itemCount) {
			for (int i = 1; i < itemCount; i++) {
				if (i == 1) {
					float y = items.get(i - 1).getRating();
					// Higher ratings sit higher. For example, rating 1300 with min 1200, max 1400
					// and h = 200 maps to (1 - 100/200) * 200 = 100, the middle.
					path.moveTo(0f, (1f - (y - minScore) / (maxScore - minScore)) * h);
				}
				float y = items.get(i).getRating();
				path.lineTo(i * dx, (1f - (y - minScore) / (maxScore - minScore)) * h);
			}
		}

		// The shape is resized to the size it was built with, so the path is drawn unscaled.
		shape = new PathShape(path, w, h);
		shape.resize(chartWidth, chartHeight);

		hasPath = true;
		// Schedules a redraw with the new path.
		invalidate();
	}
}
