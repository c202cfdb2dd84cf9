/*
 * Drives the popup ad end to end through AdPopcornCore against the mock server: load, show, then
 * act on the shown dialog. showFirstPopup is the common start of every test. It grants
 * permissions, waits for the load and show events this test receives as listener, and checks the
 * first campaign's texts. The tests then follow three paths: the reward button to a join request
 * and a redirect, a refused join to its message dialog, and, in landscape, the confirm and close
 * paths that move on to the next popup until none is left to show.
 */
package com.igaworks.adpopcorn.activity.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.igaworks.adpopcorn.CoreTestBase;
import com.igaworks.adpopcorn.activity.widget.ToggleCheckBox;
import com.igaworks.adpopcorn.cores.AdPopcornCore;
import com.igaworks.adpopcorn.cores.common.Strings;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PopupAdDialogTest extends CoreTestBase {
	/**
	 * The page the first campaign leads to, expected both as the reward button's ACTION_VIEW data
	 * and as the URL the confirm path loads into a WebView.
	 */
	private static final String P1_PAGE = "https://api.offerwall.example/ap/v3/sdk/page?ckey=p1";

	/**
	 * Permissions are granted before loading because loading fails without them, and show is only
	 * called once the load has reported success.
	 */
	private View showFirstPopup() throws Exception {
		grantAll();
		AdPopcornCore core = AdPopcornCore.getInstance(activity);
		core.loadPopupAd(activity, this);
		waitFor("loadPopupOk");
		core.showPopupAd(activity);
		waitFor("showPopupOk");
		assertTrue(ShadowDialog.getLatestDialog() instanceof PopupAdDialog);
		View root = dialogRoot();
		assertTrue(texts(root).containsAll(Arrays.asList("Castle Builder", "Build a castle and hold it against the night raids.",
				"Install and open the app", "+100")));
		return root;
	}

	@Test
	public void portraitPopupShowsTheCampaignAndItsRewardButtonJoinsAndOpensTheRedirect() throws Exception {
		View root = showFirstPopup();
		ImageView image = all(root, ImageView.class).get(0);
		// The campaign image arrives asynchronously, so the test waits for a drawable instead of
		// reading it at once.
		until("the campaign image", () -> image.getDrawable() != null);

		((View) text(root, "+100").getParent()).performClick();
		// The click goes to the parent of the "+100" text, which is the reward button, and must
		// send a join request whose body carries an auth field.
		assertTrue(server.await("joincampaign").getBody().readUtf8().contains("\"auth\""));
		Intent redirect = nextStarted();
		assertEquals(Intent.ACTION_VIEW, redirect.getAction());
		assertEquals(P1_PAGE, redirect.getDataString());
		// Three action posts are awaited so that load, impression and click have all reached the
		// server before the set is checked; their order is not asserted.
		for (int i = 0; i < 3; i++) {
			server.await("behaviorservice.svc/action");
		}
		assertTrue(server.actions().containsAll(Arrays.asList("load_popup_ad", "impression_popup_ad", "click_popup_ad")));
	}

	@Test
	public void refusedJoinShowsTheServerMessageOrTheRewardFailedText() throws Exception {
		View root = showFirstPopup();
		View rewardButton = (View) text(root, "+100").getParent();
		// The first click joins and opens the redirect, and nextStarted consumes that intent so
		// the second click's outcome is seen on its own.
		rewardButton.performClick();
		nextStarted();
		rewardButton.performClick();
		server.await("joincampaign");
		server.await("joincampaign");
		// The second join is refused, and the dialog shows the message from the server's answer.
		until("the answer", () -> texts(dialogRoot()).contains("Already completed campaign"));
		text(dialogRoot(), Strings.getInstance(app).cancel).performClick();

		// After server.reset the next refused join is expected to show the rewardFailedMessage
		// text rather than a server message.
		server.reset();
		rewardButton.performClick();
		server.await("joincampaign");
		until("the answer", () -> texts(dialogRoot()).contains(Strings.getInstance(app).rewardFailedMessage));
	}

	@Test
	@Config(qualifiers = "land")
	public void confirmAndTickedCloseOpenTheOfferwallAndEachDismissMovesOn() throws Exception {
		Strings strings = Strings.getInstance(app);
		View root = showFirstPopup();
		// Confirm opens the campaign page in a WebView dialog, after which the next popup is
		// loaded and the current one closes.
		text(root, strings.confirm).performClick();
		assertEquals(P1_PAGE, shadowOf(all(dialogRoot(), WebView.class).get(0)).getLastLoadedUrl());
		waitFor("loadPopupOk");
		waitFor("popupClose");

		AdPopcornCore.getInstance(activity).showPopupAd(activity);
		root = dialogRoot();
		assertTrue(texts(root).contains("Word Garden"));
		// With the box ticked, close still opens a WebView, then reports load failure 5005 and
		// closes, so the third show fails with 5003.
		ToggleCheckBox checkBox = all(root, ToggleCheckBox.class).get(0);
		checkBox.performClick();
		assertTrue(checkBox.isSelected());
		closeButton(root).performClick();
		assertFalse(all(dialogRoot(), WebView.class).isEmpty());
		waitFor("loadPopupFail:5005");
		waitFor("popupClose");

		AdPopcornCore.getInstance(activity).showPopupAd(activity);
		waitFor("showPopupFail:5003");
	}
}
