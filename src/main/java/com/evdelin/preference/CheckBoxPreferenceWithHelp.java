/*
 * A checkbox preference that only passes the context and XML attributes from inflation to its
 * parent.
 */
package com.evdelin.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.CheckBoxPreference;

public class CheckBoxPreferenceWithHelp extends CheckBoxPreference {

	public CheckBoxPreferenceWithHelp(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
