/*
 * A preference group that reads a help layout resource and a title from its XML attributes and,
 * when clicked, shows that layout in a dialog with one positive button.
 */
package com.evdelin.preference;

import com.evdelin.app.upnpcast.R;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceViewHolder;


public class PreferenceHelp extends PreferenceGroup {
	private final int helpResId;
	private final String helpText;

	public PreferenceHelp(Context context, AttributeSet attrs) {
		super(context, attrs, R.attr.helpPreferenceStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PreferenceHelp);

		try {
			// A missing layout attribute gives 0, which makes onClick do nothing; recycle in
			// finally releases the array even if reading fails.
			helpResId = a.getResourceId(R.styleable.PreferenceHelp_helpResId, 0);
			helpText = a.getString(R.styleable.PreferenceHelp_helpText);

		} finally {
			a.recycle();
		}
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);
		// Turns off the divider above this row.
		holder.setDividerAllowedAbove(false);
	}

	@Override
	protected void onClick() {
		if (helpResId==0) return; // Show nothing

		new androidx.appcompat.app.AlertDialog.Builder(getContext())
				.setTitle(helpText)
				.setView(helpResId)
				.setPositiveButton(R.string.positiveButton, null)
				.create()
				.show();
	}
}
