/*
 * Plays a video ad full screen, then shows an end card that links to the campaign. onCreate builds
 * a black FrameLayout holding the VideoView and a hidden skip button, wires the prepare,
 * completion and error listeners, and sets the video URI from the intent. The first prepare sends
 * the impression report and starts the skip timer. Completion, error and skip all lead to
 * showCard. showCard acts only once: it stops playback, cancels pending handler work and swaps the
 * views for the card. Reports go through NetworkController with request code 14, and their answers
 * are ignored. onDestroy tells the core the video closed only when the activity is finishing.
 */
package com.igaworks.adpopcorn.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.igaworks.adpopcorn.cores.AdPopcornCore;
import com.igaworks.adpopcorn.cores.AssetImageLoader;
import com.igaworks.adpopcorn.cores.common.DensityUtil;
import com.igaworks.adpopcorn.cores.common.ImageDownloader;
import com.igaworks.adpopcorn.cores.common.Strings;
import com.igaworks.adpopcorn.cores.common.TextStyler;
import com.igaworks.adpopcorn.cores.model.JoinResponse;
import com.igaworks.adpopcorn.cores.network.NetworkController;
import com.igaworks.adpopcorn.style.StyleManager;

/**
 * Plays a video ad from the extras AdPopcornCore.startVideoActivity puts. The impression is
 * reported when play starts, and a skip button shows skipAllowSeconds later. When the video ends,
 * fails or is skipped, a card shows the campaign's name, description and reward with one button
 * that reports the click and opens redirectURL; with AutoRedirect that happens at once. Finishing
 * the activity tells the core that the video ad closed.
 */
public class ApVideoAdActivity extends Activity implements NetworkController.NetResponseListener {

	/**
	 * Main-looper handler for the delayed skip-button reveal. Its pending work is cleared in
	 * showCard and onDestroy, so it cannot show a button that has been removed.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private NetworkController networkController;
	private Strings strings;
	private FrameLayout root;
	private VideoView videoView;
	/**
	 * Guards the one-time impression report and skip timer.
	 */
	private boolean started;
	/**
	 * Makes showCard run only once, since skip, completion and error can each call it.
	 */
	private boolean cardShown;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature has to be requested before setContentView, so this comes before any
		// layout work.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		this.strings = Strings.getInstance(this);
		// Loaded before the skip label below reads strings.skip.
		this.strings.load();
		this.networkController = new NetworkController(this);

		this.root = new FrameLayout(this);
		this.root.setBackgroundColor(Color.BLACK);

		this.videoView = new VideoView(this);
		this.root.addView(this.videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

		final TextView skipButton = new TextView(this);
		TextStyler.apply(skipButton, this.strings.skip, 14, 0, Color.WHITE, null, 0, Typeface.BOLD, null, true, 0d);
		// Half-transparent black behind the white label.
		skipButton.setBackgroundColor(0x99000000);
		int padding = DensityUtil.dp(this, 12);
		skipButton.setPadding(padding, padding / 2, padding, padding / 2);
		// Hidden until the skip timer set in onPrepared fires.
		skipButton.setVisibility(View.GONE);
		skipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCard();
			}
		});
		FrameLayout.LayoutParams skipParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
		// The padding is 12 dp rounded to pixels. For example, at density 2.0 the button sits 24
		// px from the top and right edges.
		skipParams.topMargin = skipParams.rightMargin = padding;
		this.root.addView(skipButton, skipParams);
		setContentView(this.root);

		// A prepared listener may run again when the surface comes back, so play start counts once.
		this.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Playback restarts on every prepare, but the report and timer below happen only
				// the first time.
				videoView.start();
				if (!started) {
					started = true;
					report(getIntent().getStringExtra("videoImpressionURL"));
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							skipButton.setVisibility(View.VISIBLE);
						}
					}, getIntent().getIntExtra("skipAllowSeconds", 0) * 1000L);
				}
			}
		});
		this.videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				showCard();
			}
		});
		this.videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				showCard();
				// Returning true marks the error as handled, so VideoView shows no error dialog of
				// its own and no completion callback follows.
				return true;
			}
		});
		// Setting the URI starts preparation, which leads to onPrepared above or to the error
		// listener.
		this.videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("videoURL")));
	}

	private void showCard() {
		if (this.cardShown) {
			return;
		}
		this.cardShown = true;
		// Drops a pending skip reveal, so nothing touches the skip button after the card replaces
		// it.
		this.handler.removeCallbacksAndMessages(null);
		this.videoView.stopPlayback();
		Intent extras = getIntent();

		LinearLayout card = new LinearLayout(this);
		card.setOrientation(LinearLayout.VERTICAL);
		card.setGravity(Gravity.CENTER_HORIZONTAL);
		int padding = DensityUtil.dp(this, 24);
		card.setPadding(padding, padding, padding, padding);

		ImageView icon = new ImageView(this);
		// The icon is fetched on a worker thread and decoded near 72 dp, and it appears when
		// ready. The card does not wait for it.
		ImageDownloader.display(this, extras.getStringExtra("iconImageURL"), icon, DensityUtil.dp(this, 72), DensityUtil.dp(this, 72), null);
		card.addView(icon, new LinearLayout.LayoutParams(DensityUtil.dp(this, 72), DensityUtil.dp(this, 72)));

		TextView name = new TextView(this);
		TextStyler.apply(name, extras.getStringExtra("campaignName"), 20, 0, Color.WHITE, null, 0, Typeface.BOLD, TextUtils.TruncateAt.END, true, 0d);
		name.setPadding(0, padding / 2, 0, padding / 4);
		card.addView(name);

		TextView description = new TextView(this);
		TextStyler.apply(description, extras.getStringExtra("campaignDescription"), 14, 3, 0xffdee2e6, null, 0, Typeface.NORMAL, TextUtils.TruncateAt.END, false, 0d);
		description.setGravity(Gravity.CENTER_HORIZONTAL);
		card.addView(description);

		TextView rewardButton = new TextView(this);
		// The label reads "+", the reward name, a space, then the localized reward-button text.
		// Its colours come from the same StyleManager keys the popup ad uses.
		TextStyler.apply(rewardButton, "+" + extras.getStringExtra("rewardName") + " " + this.strings.rewardButton, 16, 0,
				StyleManager.getInstance().getValue("POPUP_AD_REWARD_BTN_TEXT_COLOR"), null, 0, Typeface.BOLD, TextUtils.TruncateAt.END, true, 0d);
		rewardButton.setBackgroundColor(StyleManager.getInstance().getValue("POPUP_AD_REWARD_BTN_BG_COLOR"));
		rewardButton.setGravity(Gravity.CENTER);
		rewardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openCampaign();
			}
		});
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(DensityUtil.dp(this, 270), DensityUtil.dp(this, 42));
		buttonParams.topMargin = padding;
		card.addView(rewardButton, buttonParams);

		ImageView closeButton = new ImageView(this);
		AssetImageLoader.load(this, "igaworks/adpopcorn/res/igaw_ap_tcpa_close_button.png", closeButton, false);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// finish() leads to onDestroy with isFinishing() true, which is where the core is
				// told the ad closed.
				finish();
			}
		});
		FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(DensityUtil.dp(this, 40), DensityUtil.dp(this, 40), Gravity.TOP | Gravity.RIGHT);
		closeParams.topMargin = closeParams.rightMargin = padding / 3;

		// Removes the video view and skip button, so only the card and close button remain.
		this.root.removeAllViews();
		this.root.addView(card, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		this.root.addView(closeButton, closeParams);

		// With AutoRedirect, the click is reported and the page opened as soon as the card is
		// built, without a tap.
		if (extras.getBooleanExtra("AutoRedirect", false)) {
			openCampaign();
		}
	}

	private void openCampaign() {
		// The click report is sent before the page opens, so it goes out even if no app can open
		// redirectURL.
		report(getIntent().getStringExtra("moreClickReportURL"));
		// If no activity can handle the redirect, the exception is swallowed and the card stays on
		// screen.
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getIntent().getStringExtra("redirectURL"))));
		} catch (Exception e) {
		}
	}

	private void report(String url) {
		// A null or empty URL sends nothing, so a missing extra simply skips that report.
		if (url != null && url.length() > 0) {
			// Impression and click reports both use code 14 with an empty body, and
			// onNetResponseListener ignores the answer.
			this.networkController.requestWithStrings(14, url, "", this);
		}
	}

	@Override
	public void onNetResponseListener(int requestCode, JoinResponse response) {
		// A report's answer needs no handling.
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels a skip reveal still pending when the activity goes away before it fires.
		this.handler.removeCallbacksAndMessages(null);
		// isFinishing() is false when the activity is destroyed for a configuration change, so the
		// core is told only on a real close.
		if (isFinishing()) {
			AdPopcornCore.getInstance(this).notifyVideoAdClosed();
		}
	}
}
