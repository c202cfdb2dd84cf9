package com.igaworks.adpopcorn.activity.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * A check box drawn in code: a grey outlined box when not selected, a filled blue box with a
 * white check mark when selected. It does not toggle itself; the owner flips setSelected().
 */
public class ToggleCheckBox extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF box = new RectF();

	public ToggleCheckBox(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// One twelfth of the width, at least 2 px. For example, a 48 px view gets a 4 px stroke, a
		// 4 px inset and an 8 px corner radius.
		float stroke = Math.max(2f, getWidth() / 12f);
		// Insetting by the whole stroke keeps the outline inside the view's bounds.
		box.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
		paint.setStrokeWidth(stroke);
		if (isSelected()) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0xff1e88e5);
			canvas.drawRoundRect(box, stroke * 2, stroke * 2, paint);
			paint.setColor(0xffffffff);
			// The mark is drawn in white over the fill. drawCheck leaves the paint set to a round
			// stroke.
			CheckMarkView.drawCheck(canvas, paint, box);
		} else {
			// The fill comes first, so the box inside the outline is white, not transparent.
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0xffffffff);
			canvas.drawRoundRect(box, stroke * 2, stroke * 2, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(0xffadb5bd);
			canvas.drawRoundRect(box, stroke * 2, stroke * 2, paint);
		}
	}
}
