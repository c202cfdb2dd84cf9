/*
 * Shows a web page in a dialog, under a light grey bar that holds a close button, at a width the
 * caller gives. onCreate builds the layout, enables JavaScript and loads url. The WebViewClient
 * keeps http and https navigation in the WebView and hands other schemes to an ACTION_VIEW intent.
 * Load errors show a toast. When the dialog stops, it tells the core the offerwall closed.
 */
package com.igaworks.adpopcorn.activity.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.igaworks.adpopcorn.cores.AdPopcornCore;
import com.igaworks.adpopcorn.cores.AssetImageLoader;
import com.igaworks.adpopcorn.cores.common.Strings;

/**
 * Shows an offerwall page in a WebView under a bar with a close button. http and https links stay
 * in the page; any other link (a store, an app) is handed to the system. Closing the dialog tells
 * the core, which tells the host's event listener.
 */
public class AdPopcornPageDialog extends Dialog {

	private Activity activity;
	private boolean landscape;
	private Strings strings;
	/**
	 * Multiplier from the bar and padding sizes below to pixels.
	 */
	private double scaledDensity;
	/**
	 * Content width in pixels; the height fills the window.
	 */
	private double width;
	private boolean fullScreen;
	private String url;

	public AdPopcornPageDialog(Activity activity, int theme, boolean landscape, Strings strings, double scaledDensity,
							   double width, boolean fullScreen, String url) {
		super(activity, theme);
		this.activity = activity;
		this.landscape = landscape;
		this.strings = strings;
		this.scaledDensity = scaledDensity;
		this.width = width;
		this.fullScreen = fullScreen;
		this.url = url;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (fullScreen) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		// The bar is a little lower in landscape, where height is scarce.
		int barHeight = (int) ((landscape ? 40 : 48) * scaledDensity);

		// Example of the bar height: at scaledDensity 2.0 it is 80 px in landscape and 96 px in
		// portrait.
		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);

		FrameLayout bar = new FrameLayout(activity);
		bar.setBackgroundColor(0xfff1f3f5);
		root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, barHeight));

		ImageView closeButton = new ImageView(activity);
		// The close button is a barHeight square, so this padding sets how large the image is
		// inside it.
		int padding = (int) (6 * scaledDensity);
		closeButton.setPadding(padding, padding, padding, padding);
		AssetImageLoader.load(activity, "igaworks/adpopcorn/res/igaw_ap_tcpa_close_button.png", closeButton, false);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		bar.addView(closeButton, new FrameLayout.LayoutParams(barHeight, barHeight, Gravity.RIGHT | Gravity.CENTER_VERTICAL));

		WebView webView = new WebView(activity);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String link) {
				if (link.startsWith("http://") || link.startsWith("https://")) {
					// Returning false lets the WebView load http and https pages itself.
					return false;
				}
				// Any other scheme is opened by the system. If nothing handles it, the failure is
				// ignored. True is returned either way, so the WebView never tries to load the
				// link.
				try {
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
				} catch (Exception e) {
				}
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Shows one toast per reported error and leaves the dialog open.
				Toast.makeText(activity, strings.networkErrorMessage, Toast.LENGTH_LONG).show();
			}
		});
		// Zero height with weight 1 gives the WebView all the height below the bar.
		root.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

		// The width is truncated to whole pixels.
		setContentView(root, new ViewGroup.LayoutParams((int) width, ViewGroup.LayoutParams.MATCH_PARENT));
		webView.loadUrl(url);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// onStop runs when the dialog is dismissed, by the close button or otherwise, so the core
		// hears of the close here.
		AdPopcornCore.getInstance(activity).notifyOfferWallClosed();
	}
}
