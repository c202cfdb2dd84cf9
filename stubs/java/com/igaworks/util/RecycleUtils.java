// Stand-in for the maker's common util library: lets go of a closed screen's images.
package com.igaworks.util;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class RecycleUtils {

	/** Walks the view tree, takes each image and background off its view and recycles their bitmaps. */
	public static void recursiveRecycle(View view) {
		if (view == null) {
			return;
		}
		Drawable background = view.getBackground();
		view.setBackground(null);
		recycle(background);
		if (view instanceof ImageView) {
			Drawable image = ((ImageView) view).getDrawable();
			((ImageView) view).setImageDrawable(null);
			recycle(image);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				recursiveRecycle(group.getChildAt(i));
			}
		}
	}

	private static void recycle(Drawable drawable) {
		if (drawable == null) {
			return;
		}
		drawable.setCallback(null);
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
			((BitmapDrawable) drawable).getBitmap().recycle();
		}
	}
}
