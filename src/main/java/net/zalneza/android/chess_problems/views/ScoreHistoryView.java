/*
 * Plots a score history as a line graph with a grid line every 100 points, each labelled with its
 * value. updatePath runs when the history or the view size changes: it rounds the score range out
 * to hundreds, scales each entry into the padded plot area, builds the line shape and stores
 * range, plot size and shape in fields. onDraw draws only after updatePath has succeeded, reading
 * those same fields for the grid and labels.
 */
package net.zalneza.android.chess_problems.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.shapes.PathShape;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

import net.zalneza.android.chess_problems.R;
import net.zalneza.android.chess_problems.data.history.ScoreEntry;
import net.zalneza.android.chess_problems.data.history.ScoreHistory;
import net.zalneza.android.chess_problems.util.UiUtils;

public class ScoreHistoryView extends View {

	private static final String TAG = ScoreHistoryView.class.getSimpleName();

	private ScoreHistory history;
	private float padding;
	private float labelOffset;
	private float minValue;
	private float maxValue;
	private float plotWidth;
	private float plotHeight;
	private boolean ready;

	private Paint linePaint;
	private Paint gridPaint;
	private Paint labelPaint;

	private PathShape graphShape;

	public ScoreHistoryView(Context context) {
		super(context);
		initPaints(context, null);
	}

	public ScoreHistoryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints(context, attrs);
	}

	public ScoreHistoryView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaints(context, attrs);
	}

	private void initPaints(Context context, AttributeSet attrs) {
		Resources resources = getResources();

		padding = UiUtils.dpToPx(context, 15f);
		labelOffset = UiUtils.dpToPx(context, 3f);
		float labelSize = resources.getDimensionPixelSize(R.dimen.history_view_y_labels_size);

		setBackgroundColor(resources.getColor(R.color.graph_bg));

		linePaint = new Paint();
		linePaint.setAntiAlias(true);
		linePaint.setColor(resources.getColor(R.color.graph_line));
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeJoin(Paint.Join.ROUND);
		linePaint.setStrokeCap(Paint.Cap.ROUND);
		linePaint.setStrokeWidth(UiUtils.dpToPx(context, 2f));
		linePaint.setPathEffect(null);

		gridPaint = new Paint();
		gridPaint.setAntiAlias(true);
		gridPaint.setColor(resources.getColor(R.color.graph_thin_line));
		gridPaint.setStrokeWidth(UiUtils.dpToPx(context, 1f));

		labelPaint = new Paint();
		labelPaint.setAntiAlias(true);
		labelPaint.setTextSize(labelSize);
		labelPaint.setColor(resources.getColor(R.color.graph_label));
	}

	public void setHistory(ScoreHistory history) {
		this.history = history;

		updatePath();
	}

	private void updatePath() {
		// ready is cleared first, so an early return below leaves onDraw drawing nothing.
		ready = false;

		// Before the first layout the size is 0; onSizeChanged calls this again once the view has
		// a size.
		if (history == null || getWidth() <= 0 || getHeight() <= 0) {
			return;
		}

		plotWidth = getWidth() - padding * 2;
		plotHeight = getHeight() - padding * 2;

		// Scores from 1234 to 1378 give a range of 1200 to 1400.
		minValue = (float) Math.floor(history.getMinScore() / 100f) * 100f;
		maxValue = (float) Math.ceil(history.getMaxScore() / 100f) * 100f;
		// Scores all on one hundred leave no range to scale by, so the top goes one step up.
		if (maxValue == minValue) maxValue += 100f;

		Path path = new Path();

		float xWidth = plotWidth;
		float height = plotHeight;

		List<ScoreEntry> entries = history.getEntries();
		int entryCount = entries.size();

		// Entry i sits at i * gap, so the last entry always lands on the right edge. With 4 entries
		// on 300 px, gap is 100 and the last point is at 300.
		float gap = xWidth / (entryCount - 1);

		// With fewer than two entries this loop never runs and the path stays empty.
		for (int i=1; i<entryCount; i++) {
			if (i == 1) {
				// The y axis is flipped: minValue maps to the bottom and maxValue to 0. With range
				// 1200 to 1400 and height 200, a score of 1300 lands at 100.
				path.moveTo(0, height * (1 - (entries.get(i - 1).score - minValue) / (maxValue - minValue)));
			}
			path.lineTo(i * gap, height * (1 - (entries.get(i).score - minValue) / (maxValue - minValue)));
		}

		// The shape's own size equals the plot size, so resize draws the path at scale 1.
		graphShape = new PathShape(path, xWidth, height);
		graphShape.resize(plotWidth, plotHeight);
		ready = true;

		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (history == null || !isReady()) {
			return;
		}

		float xWidth = plotWidth;
		float height = plotHeight;

		// Moving the origin into the padding lets the path and grid use plot coordinates.
		canvas.translate(padding, padding);

		// steps counts the 100-point bands; 1200 to 1400 gives 2 bands, each half the plot height.
		int steps = (int)((maxValue - minValue) / 100f);
		float gap = height / steps;

		// Lines start one band down, so the top edge gets no line and the bottom line is labelled
		// minValue; each label sits labelOffset above its line.
		for (int i=1; i<=steps; i++) {

			canvas.drawLine(0, gap * i, xWidth, gap * i, gridPaint);
			canvas.drawText("" + Math.round(maxValue - i * 100), labelOffset, gap * i - labelOffset, labelPaint);
		}

		// Left axis of the plot.
		canvas.drawLine(0, 0, 0, height, gridPaint);

		graphShape.draw(canvas, linePaint);
	}

	private boolean isReady() {
		return ready;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updatePath();
	}
}
