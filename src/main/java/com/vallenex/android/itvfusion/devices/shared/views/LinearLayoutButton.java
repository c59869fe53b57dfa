/*
 * A LinearLayout whose enabled state also sets its visibility: enabling shows it, and disabling
 * hides it with GONE.
 */
package com.vallenex.android.itvfusion.devices.shared.views;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public class LinearLayoutButton extends LinearLayout {

	public LinearLayoutButton(Context context) {
		super(context, null);
	}
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

}
