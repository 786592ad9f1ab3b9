/*
 * A preference screen for the settings of one media library device. The device id comes from
 * setDeviceId or, after recreation, from saved state. onCreatePreferences inflates the screen and
 * binds two path entries (music and albums), a keep-mode list, a keep-enabled check box and two
 * favourite check boxes, with this fragment as their change listener. onPreferenceChange routes
 * each new value by preference key to the device's groups or to per-device preferences and updates
 * the summary. Path entries open an UpnpPathDialog through onPreferenceDisplayDialog.
 */
package app.upnp4;

import com.evdelin.app.upnpcast.R;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import app.ContentApplication;
import app.media.DeviceRecord;
import app.media.MediaLibraryPath;
import app.media.MediaSource;
import app.media2.DeviceEntryImpl;
import app.media2.DeviceLookup;
import app.media3.MediaLibraryHelper;
import app.media3.MediaLibraryProvider;
import app.media3.PreferenceUtils;
import app.player.RendererRegistry;
import app.upnp3.UpnpMediaLibrary;
import app.util.Logger2;

import com.evdelin.activity.HelpActivity;
import com.evdelin.upnp.medialibrary.settings.UpnpMediaLibrarySettingsActivity;
import com.evdelin.upnp.medialibrary.settings.UpnpPathPreference;

import org.fourthline.cling.android.AndroidUpnpService;

public class MediaLibrarySettingsFragment extends PreferenceFragmentCompat
        implements Preference.OnPreferenceChangeListener, PreferenceFragmentCompat.OnPreferenceDisplayDialogCallback {

    private static final String TAG = Logger2.getTag(MediaLibrarySettingsFragment.class);
    private static String DEVICE_ID_KEY = "device-id";

    private boolean attached = false;

    private AndroidUpnpService upnpService;
    private DeviceRecord mediaLibraryDeviceId;

    /**
     * Filled in by onCreatePreferences. They stay null when that method returns early, and in that
     * case no preferences are inflated to match them.
     */
    private String musicPrefKey;
    private String albumsPrefKey;
    private String ofaModePrefKey;
    private String keepPlaybackPrefKey;

    private String extraOnePrefKey;
    private String extraTwoPrefKey;

    @Override
    public Fragment getCallbackFragment() { return this; }

    @Override
    public boolean onPreferenceDisplayDialog(PreferenceFragmentCompat caller, Preference pref) {
        // Returning false leaves every other preference type to the default dialog handling.
        if (!(pref instanceof UpnpPathPreference)) {
            return false;
        }

        if (mediaLibraryDeviceId == null) {
            Logger2.warn(TAG, "mMediaLibraryDeviceId is null - not showing pref");
            // Returns true to consume the request even though no dialog is shown.
            return true;
        }

        final String DIALOG_FRAGMENT_TAG = "android.support.v7.preference.PreferenceFragment.DIALOG";
        // The tag check keeps a second tap from stacking another dialog on top of an open one.
        if (getFragmentManager().findFragmentByTag(DIALOG_FRAGMENT_TAG) == null) {
            UpnpPathDialog upnpMediaLibraryPathDialog = UpnpPathDialog.newInstance(pref.getKey(), mediaLibraryDeviceId);

            // The target fragment lets the dialog send its result back to this fragment.
            upnpMediaLibraryPathDialog.setTargetFragment(this, 0);
            upnpMediaLibraryPathDialog.show(getFragmentManager(), DIALOG_FRAGMENT_TAG);
        }
        return true;
    }

    /**
     * Saves the new preference value for the current device and always accepts it.
     */
    @Override
    public boolean onPreferenceChange(Preference pref, Object newValue) {
        final String value = newValue.toString();
        // Without a device the summary still updates but nothing is saved. Returning true keeps
        // the new value in the preference either way.
        if (mediaLibraryDeviceId == null) {
            Logger2.error(TAG, "Cannot save preference because mMediaLibraryDeviceId is null");
            setPreferenceSummary(pref, value);
            return true;
        }

        // The device is read from the library on every change, so saves are applied to its current
        // stored copy.
        MediaSource deviceInfo = MediaLibraryHelper.getDevice(getActivity(), mediaLibraryDeviceId);
        if (deviceInfo == null) {
            Logger2.error(TAG, "Cannot save preference because device info does not exist in prefs");
            setPreferenceSummary(pref, value);
            return true;
        }

        if (pref.getKey().equals(musicPrefKey)) {
            savePathPreference(pref, deviceInfo, "music", getActivity().getString(MediaSource.MUSIC_GROUP_NAME_RES_ID), value);
        } else if (pref.getKey().equals(albumsPrefKey)) {
            savePathPreference(pref, deviceInfo, "albums", getActivity().getString(MediaSource.ALBUMS_GROUP_NAME_RES_ID), value);
        } else if (pref.getKey().equals(ofaModePrefKey)) {
            UpnpPrefs.setKeepModeValue(getActivity(), deviceInfo.getRootItem(), value);
            updateOfaPreference(pref, value);
        } else if (pref.getKey().equals(keepPlaybackPrefKey)) {
            // Boolean.parseBoolean gives true only for "true" in any letter case, and false for
            // anything else.
            final boolean useStrictMode = Boolean.parseBoolean(newValue.toString());
            UpnpPrefs.setKeepEnabled(getActivity(), deviceInfo.getRootItem(), useStrictMode);
            RendererRegistry.getRendererFor(deviceInfo).setEnabled(false);
        } else if (pref.getKey().equals(extraOnePrefKey)) {
            final boolean useStrictMode = Boolean.parseBoolean(newValue.toString());
            PreferenceUtils.setAlbumFavorite(getActivity(), deviceInfo.getRootItem(), useStrictMode);
        } else if (pref.getKey().equals(extraTwoPrefKey)) {
            final boolean useStrictMode = Boolean.parseBoolean(newValue.toString());
            PreferenceUtils.setArtistFavorite(getActivity(), deviceInfo.getRootItem(), useStrictMode);
        } else {
            // No key matched, which should not happen for the preferences bound in
            // onCreatePreferences.
            ContentApplication.assertFail();
        }

        return true;
    }

    /**
     * Joins the segments with " > ". For example, ["Music", "Albums"] gives "Music > Albums", and
     * no segments gives "".
     */
    private String buildPathText(MediaLibraryPath path) {
        StringBuilder sb = new StringBuilder();
        String sep = "";
        for (String segment : path.toSegments()) {
            sb.append(sep);
            sb.append(segment);
            sep = " > ";
        }

        return sb.toString();
    }

    /**
     * The navigation path appears only when assertions are enabled, joined to the item path by " :
     * ". For example, with assertions on, nav "Root > Music" and item "Albums" give "Root > Music
     * : Albums". With assertions off the same input gives "Albums".
     */
    private String buildPathSummary(MediaLibraryPath navPath, MediaLibraryPath itemPath) {
        StringBuilder sb = new StringBuilder();
        if (ContentApplication.assertionsEnabled()) {
            if (navPath != null) {
                sb.append(buildPathText(navPath));
            }
            if (navPath != null && itemPath != null) {
                sb.append(" : ");
            }
        }
        if (itemPath != null) {
            sb.append(buildPathText(itemPath));
        }
        return sb.toString();
    }

    private void clearUpnpService() {
        if (upnpService != null) {
            upnpService = null;
        }
    }

    private void refreshLibrary(DeviceRecord deviceRecord) {
        // Only an UpnpMediaLibrary provider can be reset. Any other provider trips assertFail.
        MediaLibraryProvider mediaLibraryProvider = RendererRegistry.getRenderer(deviceRecord);
        if (mediaLibraryProvider instanceof UpnpMediaLibrary) {
            ((UpnpMediaLibrary)mediaLibraryProvider).reset();
        } else {
            ContentApplication.assertFail();
        }
    }

    /**
     * Prefix for preference summaries; only set when assertions are enabled.
     */
    private String getSummaryPrefix() {
        // With assertions on this returns "<device id>: ", or "UNKNOWN: " when no device is set.
        if (ContentApplication.assertionsEnabled()) {
            if (mediaLibraryDeviceId == null) {
                return "UNKNOWN: ";
            }
            return mediaLibraryDeviceId.toString() + ": ";
        }
        return "";
    }

    /**
     * An empty value removes the group and shows "[NOT SET]". Otherwise a group is stored only
     * when both paths parse. A value that does not parse leaves the stored group as it was, and
     * its summary is built from whatever did parse, possibly "". The device is then saved and the
     * registry is notified.
     */
    private void savePathPreference(Preference pref, MediaSource deviceInfo, String groupId, String groupDesc, String value) {
        if (groupId != null) {
            MediaLibraryPath mediaLibraryPath = null;
            MediaLibraryPath itemPath = null;

            // parse mediaLibraryPath out of value
            if (TextUtils.isEmpty(value)) {
                deviceInfo.removeGroup(groupId);
                value = "[NOT SET]";

            } else {
                UpnpPathDialog.PathEntry pathEntry = UpnpPathDialog.PathEntry.parse(value);
                if (pathEntry != null) {
                    mediaLibraryPath = pathEntry.getParentPath();
                    itemPath = pathEntry.getDisplayName();
                }

                if (mediaLibraryPath != null && itemPath != null) {
                    DeviceEntryImpl.GroupEntry group = new DeviceEntryImpl.GroupEntry(groupDesc, mediaLibraryPath, itemPath);
                    deviceInfo.addGroup(groupId, group);
                }

                value = buildPathSummary(mediaLibraryPath, itemPath);
            }
        }

        MediaLibraryHelper.saveDevice(getActivity(), deviceInfo);
        RendererRegistry.onDeviceChanged(deviceInfo.getRootItem());
        setPreferenceSummary(pref, value);

        RendererRegistry.getRendererFor(deviceInfo).setEnabled(false);
    }

    private void bindCheckBox(Preference pref, boolean value) {
        // A missing preference trips assertFail and is skipped rather than throwing.
        if (pref == null) {
            ContentApplication.assertFail();
            return;
        }
        pref.setOnPreferenceChangeListener(this);
        // Set the initial state
        if (pref instanceof CheckBoxPreference) {
            CheckBoxPreference checkBoxPref = (CheckBoxPreference) pref;
            checkBoxPref.setChecked(value);
        }
    }

    /**
     * Sets the list value and then shows the matching entry label as the summary.
     */
    private void bindListPreference(Preference pref, String value) {
        pref.setOnPreferenceChangeListener(this);

        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            listPref.setValue(value);
        }

        setPreferenceSummary(pref, value);
    }

    private void bindPathPreference(Preference pref, MediaSource deviceInfo, String groupId) {
        pref.setOnPreferenceChangeListener(this);

        String summary = null;

        MediaSource.Group group = deviceInfo.findGroup(groupId);
        if (group != null) {
            summary = buildPathSummary(group.getPath(), group.getLocation());
        }

        // A group that is missing, or whose paths build an empty summary, shows "[NOT SET]".
        String value = TextUtils.isEmpty(summary) ? "[NOT SET]" : summary;

        setPreferenceSummary(pref, value);
    }

    private void updateOfaPreference(Preference pref, String value) {
        setPreferenceSummary(pref, value);
        // After a keep-mode change the device's library is reset. mediaLibraryDeviceId is non-null
        // here because onPreferenceChange checked it first.
        refreshLibrary(mediaLibraryDeviceId);
    }

    private void setPreferenceSummary(Preference pref, String value) {
        String summary = value;

        // For lists the stored value is swapped for its display entry. A value that is not among
        // the entry values leaves only the prefix.
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            int index = listPref.findIndexOfValue(value);
            if (index >= 0) {
                summary = listPref.getEntries()[index].toString();
            } else {
                summary = "";
            }
        }

        pref.setSummary(getSummaryPrefix() + summary);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attached = true;
        onDataChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void setUpnpService(AndroidUpnpService upnpService) {
        this.upnpService = upnpService;
        onDataChanged();
    }

    public void clearUpnpServiceState() {
        clearUpnpService();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        clearUpnpService();
        mediaLibraryDeviceId = null;
        musicPrefKey = null;
        albumsPrefKey = null;
    }

    public void onDataChanged() {
    }

    public void setDeviceId(DeviceRecord deviceId) {
        mediaLibraryDeviceId = deviceId;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        attached = false;
        clearUpnpService();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mediaLibraryDeviceId != null) {
            outState.putString(DEVICE_ID_KEY, mediaLibraryDeviceId.toString());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        UpnpMediaLibrarySettingsActivity librarySetterActivity = (UpnpMediaLibrarySettingsActivity) getActivity();
        if (librarySetterActivity != null) {
            librarySetterActivity.setActionBarTitle(R.string.serverSettingsTitle);
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // An id restored from saved state replaces any id set through setDeviceId.
        if (savedInstanceState != null) {
            String deviceIdStr = savedInstanceState.getString(DEVICE_ID_KEY);
            if (deviceIdStr != null) {
                mediaLibraryDeviceId = DeviceLookup.parse(deviceIdStr);
            }
        }

        // With no id, or a device the library does not hold, the screen stays empty and no
        // preferences are inflated.
        if (mediaLibraryDeviceId == null) {
            return;
        }

        // requireActivity throws if the fragment is not attached.
        MediaSource deviceInfo = MediaLibraryHelper.getDevice(requireActivity(), mediaLibraryDeviceId);
        if (deviceInfo == null) {
            return;
        }

        addPreferencesFromResource(R.xml.server_settings);

        musicPrefKey = getString(R.string.musicPathKey);
        albumsPrefKey = getString(R.string.albumsPathKey);

        bindPathPreference(findPreference(musicPrefKey), deviceInfo, "music");
        bindPathPreference(findPreference(albumsPrefKey), deviceInfo, "albums");

        ofaModePrefKey = getString(R.string.keepModeKey);
        bindListPreference(findPreference(ofaModePrefKey), UpnpPrefs.getKeepModeValue(getActivity(), deviceInfo.getRootItem()));

        keepPlaybackPrefKey = getString(R.string.keepEnabledKey);
        bindCheckBox(findPreference(keepPlaybackPrefKey), UpnpPrefs.isKeepEnabled(getActivity(), deviceInfo.getRootItem()));

        extraOnePrefKey = getString(R.string.albumFavoriteKey);
        bindCheckBox(findPreference(extraOnePrefKey), PreferenceUtils.isAlbumFavorite(getActivity(), deviceInfo.getRootItem()));

        extraTwoPrefKey = getString(R.string.artistFavoriteKey);
        bindCheckBox(findPreference(extraTwoPrefKey), PreferenceUtils.isArtistFavorite(getActivity(), deviceInfo.getRootItem()));

        String helpPrefKey = getString(R.string.helpKey);
        Preference helpPref = findPreference(helpPrefKey);
        helpPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    HelpActivity.launch(activity, "upnp_server_settings.html");
                }
                // Returning false leaves the click unconsumed after the help page is launched.
                return false;
            }
        });
    }

}
