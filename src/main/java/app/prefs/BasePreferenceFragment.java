/*
 * Base for settings screens that keep each preference's summary in step with its value.
 * bindPreference installs the shared listener and reports the current value once. Later user
 * changes come through that listener with initialValue false. The setPreferenceValue family puts
 * values kept elsewhere into a preference before installing the same listener. Subclasses override
 * onPreferenceChange to act on values and return false to reject a change.
 */
package app.prefs;

import android.text.TextUtils;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.TwoStatePreference;

/**
 * Settings screens: a bound preference reports its stored value once (initialValue true) and then
 * each change the user makes (initialValue false) to onPreferenceChange, whose result decides
 * whether the change is kept.
 */
public abstract class BasePreferenceFragment extends PreferenceFragmentCompat {
    /**
     * One listener instance is shared by every bound preference and always marks its calls as user
     * changes.
     */
    private final Preference.OnPreferenceChangeListener changeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            return BasePreferenceFragment.this.onPreferenceChange(preference, newValue, false);
        }
    };

    /** Shows a list entry or a text value as the summary, unless a summary provider does. */
    public boolean onPreferenceChange(Preference preference, Object newValue, boolean initialValue) {
        // A summary provider owns the summary, and androidx Preference.setSummary throws
        // IllegalStateException while one is set. A null value leaves the summary alone but still
        // accepts the change.
        if (preference.getSummaryProvider() != null || newValue == null) {
            return true;
        }
        if (preference instanceof ListPreference) {
            // Two-state and other preferences fall through with their summary untouched.
            preference.setSummary(getEntryForValue((ListPreference) preference, newValue));
        } else if (preference instanceof EditTextPreference) {
            preference.setSummary(newValue.toString());
        }
        return true;
    }

    /** The entry a list shows for a value, or null when the value is none of its values. */
    protected CharSequence getEntryForValue(ListPreference list, Object value) {
        // findIndexOfValue returns -1 for a value not in the list. An Integer 5 is looked up as
        // "5", so numeric values must match the string values.
        int index = value == null ? -1 : list.findIndexOfValue(value.toString());
        return index >= 0 ? list.getEntries()[index] : null;
    }

    /** Reports the preference's current value (its default until one is stored), then its changes. */
    protected void bindPreference(Preference preference) {
        preference.setOnPreferenceChangeListener(changeListener);
        Object value;
        if (preference instanceof ListPreference) {
            value = ((ListPreference) preference).getValue();
        } else if (preference instanceof EditTextPreference) {
            value = ((EditTextPreference) preference).getText();
        } else if (preference instanceof TwoStatePreference) {
            value = ((TwoStatePreference) preference).isChecked();
        } else {
            // Other preference types read the raw stored value, which is null when nothing is
            // stored yet; onPreferenceChange then returns at once.
            value = PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                    .getAll().get(preference.getKey());
        }
        // The boolean result is ignored here, since the stored value is not being changed.
        onPreferenceChange(preference, value, true);
    }

    /** Shows a value kept outside the shared preferences and routes its changes here. */
    protected void setPreferenceValue(Preference preference, String value) {
        if (preference instanceof ListPreference) {
            ((ListPreference) preference).setValue(value);
            preference.setSummary(getEntryForValue((ListPreference) preference, value));
        } else if (preference instanceof EditTextPreference) {
            ((EditTextPreference) preference).setText(value);
            // An empty or null text clears the summary rather than showing a blank line.
            preference.setSummary(TextUtils.isEmpty(value) ? null : value);
        }
        preference.setOnPreferenceChangeListener(changeListener);
    }

    /** The same for a list that may hold none of its values yet: its summary then shows the option. */
    protected void bindListPreferenceWithExtra(ListPreference list, String value, String option) {
        setPreferenceValue(list, value);
        // The summary is null when getEntryForValue found no entry for the value.
        if (list.getSummary() == null) {
            list.setSummary(option);
        }
    }

    /** The same for a check box, found by the string resource that holds its key; returns it. */
    protected Preference setCheckBoxValue(int keyResId, boolean checked) {
        Preference preference = findPreference(getString(keyResId));
        // A preference of another type still gets the listener but keeps its checked state
        // unchanged.
        if (preference instanceof TwoStatePreference) {
            ((TwoStatePreference) preference).setChecked(checked);
        }
        if (preference != null) {
            preference.setOnPreferenceChangeListener(changeListener);
        }
        // Null when no preference has the key.
        return preference;
    }
}
