package com.igaworks.adpopcorn.activity.widget;

import android.content.Context;

/** The dialogs' name for the same check box as ToggleCheckBox. */
public class CheckBoxView extends ToggleCheckBox {

	/**
	 * Only passes the context on; drawing and selection are all ToggleCheckBox's.
	 */
	public CheckBoxView(Context context) {
		super(context);
	}
}
