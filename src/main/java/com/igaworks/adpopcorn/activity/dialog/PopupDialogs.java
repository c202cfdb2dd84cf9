/*
 * Builds three kinds of full-screen-window dialogs entirely in code: a confirm dialog with one or
 * two buttons, a spinner-only loading dialog, and a single-choice list dialog with a check mark on
 * the chosen row. Every size is a fixed design number multiplied by the width or height scale from
 * DensityUtil, then cast to int, so layouts keep their proportions across screens. Each dialog
 * replaces its window attributes in the constructor to dim what lies behind it and builds its view
 * tree in onCreate. Each dialog can also add the show-when-locked flag when attached, if a stored
 * SDK flag is set.
 */
package com.igaworks.adpopcorn.activity.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.igaworks.adpopcorn.cores.AdPopcornCore;
import com.igaworks.adpopcorn.cores.SdkManager;
import com.igaworks.adpopcorn.cores.common.DensityUtil;
import com.igaworks.adpopcorn.cores.common.Strings;
import com.igaworks.adpopcorn.cores.common.TextStyler;

import java.util.ArrayList;
import java.util.List;

public class PopupDialogs {

	/**
	 * Picks the window theme for a new dialog by copying the fullscreen state of the host window.
	 * For example, if the Activity's window flags contain FLAG_FULLSCREEN, the fullscreen
	 * translucent theme is returned so the dialog does not bring back the status bar.
	 */
	public static int getDialogTheme(Context context) {
		int theme = android.R.style.Theme_Translucent_NoTitleBar;
		// A Context that is not an Activity throws ClassCastException on the cast, and an Activity
		// without a window throws on getWindow; either way the plain translucent no-title theme
		// from above is returned.
		try {
			int flag = ((Activity) context).getWindow().getAttributes().flags;
			// The mask test needs every bit of FLAG_FULLSCREEN to be set, not just any bit in
			// common.
			if ((flag & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
				theme = android.R.style.Theme_Translucent_NoTitleBar_Fullscreen;
			}
		} catch (Exception e) {
			// context에 문제가 있지만 크리티컬한 에러는 아닌 상황이므로 try catch 처리만 한다.
		}

		return theme;
	}

	/**
	 * Modal message box whose content is either a scrollable message or an app info block with a
	 * check box, with a bottom bar of one or two pill-shaped buttons. onCreate must call init
	 * before buildLayout, because buildLayout reads the strings, scales and drawables that init
	 * fills in.
	 */
	public static class ConfirmDialog extends Dialog {

		private Context context;

		private View.OnClickListener firstClickListener;
		private View.OnClickListener secondClickListener;
		private String title;
		private String message;
		/**
		 * -1 means no gravity was given, so the message keeps whatever gravity TextStyler left on
		 * it.
		 */
		private int gravity = -1;
		private String firstButtonText;
		private String secondButtonText;
		/**
		 * Only 1 or 2 is ever assigned by the constructors, and buildLayout adds buttons only for
		 * those two values.
		 */
		private int buttonCount;
		/**
		 * Used only by the one-button form: true gives the first button the positive style, false
		 * gives it the negative style.
		 */
		private boolean primary;
		/**
		 * Picks the smaller of the two maximum heights for the scrollable middle area.
		 */
		private boolean compact;
		/**
		 * Swaps the message text for the app info block, adds a check box row, and makes the
		 * second button pass the check box to its listener.
		 */
		private boolean withCheckBox;

		private Strings strings;
		private GradientDrawable titleBackground;
		private GradientDrawable bottomBackground;
		private GradientDrawable positiveBackground;
		private GradientDrawable negativeBackground;
		/**
		 * Scale factors read in init and multiplied into every pixel size; for example, with
		 * widthScale 1.5 the dialog width 600 becomes 900 px.
		 */
		private double widthScale;
		private double heightScale;

		/**
		 * Created in buildLayout only when withCheckBox is true, and stays null otherwise.
		 */
		private com.igaworks.adpopcorn.activity.widget.CheckBoxView checkBox;

		/**
		 * Two-button form with an optional check box. The new LayoutParams object replaces the
		 * window's attributes as a whole and sets FLAG_DIM_BEHIND with a dim of 0.85, so the
		 * screen behind turns mostly dark.
		 */
		public ConfirmDialog(Context context, int theme, String title, String message, int gravity, String firstButtonText,
							 View.OnClickListener firstClickListener, String secondButtonText, View.OnClickListener secondClickListener,
							 boolean compact, boolean withCheckBox) {
			super(context, theme);

			WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
			layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			layoutParams.dimAmount = 0.85f;
			this.getWindow().setAttributes(layoutParams);

			this.context = context;
			this.firstClickListener = firstClickListener;
			this.secondClickListener = secondClickListener;
			this.title = title;
			this.message = message;
			this.gravity = gravity;
			this.firstButtonText = firstButtonText;
			this.secondButtonText = secondButtonText;
			this.buttonCount = 2;
			this.primary = false;
			this.compact = compact;
			this.withCheckBox = withCheckBox;
		}

		/**
		 * Two-button form without a check box; it matches the constructor above with withCheckBox
		 * fixed to false.
		 */
		public ConfirmDialog(Context context, int theme, String title, String message, int gravity, String firstButtonText,
							 View.OnClickListener firstClickListener, String secondButtonText, View.OnClickListener secondClickListener,
							 boolean compact) {
			super(context, theme);

			WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
			layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			layoutParams.dimAmount = 0.85f;
			this.getWindow().setAttributes(layoutParams);

			this.context = context;
			this.firstClickListener = firstClickListener;
			this.secondClickListener = secondClickListener;
			this.title = title;
			this.message = message;
			this.gravity = gravity;
			this.firstButtonText = firstButtonText;
			this.secondButtonText = secondButtonText;
			this.buttonCount = 2;
			this.primary = false;
			this.compact = compact;
			this.withCheckBox = false;
		}

		/**
		 * One-button form; secondButtonText and secondClickListener stay null, and the second
		 * button built from them is never added to the layout.
		 */
		public ConfirmDialog(Context context, int theme, String title, String message, int gravity, String firstButtonText,
							 View.OnClickListener firstClickListener, boolean compact, boolean primary) {
			super(context, theme);

			WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
			layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			layoutParams.dimAmount = 0.85f;
			this.getWindow().setAttributes(layoutParams);

			this.context = context;
			this.firstClickListener = firstClickListener;
			this.title = title;
			this.message = message;
			this.gravity = gravity;
			this.firstButtonText = firstButtonText;
			this.buttonCount = 1;
			this.primary = primary;
			this.compact = compact;
			this.withCheckBox = false;
		}

		/**
		 * Loads the string set, reads the scale factors and prepares the four backgrounds shared
		 * by the views in buildLayout; it runs once per onCreate.
		 */
		private void init() {
			strings = Strings.getInstance(context);
			strings.load();

			widthScale = DensityUtil.getWidthScale();
			heightScale = DensityUtil.getHeightScale();

			// Corner radius for the card, which the int cast truncates; for example, 5.0 × 1.5 =
			// 7.5 becomes 7 px.
			int radius = (int) (5.0 * widthScale);

			// A gradient with two identical colors draws as a solid fill.
			titleBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xfff1f3f5, 0xfff1f3f5});
			titleBackground.setShape(GradientDrawable.RECTANGLE);
			// setCornerRadii takes x and y radius pairs in the order top-left, top-right,
			// bottom-right, bottom-left. The title gets only its top corners rounded and the
			// button bar gets only its bottom corners rounded, so the stacked views form one
			// rounded card.
			titleBackground.setCornerRadii(new float[]{radius, radius,  // Top left
					radius, radius,  // Top right
					0, 0,  // Bottom right
					0, 0}); // Bottom left
			titleBackground.setGradientType(GradientDrawable.LINEAR_GRADIENT);

			bottomBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xffffffff, 0xffffffff});
			bottomBackground.setShape(GradientDrawable.RECTANGLE);
			bottomBackground.setCornerRadii(new float[]{
					0, 0,  // Top left
					0, 0,  // Top right
					radius, radius,  // Bottom right
					radius, radius  // Bottom left
			});
			bottomBackground.setGradientType(GradientDrawable.LINEAR_GRADIENT);

			// Button colors come from StyleManager keys, so the app's style settings can theme the
			// buttons.
			positiveBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
					com.igaworks.adpopcorn.style.StyleManager.getInstance().getColor("COMMON_DIALOG_POSITIVE_BTN_BG_COLOR"),
					com.igaworks.adpopcorn.style.StyleManager.getInstance().getColor("COMMON_DIALOG_POSITIVE_BTN_BG_COLOR")
			});
			positiveBackground.setShape(GradientDrawable.RECTANGLE);
			// A radius of 35 × heightScale is half of the 70 × heightScale button height, which
			// rounds the buttons into full pill ends.
			positiveBackground.setCornerRadius((int) (35.0 * heightScale));
			positiveBackground.setGradientType(GradientDrawable.LINEAR_GRADIENT);

			negativeBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
					com.igaworks.adpopcorn.style.StyleManager.getInstance().getColor("COMMON_DIALOG_NEGATIVE_BTN_BG_COLOR"),
					com.igaworks.adpopcorn.style.StyleManager.getInstance().getColor("COMMON_DIALOG_NEGATIVE_BTN_BG_COLOR")
			});
			negativeBackground.setShape(GradientDrawable.RECTANGLE);
			negativeBackground.setCornerRadius((int) (35.0 * heightScale));
			negativeBackground.setGradientType(GradientDrawable.LINEAR_GRADIENT);
			// The negative button gets a 1 px outline in addition to its fill; the positive button
			// has no outline.
			negativeBackground.setStroke(1, Color.parseColor(com.igaworks.adpopcorn.style.StyleManager.getInstance().getColorString("COMMON_DIALOG_NEGATIVE_BTN_LINE_COLOR")));
		}

		/**
		 * Stacks the views top to bottom: the title, a scroll area holding either the message or
		 * the info block, an optional check box row, and the button bar. Each section is 600 ×
		 * widthScale wide, so they line up into one card.
		 */
		private View buildLayout() {

			LinearLayout root = new LinearLayout(context);
			root.setOrientation(LinearLayout.VERTICAL);
			// The width is fixed by scale while the height wraps its content, so the card grows
			// with the text until a post-layout limit clamps the scroll area.
			root.setLayoutParams(new LinearLayout.LayoutParams((int) (600.0 * widthScale), LinearLayout.LayoutParams.WRAP_CONTENT));
			root.setGravity(Gravity.CENTER);

			TextView titleTextView = new TextView(context);
			titleTextView.setLayoutParams(new LinearLayout.LayoutParams((int) (600.0 * widthScale), LinearLayout.LayoutParams.WRAP_CONTENT));
			titleTextView.setGravity(Gravity.CENTER);
			titleTextView.setBackgroundDrawable(titleBackground);

			if(withCheckBox){
				TextStyler.applyStyle(titleTextView, title, 35, 0, 0xff343A40, null, 0, Typeface.NORMAL, TextUtils.TruncateAt.END, true, heightScale);
			}else{
				TextStyler.applyStyle(titleTextView, title, 35, 0, 0xff343A40, null, 0, Typeface.NORMAL, TextUtils.TruncateAt.END, true, heightScale);
			}

			titleTextView.setLineSpacing((int) (10.0 * heightScale), 1);
			titleTextView.setPadding((int) (90.0 * widthScale), (int) (35.0 * heightScale), (int) (90.0 * widthScale), (int) (25.0 * heightScale));
			root.addView(titleTextView);

			// In the plain case, the message scrolls inside the white middle section between the
			// title and the buttons.
			if(!withCheckBox){
				final ScrollView scrollView = new ScrollView(context);
				scrollView.setBackgroundColor(Color.parseColor("#ffffff"));
				scrollView.setLayoutParams(new LinearLayout.LayoutParams((int) (600.0 * widthScale), LinearLayout.LayoutParams.WRAP_CONTENT));

				final TextView messageTextView = new TextView(context);
				messageTextView.setLayoutParams(new LinearLayout.LayoutParams((int) (600.0 * widthScale), LinearLayout.LayoutParams.WRAP_CONTENT));
				messageTextView.setBackgroundColor(Color.parseColor("#ffffff"));

				TextStyler.applyStyle(messageTextView, message, 27, 0, 0xff343A40, null, 0, Typeface.NORMAL, null, false, heightScale);
				// Caller gravity is applied after TextStyler, so any gravity set by the styler is
				// overridden.
				if (gravity != -1) {
					messageTextView.setGravity(gravity);
				}
				messageTextView.setLineSpacing((int) (12.0 * heightScale), 1);
				messageTextView.setPadding((int) (55.0 * widthScale), (int) (42.0 * heightScale), (int) (55.0 * widthScale), (int) (30.0 * heightScale));

				scrollView.addView(messageTextView);

				// The post runs after the first layout pass, when the measured height of the
				// message is known. If the message is at least maxHeight tall, the scroll view is
				// pinned to maxHeight and the rest scrolls. For example, with heightScale 2 and
				// compact true, the limit is 640 px, so a 700 px message is clamped to 640 px.
				scrollView.post(new Runnable() {
					@Override
					public void run() {
						int maxHeight;

						if (compact) {
							maxHeight = (int) (320.0 * heightScale);
						} else {
							maxHeight = (int) (460.0 * heightScale);
						}

						// Below the limit, the scroll view keeps WRAP_CONTENT and fits the text
						// exactly.
						if (messageTextView != null && messageTextView.getHeight() >= maxHeight) {
							scrollView.setLayoutParams(new LinearLayout.LayoutParams(
									(int) (600.0 * widthScale),
									maxHeight
							));
						}
					}
				});

				root.addView(scrollView);
			}else {
				final ScrollView scrollView = new ScrollView(context);
				scrollView.setBackgroundColor(Color.parseColor("#ffffff"));
				scrollView.setLayoutParams(new LinearLayout.LayoutParams((int) (600.0 * widthScale), LinearLayout.LayoutParams.WRAP_CONTENT));

				root.addView(scrollView);

				// ScrollView accepts only one direct child, so all the info rows go into this
				// single vertical container.
				LinearLayout container = new LinearLayout(context);
				container.setOrientation(LinearLayout.VERTICAL);
				container.setLayoutParams(new LinearLayout.LayoutParams((int) (600.0 * widthScale), LinearLayout.LayoutParams.WRAP_CONTENT));
				container.setGravity(Gravity.CENTER);

				scrollView.addView(container);

				TextView descriptionTextView = new TextView(context);
				descriptionTextView.setLayoutParams(new LinearLayout.LayoutParams((int) (600.0 * widthScale), LinearLayout.LayoutParams.WRAP_CONTENT));
				descriptionTextView.setBackgroundColor(Color.parseColor("#ffffff"));
				descriptionTextView.setPadding((int) (30.0 * widthScale),(int) (30.0 * heightScale),(int) (30.0 * widthScale),(int) (30.0 * heightScale));
				TextStyler.applyStyle(descriptionTextView, strings.infoDescription, 26, 0, 0xff251904, null, 0, Typeface.NORMAL, null, false, heightScale);
				container.addView(descriptionTextView);

				FrameLayout containerDescription = new FrameLayout(context);
				containerDescription.setLayoutParams(new LinearLayout.LayoutParams((int) (600.0 * widthScale), LinearLayout.LayoutParams.WRAP_CONTENT));
				containerDescription.setBackgroundColor(Color.parseColor("#ffffff"));
				container.addView(containerDescription);

				LinearLayout llContainerDescription = new LinearLayout(context);
				llContainerDescription.setBackgroundColor(Color.parseColor("#ffffff"));
				// 540 wide plus 30 on each side fills the 600 width, which indents the label/value
				// column to line up with the 30 px padding of the description.
				FrameLayout.LayoutParams paramsContainerDescription = new FrameLayout.LayoutParams((int) (540.0 * widthScale), LinearLayout.LayoutParams.WRAP_CONTENT);
				paramsContainerDescription.leftMargin = (int) (30.0 * widthScale);
				paramsContainerDescription.rightMargin = (int) (30.0 * widthScale);
				llContainerDescription.setLayoutParams(paramsContainerDescription);
				llContainerDescription.setOrientation(LinearLayout.VERTICAL);
				containerDescription.addView(llContainerDescription);

				TextView labelAppName = new TextView(context);
				labelAppName.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				TextStyler.applyStyle(labelAppName, strings.appNameLabel, 22, 0, 0xff99938B, null, 0, Typeface.NORMAL, null, false, heightScale);
				llContainerDescription.addView(labelAppName);

				final TextView valueAppName = new TextView(context);
				valueAppName.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (38.0 * heightScale)));
				String appName = strings.appNameValue;
				// When AdPopcornCore reports phone-state use, a different app name string is
				// shown.
				appName = AdPopcornCore.getInstance(context).usesPhoneState() ? strings.phoneStateAppNameValue : appName;
				TextStyler.applyStyle(valueAppName, appName, 26, 0, 0xff251904, null, 0, Typeface.NORMAL, null, false, heightScale);
				valueAppName.setPadding(0, (int) (4.0 * heightScale), 0, 0);

				// The value row starts at a fixed height of 38 × heightScale. If the name wraps
				// onto more than one line after layout, the row switches to WRAP_CONTENT so the
				// extra lines are not cut off.
				valueAppName.post(new Runnable() {
					@Override
					public void run() {
						if (valueAppName.getLineCount() > 1) {
							valueAppName.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
						}
					}
				});

				llContainerDescription.addView(valueAppName);

				TextView labelInstallDate = new TextView(context);
				labelInstallDate.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				labelInstallDate.setPadding(0, (int) (30.0 * heightScale), 0, 0);
				TextStyler.applyStyle(labelInstallDate, strings.installDateLabel, 22, 0, 0xff99938B, null, 0, Typeface.NORMAL, null, false, heightScale);
				llContainerDescription.addView(labelInstallDate);

				TextView valueInstallDate = new TextView(context);
				valueInstallDate.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				valueInstallDate.setPadding(0, (int) (4.0 * heightScale), 0, 0);
				TextStyler.applyStyle(valueInstallDate, strings.installDateValue, 26, 0, 0xff251904, null, 0, Typeface.NORMAL, null, false, heightScale);
				llContainerDescription.addView(valueInstallDate);

				TextView labelMinimumRequirement = new TextView(context);
				labelMinimumRequirement.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				labelMinimumRequirement.setPadding(0, (int) (30.0 * heightScale), 0, 0);
				TextStyler.applyStyle(labelMinimumRequirement, strings.minimumRequirementLabel, 22, 0, 0xff99938B, null, 0, Typeface.NORMAL, null, false, heightScale);
				llContainerDescription.addView(labelMinimumRequirement);

				TextView valueMinimumRequirement = new TextView(context);
				valueMinimumRequirement.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				valueMinimumRequirement.setPadding(0, (int) (4.0 * heightScale), 0, 0);
				TextStyler.applyStyle(valueMinimumRequirement, strings.minimumRequirementValue, 26, 0, 0xff251904, null, 0, Typeface.NORMAL, null, false, heightScale);
				llContainerDescription.addView(valueMinimumRequirement);

				scrollView.post(new Runnable() {
					@Override
					public void run() {
						int maxHeight;

						if (compact) {
							maxHeight = (int) (280.0 * heightScale);
						} else {
							maxHeight = (int) (660.0 * heightScale);
						}

						// This compares the height of the whole info block against the 280 or 660
						// limit.
						if (container != null && container.getHeight() >= maxHeight) {
							scrollView.setLayoutParams(new LinearLayout.LayoutParams(
									(int) (600.0 * widthScale),
									maxHeight
							));
						}
					}
				});
			}

			// The check box row sits between the scroll area and the buttons, so it stays visible
			// even when the info block scrolls.
			if(withCheckBox){
				final LinearLayout checkBoxContainer = new LinearLayout(context);
				// The row height uses widthScale, not heightScale, like the 52 × 52 square box
				// inside it.
				checkBoxContainer.setLayoutParams(new LinearLayout.LayoutParams((int) (600.0 * widthScale), (int) (116.0 * widthScale)));
				checkBoxContainer.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				checkBoxContainer.setOrientation(LinearLayout.HORIZONTAL);
				checkBoxContainer.setBackgroundColor(Color.parseColor("#ffffff"));

				checkBox = new com.igaworks.adpopcorn.activity.widget.CheckBoxView(context);
				LinearLayout.LayoutParams paramsCheckBox = new LinearLayout.LayoutParams((int)(52.0 * widthScale), (int)(52.0 * widthScale));
				paramsCheckBox.rightMargin = (int)(8.0 * widthScale);
				paramsCheckBox.leftMargin = (int)(30.0 * widthScale);
				paramsCheckBox.gravity = Gravity.CENTER;
				checkBox.setLayoutParams(paramsCheckBox);
				// Starts unchecked on every build; the state lives only in the view's selected
				// flag.
				checkBox.setSelected(false);

				// Each tap flips the selected state, which the second button later passes on by
				// handing this view to the caller's listener.
				checkBox.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View view) {
						if (checkBox != null) {
							checkBox.setSelected(!checkBox.isSelected());
						}
					}
				});

				TextView checkBoxTextView = new TextView(context);
				LinearLayout.LayoutParams paramsCheckBoxDescription = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				paramsCheckBoxDescription.gravity = Gravity.CENTER;
				checkBoxTextView.setLayoutParams(paramsCheckBoxDescription);
				checkBoxTextView.setIncludeFontPadding(false);
				checkBoxTextView.setGravity(Gravity.CENTER_VERTICAL);
				TextStyler.applyStyle(checkBoxTextView, strings.checkBoxLabel, 26, 0, 0xff181818, null, 0, Typeface.NORMAL, null, false, heightScale);
				checkBoxContainer.addView(checkBox);
				checkBoxContainer.addView(checkBoxTextView);

				root.addView(checkBoxContainer);
			}

			LinearLayout buttonLayout = new LinearLayout(context);
			buttonLayout.setLayoutParams(new LinearLayout.LayoutParams((int) (600.0 * widthScale), (int) (100.0 * heightScale)));
			buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
			buttonLayout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
			buttonLayout.setBackgroundDrawable(bottomBackground);

			TextView firstButton = new TextView(context);
			firstButton.setGravity(Gravity.CENTER);

			// One button is 400 wide and centered. Two buttons are 255 + 10 margin + 255 = 520
			// wide, centered inside the 600-wide bar by the bar's CENTER_HORIZONTAL gravity.
			if (buttonCount == 1) {
				firstButton.setLayoutParams(new LinearLayout.LayoutParams(
						(int) (400.0 * widthScale),
						(int) (70.0 * heightScale)
				));
			} else {
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (255.0 * widthScale), (int) (70.0 * heightScale));
				lp.rightMargin = (int) (10.0 * widthScale);
				firstButton.setLayoutParams(lp);
			}
			// Style of the first button; the two-button constructors set primary to false, so
			// there the first button always gets the negative style.
			if (primary) {
				firstButton.setBackgroundDrawable(positiveBackground);
				TextStyler.applyStyle(firstButton, firstButtonText, 28, 0, Color.parseColor(com.igaworks.adpopcorn.style.StyleManager.getInstance().getColorString("COMMON_DIALOG_POSITIVE_BTN_TEXT_COLOR")), null, 0, Typeface.BOLD, TextUtils.TruncateAt.END, true, heightScale);
			} else {
				firstButton.setBackgroundDrawable(negativeBackground);
				TextStyler.applyStyle(firstButton, firstButtonText, 28, 0, Color.parseColor(com.igaworks.adpopcorn.style.StyleManager.getInstance().getColorString("COMMON_DIALOG_NEGATIVE_BTN_TEXT_COLOR")), null, 0, Typeface.BOLD, TextUtils.TruncateAt.END, true, heightScale);
			}
			firstButton.setOnClickListener(firstClickListener);

			// Built in every case, but added only when buttonCount is 2; it always uses the
			// positive style.
			TextView secondButton = new TextView(context);
			secondButton.setGravity(Gravity.CENTER);
			secondButton.setLayoutParams(new LinearLayout.LayoutParams((int) (255.0 * widthScale), (int) (70.0 * heightScale)));
			TextStyler.applyStyle(secondButton, secondButtonText, 28, 0, Color.parseColor(com.igaworks.adpopcorn.style.StyleManager.getInstance().getColorString("COMMON_DIALOG_POSITIVE_BTN_TEXT_COLOR")), null, 0, Typeface.BOLD, TextUtils.TruncateAt.END, true, heightScale);
			secondButton.setBackgroundDrawable(positiveBackground);

			// With a check box, the caller's listener receives the check box view instead of the
			// button, so it can read isSelected(); a null listener makes the tap do nothing.
			if(withCheckBox){
				secondButton.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						if(secondClickListener != null){
							secondClickListener.onClick(checkBox);
						}
					}
				});
			}else {
				secondButton.setOnClickListener(secondClickListener);
			}


			// Any buttonCount other than 1 or 2 leaves the bar empty.
			if (buttonCount == 1) {
				buttonLayout.addView(firstButton);
			} else if (buttonCount == 2) {
				buttonLayout.addView(firstButton);
				buttonLayout.addView(secondButton);
			}

			root.addView(buttonLayout);

			return root;
		}

		@Override
		public void onAttachedToWindow() {
			// This function is called when the dialog is shown
			if (SdkManager.getInstance().getBoolean(context, "adpopcorn_sdk_flag",
					"use_flag_show_When_locked_sp", false)) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			}
		}

		/**
		 * Builds the content only once the dialog is created, so the scale factors and strings are
		 * read when the dialog is first shown, not when it is constructed.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			init();
			setContentView(buildLayout());
		}
	}

	/**
	 * Shows a single spinning progress bar on a lightly dimmed screen, and has no buttons or text.
	 */
	public static class LoadingDialog extends Dialog {

		private Context context;
		private double widthScale;
		private double heightScale;
		private int tintColor = 0;

		/**
		 * Uses the same window setup as ConfirmDialog, but with a dim of 0.4, so more of the
		 * screen stays visible behind the spinner.
		 */
		public LoadingDialog(Context context, int theme) {
			super(context, theme);

			WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
			layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			layoutParams.dimAmount = 0.4f;
			this.getWindow().setAttributes(layoutParams);

			this.context = context;
			this.tintColor = 0;
		}

		/**
		 * The scale factors are read here, during onCreate, and only the spinner is placed inside
		 * a 658 × widthScale wide row.
		 */
		private View buildLayout() {
			widthScale = DensityUtil.getWidthScale();
			heightScale = DensityUtil.getHeightScale();

			LinearLayout root = new LinearLayout(context);
			root.setLayoutParams(new LinearLayout.LayoutParams((int) (658.0 * widthScale), LinearLayout.LayoutParams.WRAP_CONTENT));
			root.setPadding(0, (int) (20.0 * heightScale), 0, (int) (20.0 * heightScale));
			root.setOrientation(LinearLayout.HORIZONTAL);
			root.setGravity(Gravity.CENTER);

			ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);

			// Both sides use widthScale, so the spinner stays square whatever the screen's aspect
			// ratio.
			progressBar.setLayoutParams(new LinearLayout.LayoutParams((int) (100.0 * widthScale), (int) (100.0 * widthScale)));
			// 0 is the "no tint" marker: a non-zero tintColor is multiplied into the spinner
			// drawable, and otherwise white is used.
			if (tintColor != 0) {
				progressBar.getIndeterminateDrawable().setColorFilter(tintColor, PorterDuff.Mode.MULTIPLY);
			} else {
				progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
			}

			root.addView(progressBar);

			return root;
		}

		@Override
		public void onAttachedToWindow() {
			// This function is called when the dialog is shown
			if (SdkManager.getInstance().getBoolean(context, "adpopcorn_sdk_flag",
					"use_flag_show_When_locked_sp", false)) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			}
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			setContentView(buildLayout());
		}
	}

	/**
	 * Single-choice list shown inside a rounded white card. It tracks the chosen row in
	 * selectedIndex, which its inner adapter reads to place the check mark, and it forwards each
	 * tap to the caller's listener.
	 */
	public static class ListDialog extends Dialog {

		private Context context;
		/**
		 * Position of the checked row; -1 makes the adapter check row 0, and every tap overwrites
		 * it with the tapped position.
		 */
		private int selectedIndex;
		private GradientDrawable background;
		private ItemAdapter adapter;
		private double widthScale;
		private double heightScale;
		private ArrayList items;
		private AdapterView.OnItemClickListener itemClickListener;
		/**
		 * Stored from the constructor and checked in the post-layout height limit.
		 */
		private boolean limitHeight;

		/**
		 * Unlike ConfirmDialog, this reads the scales and builds the background here in the
		 * constructor, so they are ready before buildLayout and the adapter use them.
		 */
		public ListDialog(Context context, int theme, ArrayList items, int selectedIndex, boolean limitHeight, AdapterView.OnItemClickListener itemClickListener) {
			super(context, theme);

			WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
			layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			layoutParams.dimAmount = 0.85f;
			this.getWindow().setAttributes(layoutParams);

			this.context = context;
			this.items = items;
			this.itemClickListener = itemClickListener;
			this.limitHeight = limitHeight;
			this.selectedIndex = selectedIndex;

			widthScale = DensityUtil.getWidthScale();
			heightScale = DensityUtil.getHeightScale();

			background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xffffffff, 0xffffffff});
			background.setShape(GradientDrawable.RECTANGLE);
			background.setCornerRadius((int) (12.0 * widthScale));
			background.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		}

		/**
		 * Builds one ListView wrapped in a vertical root, with inset padding, thin dividers and no
		 * scroll bar.
		 */
		private View buildLayout() {
			LinearLayout root = new LinearLayout(context);
			root.setOrientation(LinearLayout.VERTICAL);
			root.setLayoutParams(new AbsListView.LayoutParams((int) (600.0 * widthScale), LinearLayout.LayoutParams.WRAP_CONTENT));
			root.setGravity(Gravity.CENTER);

			final ListView listView = new ListView(context);
			listView.setLayoutParams(new LinearLayout.LayoutParams((int) (600.0 * widthScale), LinearLayout.LayoutParams.WRAP_CONTENT));

			adapter = new ItemAdapter(context, items);

			listView.setAdapter(adapter);

			listView.setDivider(new ColorDrawable(0xffced4da));
			listView.setDividerHeight(1);
			listView.setPadding((int) (40.0 * widthScale), (int) (11.0 * heightScale), (int) (40.0 * widthScale), (int) (11.0 * heightScale));
			listView.setBackgroundDrawable(background);
			listView.setVerticalScrollBarEnabled(false);
			listView.setSelector(new ColorDrawable(0x00000000));
			// After layout, a list at least 430 × heightScale tall is pinned to that height so the
			// remaining rows scroll. For example, with heightScale 1.5 the cap is 645 px.
			listView.post(new Runnable() {
				@Override
				public void run() {
					if (limitHeight) {
						if (listView != null && listView.getHeight() >= (int) (430.0 * heightScale)) {
							listView.setLayoutParams(new LinearLayout.LayoutParams((int) (600.0 * widthScale), (int) (430.0 * heightScale)));
						}
					} else {
						if (listView != null && listView.getHeight() >= (int) (430.0 * heightScale)) {

							listView.setLayoutParams(new LinearLayout.LayoutParams((int) (600.0 * widthScale), (int) (430.0 * heightScale)));

						}
					}


				}
			});

			// The internal listener runs first, so the check mark is already moved when the
			// caller's listener is called.
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView parent, View view, int position, long id) {
					if (adapter != null) {
						selectedIndex = position;
						// Invalidating makes the list rebuild its rows, so getView moves the check
						// mark to the new selectedIndex.
						adapter.notifyDataSetInvalidated();
					}

					if (itemClickListener != null) {
						itemClickListener.onItemClick(parent, view, position, id);
					}
				}
			});


			// Scrolls the chosen row into view when the dialog opens; index 0 is already at the
			// top, and -1 is skipped.
			if (selectedIndex > 0) {
				listView.setSelection(selectedIndex);

			}

			root.addView(listView);

			return root;
		}

		@Override
		public void onAttachedToWindow() {
			// This function is called when the dialog is shown
			if (SdkManager.getInstance().getBoolean(context, "adpopcorn_sdk_flag",
					"use_flag_show_When_locked_sp", false)) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			}
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			setContentView(buildLayout());
		}

		/**
		 * Non-static inner class, so it reads the dialog's selectedIndex and scale factors
		 * directly. It expects every element of items to be a String.
		 */
		public class ItemAdapter extends BaseAdapter {

			private List items;
			private Context context;

			public ItemAdapter(Context context, List items) {
				this.context = context;
				this.items = items;
			}

			@Override
			public int getCount() {
				// A null list shows as empty instead of throwing.
				return items == null ? 0 : items.size();
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			/**
			 * Creates a row of a text and a check mark, or reuses a recycled row, then fills in
			 * the text and check state for this position. Both must be set every time, because a
			 * reused row still holds the values of its previous position.
			 */
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				LinearLayout root = null;
				TextView title = null;
				com.igaworks.adpopcorn.activity.widget.CheckMarkView check = null;
				// A new row gets a fixed height of 67 × heightScale. The title has weight 1, so it
				// takes all the width not used by the 30 px check mark and its 55 px margin.
				if (convertView == null) {
					root = new LinearLayout(context);
					root.setLayoutParams(new AbsListView.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (67.0 * heightScale)));
					root.setGravity(Gravity.CENTER_VERTICAL);

					title = new TextView(context);
					LinearLayout.LayoutParams paramsTitle = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
					paramsTitle.rightMargin = (int) (55.0 * widthScale);
					title.setLayoutParams(paramsTitle);
					title.setGravity(Gravity.CENTER_VERTICAL);
					title.setId(0);

					check = new com.igaworks.adpopcorn.activity.widget.CheckMarkView(context);
					check.setLayoutParams(new LinearLayout.LayoutParams(
							(int) (30.0 * widthScale),
							(int) (30.0 * heightScale)
					));
					check.setPadding(
							(int) (5.0 * widthScale),
							(int) (5.0 * heightScale),
							(int) (5.0 * widthScale),
							(int) (5.0 * heightScale)
					);
					check.setId(1);

					root.addView(title);
					root.addView(check);

				} else {
					// Children are found again by the ids 0 and 1 given when the row was first
					// built.
					root = (LinearLayout) convertView;
					title = root.findViewById(0);
					check = root.findViewById(1);
				}

				// Each element is cast to String, so a non-String element throws
				// ClassCastException here.
				TextStyler.applyStyle(title, (String) items.get(position), 25, 0, 0xff495057, null, 0, Typeface.BOLD, TextUtils.TruncateAt.END, false, heightScale);
				// With no selection (-1), the first row is shown as checked; otherwise only the
				// row equal to selectedIndex is checked.
				if (selectedIndex == -1) {
					if (position == 0) {
						check.setChecked(true);
					} else {
						check.setChecked(false);
					}
				} else {
					if (selectedIndex == position) {
						check.setChecked(true);
					} else {
						check.setChecked(false);
					}
				}

				return root;
			}
		}
	}
}
