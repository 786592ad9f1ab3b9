/*
 * Keeps one SharedPreferences file per id, holding string settings described by a SettingsConfig
 * plus an on/off flag. turnOn first fills every single-select setting that has no stored value
 * with its first label, then sets the flag; turnOff only clears the flag and keeps the values.
 * Values are stored as labels: setValueFromLabel checks the label against the config, and getValue
 * maps a stored label to its configured value.
 */
package app.media3;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;

import app.ContentApplication;

public class PreferencesStore {

    final Context context;
    final String prefsName;
    SettingsConfig config;


    /**
     * Reserved key for the on/off flag; a config key with this name would share its slot.
     */
    private static final String ON_KEY = "__IS_ON__";

    private SharedPreferences getPrefs(){
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    public PreferencesStore(Context context,String id,SettingsConfig config){
        this.context = context;
        // The file name is a fixed prefix plus the id, so stores built with the same id share
        // their settings.
        this.prefsName = "mlf_container_prefs_" + id;
        this.config = config;
    }

    /**
     * Only SINGLE_SELECT_LIST entries are handled, and others assert. Stored values are kept, and
     * a list with no labels gets no default.
     */
    private void applyDefaults(){
        getPrefs();
        Set<Map.Entry<String, SettingsConfig.ConfigEntry>> set = config.entrySet();
        for(Map.Entry<String, SettingsConfig.ConfigEntry> entry : set){
            String key = entry.getKey();
            SettingsConfig.ConfigEntry configEntry = entry.getValue();
            if(configEntry.type == SettingsConfig.SelectionType.SINGLE_SELECT_LIST){
                List<String> labels = configEntry.labels;
                if(labels.size() > 0){
                    String curVal = getRawValue(key);
                    if(curVal == null) {
                        setValue(key, labels.get(0));
                    }
                }
            } else {
                ContentApplication.assertFail();
            }
        }
    }


    public void turnOn(){
        applyDefaults();
        getPrefs().edit().putBoolean(ON_KEY,true).apply();
    }

    public void turnOff(){
        getPrefs().edit().putBoolean(ON_KEY,false).apply();
    }

    public String getRawValue(String key){
        return getPrefs().getString(key,null);
    }

    /**
     * Returns null when nothing is stored, when the key is not configured, or when the stored
     * label is no longer among its labels.
     */
    public String getValue(String key){
        String rawValue = getRawValue(key);
        if(rawValue == null){
            return null;
        }

        SettingsConfig.ConfigEntry entry = config.getEntry(key);
        if(entry == null){
            return null;
        }

        return entry.valueOf(rawValue);
    }

    /**
     * Removes every stored value and the on/off flag.
     */
    public void clear3(){
        getPrefs().edit().clear().apply();
    }

    /**
     * Asserts and returns false for an unknown key or label; otherwise returns whether the stored
     * label changed.
     */
    public boolean setValueFromLabel(String key,String label){
        SettingsConfig.ConfigEntry entry = config.getEntry(key);
        if(entry == null){
            ContentApplication.assertFail();
            return false;
        }
        String value = entry.valueOf(label);
        if(value == null){
            ContentApplication.assertFail();
            return false;
        }

        return setValue(key,label);
    }

    /**
     * Skips the write and returns false when the value is unchanged, null to null included; apply
     * writes in the background.
     */
    public boolean setValue(String key,String data){
        String currentValue = getPrefs().getString(key,null);
        if(TextUtils.equals(currentValue,data)){
            return false;
        }
        getPrefs().edit().putString(key,data).apply();
        return true;
    }

    public boolean isOn(){
        return getPrefs().getBoolean(ON_KEY,false);
    }
}
