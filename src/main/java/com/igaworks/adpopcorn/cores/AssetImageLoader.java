package com.igaworks.adpopcorn.cores;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;

/**
 * Sets an image from the app's assets on a view, decoded at once or, with async, on a worker
 * thread and set on the main thread. A missing asset leaves the view empty.
 */
public class AssetImageLoader {

	public static void load(final Context context, final String assetPath, final ImageView view, boolean async) {
		if (!async) {
			// Decodes on the calling thread, which must be one allowed to touch the view.
			view.setImageBitmap(decode(context, assetPath));
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = decode(context, assetPath);
				// The view is touched only on the main looper.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						view.setImageBitmap(bitmap);
					}
				});
			}
		}).start();
	}

	private static Bitmap decode(Context context, String assetPath) {
		try {
			InputStream in = context.getAssets().open(assetPath);
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				// The stream is closed even when decoding throws.
				in.close();
			}
		} catch (Exception e) {
			// A missing or undecodable asset yields null, which clears the view.
			return null;
		}
	}
}
