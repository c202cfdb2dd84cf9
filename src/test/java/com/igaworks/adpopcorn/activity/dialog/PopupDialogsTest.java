/*
 * Exercises the PopupDialogs helpers directly, without the core: ConfirmDialog in its one-button,
 * two-button and info-with-checkbox forms, LoadingDialog, ListDialog and the theme picker. Every
 * button shares one listener that appends the clicked view to clicks, so the list's length and
 * contents show which buttons fired and in what order. ListDialog row state is read back from its
 * CheckMarkView widgets in display order.
 */
package com.igaworks.adpopcorn.activity.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.igaworks.adpopcorn.CoreTestBase;
import com.igaworks.adpopcorn.activity.widget.CheckBoxView;
import com.igaworks.adpopcorn.activity.widget.CheckMarkView;
import com.igaworks.adpopcorn.cores.common.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class PopupDialogsTest extends CoreTestBase {
	/**
	 * Shared sink for every button click in a test; it grows by one entry per click and is never
	 * cleared.
	 */
	private final List<Object> clicks = new ArrayList<>();
	private final View.OnClickListener click = clicks::add;

	/**
	 * The ko qualifier makes the info form show its checkbox label in Korean, which is matched
	 * literally below.
	 */
	@Test
	@Config(qualifiers = "ko")
	public void confirmDialogOpensWithItsTextsInEveryFormAndItsButtonsWork() {
		int theme = PopupDialogs.getDialogTheme(activity);
		new PopupDialogs.ConfirmDialog(activity, theme, "Title", "Message", -1, "Only", click, false, true).show();
		assertTrue(texts(dialogRoot()).containsAll(Arrays.asList("Title", "Message")));
		text(dialogRoot(), "Only").performClick();

		new PopupDialogs.ConfirmDialog(activity, theme, "Two", "Buttons", -1, "No", click, "Yes", click, true).show();
		text(dialogRoot(), "No").performClick();
		text(dialogRoot(), "Yes").performClick();
		// Three clicks so far: Only, then No, then Yes.
		assertEquals(3, clicks.size());

		Strings strings = Strings.getInstance(app);
		// With an empty message and the extra trailing flag, the dialog shows the info
		// description, the app name and a checkbox instead.
		new PopupDialogs.ConfirmDialog(activity, theme, "Info", "", -1, "No", click, "Yes", click, false, true).show();
		assertTrue(texts(dialogRoot()).containsAll(Arrays.asList(strings.infoDescription, strings.appNameValue, "다시 보지 않기")));
		CheckBoxView box = all(dialogRoot(), CheckBoxView.class).get(0);
		box.performClick();
		text(dialogRoot(), "Yes").performClick();
		// The checkbox click is the fourth entry, index 3, so the checkbox reports to the same
		// listener as the buttons.
		assertSame(box, clicks.get(3));
		assertTrue(box.isSelected());
	}

	@Test
	public void loadingAndListDialogsOpenAndTheCheckMarkFollowsTheChosenRow() {
		new PopupDialogs.LoadingDialog(activity, PopupDialogs.getDialogTheme(activity)).show();
		assertEquals(1, all(dialogRoot(), ProgressBar.class).size());

		List<Integer> chosen = new ArrayList<>();
		// The initial selection is -1, yet the first row is still checked, as the assertion below
		// shows.
		new PopupDialogs.ListDialog(activity, PopupDialogs.getDialogTheme(activity), new ArrayList<>(Arrays.asList("One", "Two", "Three")),
				-1, true, (parent, view, position, id) -> chosen.add(position)).show();
		// Idling the main looper lets the list lay out its rows before they are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(texts(dialogRoot()).containsAll(Arrays.asList("One", "Two", "Three")));
		assertEquals(Arrays.asList(true, false, false), checked());
		ListView list = all(dialogRoot(), ListView.class).get(0);
		// Clicking row 2 reaches the item listener with position 2 and moves the single check mark
		// from row 0 to row 2.
		list.performItemClick(list.getChildAt(2), 2, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(2), chosen);
		assertEquals(Arrays.asList(false, false, true), checked());
	}

	/**
	 * Collects each row's check state in view order, for example [true, false, false] before any
	 * click.
	 */
	private List<Boolean> checked() {
		List<Boolean> checked = new ArrayList<>();
		for (CheckMarkView mark : all(dialogRoot(), CheckMarkView.class)) {
			checked.add(mark.isChecked());
		}
		return checked;
	}

	@Test
	public void dialogThemeIsFullscreenOnlyForAFullscreenHost() {
		// The activity and the application context both get the plain translucent theme; the
		// fullscreen variant appears only once FLAG_FULLSCREEN is set on the activity's window.
		assertEquals(android.R.style.Theme_Translucent_NoTitleBar, PopupDialogs.getDialogTheme(activity));
		assertEquals(android.R.style.Theme_Translucent_NoTitleBar, PopupDialogs.getDialogTheme(app));
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		assertEquals(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen, PopupDialogs.getDialogTheme(activity));
	}
}
