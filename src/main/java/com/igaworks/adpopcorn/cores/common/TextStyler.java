package com.igaworks.adpopcorn.cores.common;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.TextView;

public class TextStyler {

	/**
	 * Same as applyStyle; the callers pass a scale of 0, so the size is read as dp.
	 */
	public static void apply(TextView view, String text, int size, int maxLines, int color, Typeface typeface,
							 int paintFlags, int style, TextUtils.TruncateAt ellipsize, boolean singleLine, double scale) {
		applyStyle(view, text, size, maxLines, color, typeface, paintFlags, style, ellipsize, singleLine, scale);
	}

	/**
	 * With a positive scale the size is in design units and becomes size * scale pixels; with a
	 * scale of 0 it is in dp. A maxLines or paintFlags of 0 and a null ellipsize leave the view's
	 * own value; a null typeface takes the default one in the given style.
	 */
	public static void applyStyle(TextView view, String text, int size, int maxLines, int color, Typeface typeface,
								  int paintFlags, int style, TextUtils.TruncateAt ellipsize, boolean singleLine, double scale) {
		view.setText(text);
		if (scale > 0) {
			// For example, a size of 20 at a scale of 1.5 gives 30 px. A scale of 0 or below gives
			// 20 dp.
			view.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (size * scale));
		} else {
			view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
		}
		view.setTextColor(color);
		view.setTypeface(typeface, style);
		// setSingleLine(false) resets the line limit, so it runs before maxLines.
		view.setSingleLine(singleLine);
		if (maxLines > 0) {
			view.setMaxLines(maxLines);
		}
		if (paintFlags != 0) {
			// The flags are ORed onto the view's own, so flags that are already set stay on.
			view.setPaintFlags(view.getPaintFlags() | paintFlags);
		}
		if (ellipsize != null) {
			view.setEllipsize(ellipsize);
		}
	}
}
