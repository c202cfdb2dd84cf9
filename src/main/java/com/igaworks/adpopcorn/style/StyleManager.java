/*
 * Serves fixed style values from one shared map filled in the private constructor: text sizes in
 * dp and colours as ARGB ints. getColor is the same lookup as getValue, and getColorString turns a
 * colour into a hex string without its alpha. Nothing writes to the map after construction, so
 * every caller sees the same values.
 */
package com.igaworks.adpopcorn.style;

import java.util.HashMap;

/**
 * The colours and text sizes of the popup ad and the common dialogs, by key. An unknown key gives
 * 0.
 */
public class StyleManager {

	private static StyleManager instance;
	private final HashMap<String, Integer> values = new HashMap<String, Integer>();

	private StyleManager() {
		values.put("POPUP_AD_TITLE_TEXT_SIZE_DP", 20);
		values.put("POPUP_AD_DESC_TEXT_SIZE_DP", 14);
		values.put("POPUP_AD_TITLE_TEXT_COLOR", 0xffffffff);
		values.put("POPUP_AD_DESC_TEXT_COLOR", 0xffdee2e6);
		values.put("POPUP_AD_REWARD_BTN_BG_COLOR", 0xff1e88e5);
		values.put("POPUP_AD_REWARD_BTN_TEXT_COLOR", 0xffffffff);
		values.put("PORTRAIT_POPUP_AD_REWARD_CONDITION_ICON_COLOR", 0xffffd43b);
		values.put("PORTRAIT_POPUP_AD_REWARD_CONDITION_TEXT_COLOR", 0xffdee2e6);
		values.put("LANDSCAPE_POPUP_AD_REWARD_CONDITION_ICON_COLOR", 0xffffffff);
		values.put("LANDSCAPE_POPUP_AD_REWARD_CONDITION_TEXT_COLOR", 0xffffffff);
		values.put("COMMON_DIALOG_POSITIVE_BTN_BG_COLOR", 0xff1e88e5);
		values.put("COMMON_DIALOG_POSITIVE_BTN_TEXT_COLOR", 0xffffffff);
		values.put("COMMON_DIALOG_NEGATIVE_BTN_BG_COLOR", 0xffffffff);
		values.put("COMMON_DIALOG_NEGATIVE_BTN_TEXT_COLOR", 0xff495057);
		values.put("COMMON_DIALOG_NEGATIVE_BTN_LINE_COLOR", 0xffced4da);
	}

	public static synchronized StyleManager getInstance() {
		if (instance == null) {
			instance = new StyleManager();
		}
		return instance;
	}

	/**
	 * An unknown key gives 0, which as a colour is fully transparent black and as a size is zero,
	 * so a mistyped key draws nothing rather than failing.
	 */
	public int getValue(String key) {
		Integer value = values.get(key);
		return value == null ? 0 : value;
	}

	public int getColor(String key) {
		return getValue(key);
	}

	/** The colour as "#rrggbb". */
	public String getColorString(String key) {
		// The mask drops the alpha byte: 0xff1e88e5 becomes "#1e88e5". %06x pads with zeros, so
		// 0xff000000 gives "#000000".
		return String.format("#%06x", getValue(key) & 0xffffff);
	}
}
