package com.igaworks.adpopcorn.cores.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches ad images on a worker thread into a memory cache keyed by url. A width and height above
 * 0 let a large image be decoded at a smaller power-of-two sample size, never below that size.
 */
public class ImageDownloader {

	public interface Listener {
		void onImageShown(ImageView view, Bitmap bitmap);
	}

	// Holds up to 8 MB of bitmaps.
	private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
		@Override
		protected int sizeOf(String url, Bitmap bitmap) {
			return bitmap.getByteCount();
		}
	};
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	public static void download(Context context, final String url, final int width, final int height) {
		// Only a cache miss starts a fetch. Two calls before the first fetch ends both fetch.
		if (cached(url) == null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					fetch(url, width, height);
				}
			}).start();
		}
	}

	/**
	 * Shows a cached image at once; otherwise fetches it and sets it on the view on the main
	 * thread. The listener, when given, hears of each image set.
	 */
	public static void display(Context context, final String url, final ImageView view, final int width, final int height, final Listener listener) {
		// On a hit, the view is set and the listener called on the calling thread, at once.
		Bitmap bitmap = cached(url);
		if (bitmap != null) {
			show(view, bitmap, listener);
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap fetched = fetch(url, width, height);
				// A failed fetch sets nothing and does not call the listener.
				if (fetched != null) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							show(view, fetched, listener);
						}
					});
				}
			}
		}).start();
	}

	private static void show(ImageView view, Bitmap bitmap, Listener listener) {
		view.setImageBitmap(bitmap);
		if (listener != null) {
			listener.onImageShown(view, bitmap);
		}
	}

	// A bitmap that a closed screen recycled is dropped, so it is fetched again.
	private static Bitmap cached(String url) {
		// A null url returns null here, since LruCache throws on a null key.
		Bitmap bitmap = url == null ? null : cache.get(url);
		if (bitmap != null && bitmap.isRecycled()) {
			cache.remove(url);
			bitmap = null;
		}
		return bitmap;
	}

	private static Bitmap fetch(String url, int width, int height) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// 3 s each for connecting and for reading.
			conn.setConnectTimeout(3000);
			conn.setReadTimeout(3000);
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// read returns -1 at the end of the stream.
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			in.close();
			byte[] data = out.toByteArray();

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// A bounds-only decode reads the size without allocating pixels.
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			options.inSampleSize = 1;
			// Doubles while a further halving still meets both targets. For example, 2000 x 1500
			// for 400 x 300 stops at 4 and decodes to 500 x 375.
			while (width > 0 && height > 0 && options.outWidth / (options.inSampleSize * 2) >= width
					&& options.outHeight / (options.inSampleSize * 2) >= height) {
				options.inSampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
			if (bitmap != null) {
				// Keyed by url alone, so a later request for another size gets this bitmap.
				cache.put(url, bitmap);
			}
			return bitmap;
		} catch (Exception e) {
			// Any failure returns null. Nothing is cached, so the next request fetches again.
			return null;
		} finally {
			if (conn != null) {
				// Runs on success and failure alike.
				conn.disconnect();
			}
		}
	}
}
