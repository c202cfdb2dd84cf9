/*
 * Covers the parts of AdPopcornCore that touch the screen: the permission dialog and its settings
 * fallback, the Google account chooser, the offerwall page dialog and screen orientation locking.
 * Each test calls the core with the test activity and reads the outcome from Robolectric. It looks
 * at requested permissions, started intents and their request codes, the latest dialog's views and
 * the activity's requested orientation. In the permission tests the order of calls matters,
 * because an earlier request or the granted state changes what the next showPermissionDialog does.
 */
package com.igaworks.adpopcorn.cores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebView;

import com.igaworks.adpopcorn.CoreTestBase;
import com.igaworks.adpopcorn.activity.dialog.AdPopcornPageDialog;
import com.igaworks.adpopcorn.cores.common.Strings;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CoreScreensTest extends CoreTestBase {
	/**
	 * The two permissions the dialog asks for by default, in the order expected.
	 */
	private static final String[] ASKED = { Manifest.permission.GET_ACCOUNTS, Manifest.permission.WRITE_EXTERNAL_STORAGE };

	@Test
	public void permissionDialogAsksOnceThenOffersTheSettings() {
		Strings strings = Strings.getInstance(app);
		AdPopcornCore core = AdPopcornCore.getInstance(activity);
		core.showPermissionDialog(activity);
		assertEquals(Arrays.asList(ASKED), Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

		// The second call does not request again; it shows a message whose settings button opens
		// this app's details page.
		core.showPermissionDialog(activity);
		assertTrue(texts(dialogRoot()).contains(strings.permissionSettingsMessage));
		text(dialogRoot(), strings.settings).performClick();
		assertEquals("package:" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());

		// After the adpopcorn_parameter preferences are cleared, the dialog requests again, and
		// setUsePhoneState(true) adds READ_PHONE_STATE to the request.
		app.getSharedPreferences("adpopcorn_parameter", 0).edit().clear().commit();
		core.setUsePhoneState(true);
		core.showPermissionDialog(activity);
		assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
				.contains(Manifest.permission.READ_PHONE_STATE));
	}

	@Test
	public void withoutAGoogleAccountTheAccountChooserIsOffered() {
		// Both permissions are granted but no account exists, so the dialog offers to add an
		// account instead of asking for permissions.
		shadowOf(app).grantPermissions(ASKED);
		AdPopcornCore core = AdPopcornCore.getInstance(activity);
		core.showPermissionDialog(activity);
		Strings strings = Strings.getInstance(app);
		assertTrue(texts(dialogRoot()).contains(strings.addAccountMessage));
		text(dialogRoot(), strings.addAccount).performClick();
		// The account chooser is started for a result with request code 10026.
		assertEquals(10026, shadowOf(activity).getNextStartedActivityForResult().requestCode);

		int denied = PackageManager.PERMISSION_DENIED;
		int granted = PackageManager.PERMISSION_GRANTED;
		// For request code 10025, a result with any denied entry starts nothing, while one with
		// all entries granted starts the account chooser, because no account exists yet.
		core.handlePermissionResult(activity, 10025, ASKED, new int[] { granted, denied });
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		core.handlePermissionResult(activity, 10025, ASKED, new int[] { granted, granted });
		ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(10026, chooser.requestCode);
		assertTrue(chooser.intent.getComponent().getClassName().endsWith("ChooseTypeAndAccountActivity"));
	}

	@Test
	public void offerwallPageShowsTheUrlAndClosingReachesTheListener() {
		AdPopcornCore core = AdPopcornCore.getInstance(activity);
		// The test base is the event listener, so closing the page must show up as its
		// offerwallClosed event.
		core.setEventListener(this);
		core.showAdPopcornPage(activity, "https://api.offerwall.example/ap/v3/sdk/page?ckey=p2");
		AdPopcornPageDialog page = (AdPopcornPageDialog) ShadowDialog.getLatestDialog();
		View root = dialogRoot();
		assertEquals("https://api.offerwall.example/ap/v3/sdk/page?ckey=p2", shadowOf(all(root, WebView.class).get(0)).getLastLoadedUrl());
		closeButton(root).performClick();
		assertFalse(page.isShowing());
		assertTrue(events.contains("offerwallClosed"));
	}

	@Test
	public void applyScreenOrientationKeepsARequestedOneElseLocksTheCurrentOne() {
		AdPopcornCore core = AdPopcornCore.getInstance(activity);
		// A requested orientation other than unspecified is kept, and the call returns false.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		assertFalse(core.applyScreenOrientation(activity));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

		// Unspecified in the default portrait setup is locked to portrait, and the call still
		// returns false.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		assertFalse(core.applyScreenOrientation(activity));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

		// In a landscape configuration a new activity is locked to sensor landscape, and the call
		// returns true.
		RuntimeEnvironment.setQualifiers("+land");
		Activity landscape = Robolectric.buildActivity(Activity.class).setup().get();
		assertTrue(core.applyScreenOrientation(landscape));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, landscape.getRequestedOrientation());

		// With the allScreenOrientation flag stored, the orientation stays unspecified, and the
		// call still returns true.
		SdkManager.getInstance().putBoolean(app, "adpopcorn_sdk_flag", "allScreenOrientation", true);
		Activity free = Robolectric.buildActivity(Activity.class).setup().get();
		assertTrue(core.applyScreenOrientation(free));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, free.getRequestedOrientation());
	}
}
