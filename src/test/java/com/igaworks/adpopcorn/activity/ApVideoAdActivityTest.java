/*
 * Tests the video ad from load to close against the local ad server. The first test joins the
 * campaign, builds the video screen from the started intent and plays the video. It then waits out
 * the skip delay, skips to the campaign card, and clicks its reward button and close button. The
 * second test steps through the video ad list: a failed join, successful joins, the end of the
 * list, a server reset, and a join another core has already made, checking the error code each
 * time.
 */
package com.igaworks.adpopcorn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.VideoView;

import com.igaworks.adpopcorn.CoreTestBase;
import com.igaworks.adpopcorn.cores.AdPopcornCore;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class ApVideoAdActivityTest extends CoreTestBase {

	/**
	 * Creates or reuses the core, loads a video ad and consumes the load success event, so the
	 * caller starts from a loaded ad.
	 */
	private AdPopcornCore loaded() throws Exception {
		AdPopcornCore core = AdPopcornCore.getInstance(activity);
		core.loadVideoAd(activity, this);
		waitFor("loadVideoOk");
		return core;
	}

	@Test
	public void videoPlaysReportsSkipsAndEndsOnTheCampaignCard() throws Exception {
		grantAll();
		loaded().showVideoAd(activity, this);
		// The join request body has to carry an "auth" field.
		assertTrue(server.await("joinvideocampaign").getBody().readUtf8().contains("\"auth\""));
		Intent intent = nextStarted();
		assertEquals(ApVideoAdActivity.class.getName(), intent.getComponent().getClassName());
		waitFor("showVideoOk");

		// The screen is built by hand from the intent the SDK started, because Robolectric records
		// started activities but does not launch them.
		ActivityController<ApVideoAdActivity> controller = Robolectric.buildActivity(ApVideoAdActivity.class, intent).setup();
		View root = controller.get().getWindow().getDecorView();
		ShadowVideoView video = shadowOf(all(root, VideoView.class).get(0));
		assertEquals("https://api.example/ap/v3/sdk/video/v1.mp4", video.getVideoURIString());
		// Robolectric's VideoView does not prepare media, so the test fires the prepared listener
		// itself; playback then starts and the impression report is sent.
		video.getOnPreparedListener().onPrepared(null);
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		server.await("report/impression");
		View skip = text(root, "Skip");
		// Still hidden after 4 seconds of virtual time and shown after 5, so this ad's skip delay
		// lies between 4 and 5 seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(View.GONE, skip.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.VISIBLE, skip.getVisibility());

		skip.performClick();
		assertTrue(texts(root).containsAll(Arrays.asList("Racing Rivals", "Race friends on city streets.")));
		// The button text joins the ad's reward with the Get label; clicking it sends the click
		// report before the campaign page URL is started.
		text(root, "+50 Coin Get").performClick();
		server.await("report/click");
		assertEquals("https://api.offerwall.example/ap/v3/sdk/page?ckey=v1", nextStarted().getDataString());
		closeButton(root).performClick();
		// The close callback is awaited only after the activity has been paused, stopped and
		// destroyed.
		controller.pause().stop().destroy();
		waitFor("videoClose");
	}

	@Test
	public void refusedJoinsMoveTheCursorOnAndTheEndOfTheListIsReported() throws Exception {
		grantAll();
		AdPopcornCore core = loaded();
		// Pointing the HTTPS proxy at port 1 makes the join fail to connect, giving 9999 and then
		// a fresh load. Restoring relies on the server having set this property, since setProperty
		// rejects a null value.
		String port = System.getProperty("https.proxyPort");
		System.setProperty("https.proxyPort", "1");
		core.showVideoAd(activity, this);
		waitFor("showVideoFail:9999");
		waitFor("loadVideoOk");
		System.setProperty("https.proxyPort", port);

		// This join succeeds and the next load reports 5005; showing once more reports 5003.
		core.showVideoAd(activity, this);
		Intent direct = nextStarted();
		waitFor("showVideoOk");
		waitFor("loadVideoFail:5005");
		core.showVideoAd(activity, this);
		waitFor("loadVideoFail:5003");
		ActivityController<ApVideoAdActivity> controller = Robolectric.buildActivity(ApVideoAdActivity.class, direct).setup();
		// Firing the completion listener ends the video without a skip and leads to the v2 click
		// report and its page.
		shadowOf(all(controller.get().getWindow().getDecorView(), VideoView.class).get(0)).getOnCompletionListener().onCompletion(null);
		server.await("report/click?ckey=v2");
		assertEquals("https://api.offerwall.example/ap/v3/sdk/page?ckey=v2", nextStarted().getDataString());

		core.loadVideoAd(activity, this);
		waitFor("loadVideoOk");
		// After server.reset the join fails with 999, and the core loads again.
		server.reset();
		core.showVideoAd(activity, this);
		waitFor("showVideoFail:999");
		waitFor("loadVideoOk");

		// v1 joined by a second session before this one: 2000.
		core.loadVideoAd(activity, this);
		waitFor("loadVideoOk");
		// Clearing the shared instance makes loaded() build a second core, while the first stays
		// usable through its own reference.
		resetCore();
		AdPopcornCore other = loaded();
		other.showVideoAd(activity, this);
		waitFor("showVideoOk");
		core.showVideoAd(activity, this);
		waitFor("showVideoFail:2000");
	}
}
