/*
 * Before each test, starts a local ad server, clears the core's shared instance by reflection and
 * builds a fresh activity, so no state carries over between tests. Listener calls are appended to
 * events as short strings. waitFor removes one matching entry at a time, so a test expecting the
 * same callback twice must wait for it twice. The waiting helpers keep running the main looper
 * until the check passes. The view helpers walk the latest dialog's or an activity's view tree to
 * find texts and the close button.
 */
package com.igaworks.adpopcorn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.igaworks.adpopcorn.cores.AdPopcornCore;
import com.igaworks.adpopcorn.cores.common.APPopupAdError;
import com.igaworks.adpopcorn.cores.common.APVideoError;
import com.igaworks.adpopcorn.interfaces.IAPLoadVideoAdEventListener;
import com.igaworks.adpopcorn.interfaces.IAPPopupAdEventListener;
import com.igaworks.adpopcorn.interfaces.IAPShowVideoAdEventListener;
import com.igaworks.adpopcorn.interfaces.IAdPOPcornEventListener;

import adserver.AdServer;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Shared set-up of the core tests: the ad server, a fresh core, a host activity, and every listener call as an event. */
public abstract class CoreTestBase implements IAPPopupAdEventListener, IAPLoadVideoAdEventListener,
		IAPShowVideoAdEventListener, IAdPOPcornEventListener {
	/**
	 * Appended to by the listener methods and drained by waitFor; an event no test waits for stays
	 * in the list.
	 */
	protected final List<String> events = new ArrayList<>();
	protected AdServer server;
	protected Application app;
	protected Activity activity;

	@Before
	public void setUpScreens() throws Exception {
		server = AdServer.start();
		resetCore();
		app = RuntimeEnvironment.getApplication();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Nulls the private static instance field, so the next AdPopcornCore.getInstance builds a new
	 * core. Tests also call it midway to get a second core next to one they still hold.
	 */
	protected static void resetCore() throws Exception {
		Field instance = AdPopcornCore.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	protected void grantAll() {
		// Grants the accounts and storage permissions and adds one Google account, matching what
		// the SDK's permission and add-account texts ask for.
		shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		shadowOf(AccountManager.get(app)).addAccount(new Account("a@b", "com.google"));
	}

	/** Runs the main looper until the condition holds; network replies come from worker threads. */
	protected static void until(String what, BooleanSupplier condition) throws InterruptedException {
		// Five-second deadline. Each pass sleeps 10 ms and then runs the queued main-looper tasks,
		// so a condition set by a posted callback is seen on the next pass.
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			// Fails the test with the given description once the deadline has passed.
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Waits for a listener call and consumes it. */
	protected void waitFor(String event) throws InterruptedException {
		// events.remove(String) drops the first equal entry and returns whether it found one, so
		// one call both checks and consumes. The message is built when the wait starts, so it
		// shows the events as they were then.
		until(event + " in " + events, () -> events.remove(event));
	}

	protected Intent nextStarted() throws InterruptedException {
		Intent[] started = new Intent[1];
		// getNextStartedActivity takes the oldest started intent not yet taken, so each call
		// returns a different one. The one-element array lets the lambda hand the intent out.
		until("a started activity", () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
		return started[0];
	}

	protected static View dialogRoot() {
		// With no dialog shown yet, getLatestDialog returns null and this call throws.
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	/** Every view of the tree of the given type, in drawing order. */
	protected static <T extends View> List<T> all(View view, Class<T> type) {
		// A view comes before its descendants and children are visited by index, so text and
		// closeButton return the first match in that order.
		List<T> found = new ArrayList<>();
		if (type.isInstance(view)) {
			found.add(type.cast(view));
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			found.addAll(all(((ViewGroup) view).getChildAt(i), type));
		}
		return found;
	}

	protected static List<String> texts(View root) {
		List<String> texts = new ArrayList<>();
		for (TextView view : all(root, TextView.class)) {
			texts.add(String.valueOf(view.getText()));
		}
		return texts;
	}

	/**
	 * Matches the whole text exactly. When nothing matches, the error lists every text found,
	 * which shows near misses.
	 */
	protected static TextView text(View root, String text) {
		for (TextView view : all(root, TextView.class)) {
			if (text.equals(String.valueOf(view.getText()))) {
				return view;
			}
		}
		throw new AssertionError("no \"" + text + "\" in " + texts(root));
	}

	/** The close button: the clickable image of the screen. */
	protected static ImageView closeButton(View root) {
		for (ImageView view : all(root, ImageView.class)) {
			// Returns the first ImageView with a click listener, so a screen with another
			// clickable image earlier in the tree would return that one.
			if (view.hasOnClickListeners()) {
				return view;
			}
		}
		throw new AssertionError("no close button");
	}

	/**
	 * Failure events carry the error code, as in "showVideoFail:9999", and tests match the whole
	 * string.
	 */
	@Override public void OnLoadPopupAdSuccess() { events.add("loadPopupOk"); }
	@Override public void OnLoadPopupAdFailure(APPopupAdError e) { events.add("loadPopupFail:" + e.getErrorCode()); }
	@Override public void OnShowPopupAdSuccess() { events.add("showPopupOk"); }
	@Override public void OnShowPopupAdFailure(APPopupAdError e) { events.add("showPopupFail:" + e.getErrorCode()); }
	@Override public void OnPopupAdClose() { events.add("popupClose"); }
	@Override public void OnLoadVideoAdSuccess() { events.add("loadVideoOk"); }
	@Override public void OnLoadVideoAdFailure(APVideoError e) { events.add("loadVideoFail:" + e.getErrorCode()); }
	@Override public void OnShowVideoAdSuccess() { events.add("showVideoOk"); }
	@Override public void OnShowVideoAdFailure(APVideoError e) { events.add("showVideoFail:" + e.getErrorCode()); }
	@Override public void OnVideoAdClose() { events.add("videoClose"); }
	@Override public void OnClosedOfferWallPage() { events.add("offerwallClosed"); }
}
