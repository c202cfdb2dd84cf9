/*
 * Tests AdPopcornCore against the mock server and the Robolectric log: configuration from the
 * manifest and saved user settings, the action queue, reward info, client rewards and the
 * permission gate on loading. Recorder takes each callback as a short pipe-joined string in
 * arrival order. Each test therefore makes one call at a time, awaits the matching request, and
 * waits for the event count to grow before the next call. Queue size is read from shared
 * preferences and server replies from the log, so the action test can tell queued, posted and
 * answered actions apart.
 */
package com.igaworks.adpopcorn.cores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;

import com.igaworks.adpopcorn.CoreTestBase;
import com.igaworks.adpopcorn.cores.common.APPopupAdError;
import com.igaworks.adpopcorn.cores.common.APUpdateLog;
import com.igaworks.adpopcorn.cores.common.APVideoError;
import com.igaworks.adpopcorn.cores.model.APClientRewardItem;
import com.igaworks.adpopcorn.interfaces.IAPClientRewardCallbackListener;
import com.igaworks.adpopcorn.interfaces.IAPLoadVideoAdEventListener;
import com.igaworks.adpopcorn.interfaces.IAPPopupAdEventListener;
import com.igaworks.adpopcorn.interfaces.IAPRewardInfoCallbackListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import okhttp3.mockwebserver.RecordedRequest;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdPopcornCoreTest extends CoreTestBase {
	/**
	 * Path fragment of the action endpoint, awaited after each post.
	 */
	private static final String ACTION = "behaviorservice.svc/action";
	private final Recorder rec = new Recorder();

	@Test
	public void setUpReadsManifestAndKeepsUserSettings() throws Exception {
		AdPopcornCore core = AdPopcornCore.getInstance(app);
		assertEquals("YOUR_APP_KEY", core.getConfig().getAppKey());
		assertEquals("YOUR_HASH_KEY", core.getConfig().getHashKey());
		core.setUserId(app, "tester", false);
		core.setExceptionPermissions(9);
		// After resetCore the values are read through a new getInstance, so they must have been
		// stored rather than held only in memory.
		resetCore();
		core = AdPopcornCore.getInstance(app);
		assertEquals("tester", core.getConfig().getUsn());
		assertEquals(9, core.getExceptionPermissions());
		core.requestRewardInfo(rec);
		JSONObject body = body(server.await("offerwallsummary"));
		// The body carries the market info from the manifest and the usn set before the reset.
		assertEquals("YOUR_MARKET_INFO|tester", body.getString("market") + "|" + body.getString("usn"));
		core.setConfigValue("igaworks_app_key", "OTHER_KEY");
		core.setMarketInfo("other_market");
		// OnCommonSetUsn replaces the usn that setUserId gave, and all three changes show up in
		// the very next request.
		core.OnCommonSetUsn("common_user");
		core.requestRewardInfo(rec);
		body = body(server.await("offerwallsummary"));
		assertEquals("OTHER_KEY|other_market|common_user",
				body.getString("app_key") + "|" + body.getString("market") + "|" + body.getString("usn"));
	}

	@Test
	public void actionsAreQueuedOrPostedAndTheQueueClearsOnlyOnSuccess() throws Exception {
		AdPopcornCore core = AdPopcornCore.getInstance(app);
		// This action is posted at once, with p1 as its additional_data.
		core.collectAction("click_popup_ad", "p1");
		JSONObject body = body(server.await(ACTION));
		assertEquals("YOUR_APP_KEY", body.getString("app_key"));
		assertEquals("p1", body.getJSONArray("action").getJSONObject(0).getString("additional_data"));
		// answers counts logged server replies, so waiting for 1 makes sure this post was answered
		// before the next calls.
		until("the answer", () -> answers() == 1);

		// These three are held in the queue instead of posted, and of the two trackEvent calls
		// only show_video_ad writes a custom line to the CommonFramework log.
		core.collectAction("open_shop", "");
		core.trackEvent("show_video_ad", "k1");
		core.trackEvent("click_special_campaign", "k2");
		assertEquals(3, queued());
		assertEquals(Arrays.asList("custom adpopcorn show_video_ad_k1 " + APUpdateLog.SDK_VERSION),
				ShadowLog.getLogsForTag("CommonFramework").stream().map(l -> l.msg)
						.filter(m -> m.startsWith("custom")).collect(Collectors.toList()));

		// impression_popup_ad is posted and answered at once, yet the three queued entries stay.
		core.collectAction("impression_popup_ad", "p1");
		server.await(ACTION);
		until("the answer", () -> answers() == 2);
		assertEquals(3, queued());

		// With an unknown app key the flush is posted and answered, but the queue still holds 3,
		// because it is cleared only on a successful answer.
		core.setConfigValue("igaworks_app_key", "UNKNOWN_KEY");
		core.flushCollectedActions();
		server.await(ACTION);
		until("the answer", () -> answers() == 3);
		assertEquals(3, queued());

		core.setConfigValue("igaworks_app_key", "YOUR_APP_KEY");
		// setAdBrixSession(false) flushes with the known key: one post carries all three queued
		// actions, and the queue then empties.
		core.setAdBrixSession(false);
		assertEquals(3, body(server.await(ACTION)).getJSONArray("action").length());
		until("the answer", () -> queued() == 0);
		core.collectAction("open_offerwall", "");
		server.await(ACTION);
		// The server saw the queued actions in the order they were collected, between the
		// immediate posts.
		assertEquals(Arrays.asList("click_popup_ad", "impression_popup_ad", "open_shop", "show_video_ad", "click_special_campaign",
				"open_offerwall"), server.actions());
	}

	@Test
	public void rewardInfoGivesTheServersFiguresOrAFailure() throws Exception {
		AdPopcornCore core = AdPopcornCore.getInstance(app);
		core.requestRewardInfo(rec);
		server.await("offerwallsummary");
		// With the known key the answer is info|true|4|330; with an unknown key it is a failure
		// with count 0 and an empty reward string.
		until("the answer", () -> rec.events.size() == 1);
		core.setConfigValue("igaworks_app_key", "UNKNOWN_KEY");
		core.requestRewardInfo(rec);
		server.await("offerwallsummary");
		until("the answer", () -> rec.events.size() == 2);
		assertEquals(Arrays.asList("info|true|4|330", "info|false|0|"), rec.events);
	}

	@Test
	public void clientRewardsArePendingUntilGivenOnce() throws Exception {
		AdPopcornCore core = AdPopcornCore.getInstance(app);
		// The client reward check throws until a user id is set.
		assertThrows(RuntimeException.class, () -> core.checkClientRewardSetting(app));
		core.setUserId(app, "tester", false);
		core.setClientRewardListener(rec);
		core.checkClientRewardSetting(app);

		core.requestPendingRewards();
		// Each step waits for one request and for exactly one more callback.
		step("clientpendingreward", 1);
		core.didGiveRewardItem("rk1");
		step("clientcompletereward", 2);
		// Giving rk1 a second time is refused: result false, an empty message and state 2000.
		core.didGiveRewardItem("rk1");
		step("clientcompletereward", 3);
		// The next pending list holds only rk2, so rk1 stopped being pending once it was given.
		core.requestPendingRewards();
		step("clientpendingreward", 4);
		// The Unity variant takes the reward name as well as the key and leads to the same
		// callback shape.
		core.didGiveRewardItemForUnity("Coin", "rk2");
		step("clientcompletereward", 5);
		assertEquals(Arrays.asList("rewards|true|rk1:Coin:100|rk2:Coin:50", "given|true|Coin|1|rk1",
				"given|false||2000|rk1", "rewards|true|rk2:Coin:50", "given|true|Coin|1|rk2"), rec.events);
	}

	@Test
	public void loadingNeedsPermissionsThenHearsTheServer() throws Exception {
		AdPopcornCore core = AdPopcornCore.getInstance(app);
		// Without GET_ACCOUNTS and WRITE_EXTERNAL_STORAGE both loads fail with 5010, and granting
		// them still fails with 5010 while no Google account exists.
		core.loadPopupAd(app, rec);
		core.loadVideoAd(app, rec);
		shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		core.loadPopupAd(app, rec);
		assertEquals(Arrays.asList("popup|5010", "video|5010", "popup|5010"), rec.events);

		// Once an account is added, both loads reach the server; events from index 3 on are both
		// successes, then 1000 for both after the key is made unknown.
		shadowOf(AccountManager.get(app)).addAccount(new Account("a@b", "com.google"));
		core.loadPopupAd(app, rec);
		step("svc/popup", 4);
		core.loadVideoAd(app, rec);
		step("videolist", 5);
		core.setConfigValue("igaworks_app_key", "UNKNOWN_KEY");
		core.loadPopupAd(app, rec);
		step("svc/popup", 6);
		core.loadVideoAd(app, rec);
		step("videolist", 7);
		assertEquals(Arrays.asList("popup loaded", "video loaded", "popup|1000", "video|1000"),
				rec.events.subList(3, 7));
	}

	/**
	 * Waits for one request on path, then until the recorder holds events entries in total, not
	 * events more.
	 */
	private void step(String path, int events) throws Exception {
		server.await(path);
		until("the answer", () -> rec.events.size() == events);
	}

	/**
	 * Reads the request body as UTF-8 and parses it as JSON.
	 */
	private static JSONObject body(RecordedRequest request) throws Exception {
		return new JSONObject(request.getBody().readUtf8());
	}

	/**
	 * Counts queued actions by splitting the stored queue on action_type; limit -1 keeps trailing
	 * empties, so three entries give 4 parts, hence 3, and an empty queue gives 1 part, hence 0.
	 */
	private int queued() {
		String queue = SdkManager.getInstance().getString(app, "adpopcorn_action", "collected_action_list", "");
		return queue.split("action_type", -1).length - 1;
	}

	/**
	 * Counts log lines for server replies to action posts, whether or not they reported success.
	 */
	private static long answers() {
		return ShadowLog.getLogsForTag("IGAW_ADPOPCORN").stream()
				.filter(l -> l.msg.startsWith("callbackCollectAdPopcornAction return")).count();
	}

	/**
	 * Implements all four listener interfaces; the show and close callbacks are empty because
	 * these tests only load popups.
	 */
	private static class Recorder implements IAPPopupAdEventListener, IAPLoadVideoAdEventListener,
			IAPRewardInfoCallbackListener, IAPClientRewardCallbackListener {
		final List<String> events = new ArrayList<>();

		public void OnLoadPopupAdSuccess() {
			events.add("popup loaded");
		}

		public void OnLoadPopupAdFailure(APPopupAdError error) {
			events.add("popup|" + error.getErrorCode());
		}

		public void OnShowPopupAdSuccess() {
		}

		public void OnShowPopupAdFailure(APPopupAdError error) {
		}

		public void OnPopupAdClose() {
		}

		public void OnLoadVideoAdSuccess() {
			events.add("video loaded");
		}

		public void OnLoadVideoAdFailure(APVideoError error) {
			events.add("video|" + error.getErrorCode());
		}

		public void OnEarnableTotalRewardInfo(boolean result, int count, String reward) {
			events.add("info|" + result + "|" + count + "|" + reward);
		}

		/**
		 * Each item is appended as |key:name:quantity, for example
		 * rewards|true|rk1:Coin:100|rk2:Coin:50.
		 */
		public void onGetRewardInfo(boolean result, String message, APClientRewardItem[] items) {
			events.add("rewards|" + result + Arrays.stream(items)
					.map(i -> "|" + i.getRewardKey() + ":" + i.getName() + ":" + i.getQuantity()).collect(Collectors.joining()));
		}

		public void onDidGiveRewardItemResult(boolean result, String message, int state, String rewardName) {
			events.add("given|" + result + "|" + message + "|" + state + "|" + rewardName);
		}
	}
}
