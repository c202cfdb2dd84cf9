/*
 * Draws a check mark whose colour follows a checked flag. The static drawCheck path is also used
 * by ToggleCheckBox to draw its white mark inside a filled box.
 */
package com.igaworks.adpopcorn.activity.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

/**
 * A check mark inside the view's padding: blue when checked, pale grey when not.
 */
public class CheckMarkView extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean checked;

	public CheckMarkView(Context context) {
		super(context);
	}

	/**
	 * invalidate() makes onDraw run again with the new colour.
	 */
	public void setChecked(boolean checked) {
		this.checked = checked;
		invalidate();
	}

	public boolean isChecked() {
		return checked;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		paint.setColor(checked ? 0xff1e88e5 : 0xffdee2e6);
		drawCheck(canvas, paint, new RectF(getPaddingLeft(), getPaddingTop(),
				getWidth() - getPaddingRight(), getHeight() - getPaddingBottom()));
	}

	/**
	 * Three points at fractions of area make a short stroke down-right and a longer one up-right.
	 * The stroke is an eighth of the width, at least 2 px; for example, a 24 px wide area gives 3
	 * px. It changes the paint's style, cap and width, and the caller's paint keeps them.
	 */
	static void drawCheck(Canvas canvas, Paint paint, RectF area) {
		float w = area.width();
		float h = area.height();
		Path path = new Path();
		path.moveTo(area.left + w * 0.2f, area.top + h * 0.5f);
		path.lineTo(area.left + w * 0.42f, area.top + h * 0.72f);
		path.lineTo(area.left + w * 0.8f, area.top + h * 0.3f);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(Math.max(2f, w / 8f));
		canvas.drawPath(path, paint);
	}
}
