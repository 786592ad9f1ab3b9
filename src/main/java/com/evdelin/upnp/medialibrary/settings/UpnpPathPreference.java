/*
 * Stores one path string as a dialog preference and disables dependent preferences while that path
 * is null or empty. setPath is the only place the value changes: it persists the string and fires
 * a dependency change only when the empty state flips. Initial values come from persisted storage
 * or the XML default string. When the preference is not persistent, the path survives recreation
 * through a SavedState parcel.
 */
package com.evdelin.upnp.medialibrary.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;
import androidx.preference.Preference;


public class UpnpPathPreference extends DialogPreference
{
    private String path;

    public UpnpPathPreference(Context context, AttributeSet attrs)
    {
        this(context, attrs, R.attr.pathPreferenceStyle);
    }

    public UpnpPathPreference(Context context, AttributeSet attrs, int defStyle)
    {
        this(context, attrs, defStyle, 0);
    }

    public UpnpPathPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
    {
        super(context, attrs, defStyle, defStyleRes);
    }

    /**
     * Adds the empty-path rule to the base rule, so dependents are disabled if either rule holds.
     */
    @Override
    public boolean shouldDisableDependents()
    {
        return TextUtils.isEmpty(path) || super.shouldDisableDependents();
    }

    @Override
    public int getDialogLayoutResource()
    {
        return R.layout.path_preference_dialog;
    }

    public String getPath()
    {
        return path;
    }

    /**
     * Compares the disabling state before and after the change. Going from null to "/music"
     * notifies dependents once, while changing "/a" to "/b" sends nothing.
     */
    public void setPath(String newPath)
    {
        final boolean wasBlocking = shouldDisableDependents();
        this.path = newPath;
        persistString(newPath);
        final boolean isBlocking = shouldDisableDependents();
        if (isBlocking != wasBlocking)
        {
            notifyDependencyChange(isBlocking);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index)
    {
        return a.getString(index);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state)
    {
        // Only the exact SavedState class is unpacked. Any other state, or null, goes to the base
        // class unchanged.
        if (state == null || !state.getClass().equals(SavedState.class))
        {
            super.onRestoreInstanceState(state);
        }
        else
        {
            SavedState savedState = (SavedState) state;
            super.onRestoreInstanceState(savedState.getSuperState());
            setPath(savedState.path);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState()
    {
        final Parcelable superState = super.onSaveInstanceState();
        // A persistent preference reloads its path from storage, so only the base state is
        // returned.
        if (isPersistent())
        {
            // No need to save instance state since it's persistent
            return superState;
        }

        final SavedState myState = new SavedState(superState);
        myState.path = getPath();
        return myState;
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue)
    {
        // When restoring, the current path is the fallback for getPersistedString. Otherwise the
        // XML default, read as a string by onGetDefaultValue, is used. Either value goes through
        // setPath, so it is also persisted.
        setPath(restorePersistedValue ? getPersistedString(path) : (String) defaultValue);
    }

    /**
     * The parcel holds the base state followed by the path string, and the Parcel constructor
     * reads them back in the same order.
     */
    private static class SavedState extends Preference.BaseSavedState
    {
        String path;

        public SavedState(Parcel source)
        {
            super(source);
            path = source.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            super.writeToParcel(dest, flags);
            dest.writeString(path);
        }

        public SavedState(Parcelable superState)
        {
            super(superState);
        }

        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>()
                {
                    @Override
                    public SavedState createFromParcel(Parcel in)
                    {
                        return new SavedState(in);
                    }

                    @Override
                    public SavedState[] newArray(int size)
                    {
                        return new SavedState[size];
                    }
                };
    }
}
