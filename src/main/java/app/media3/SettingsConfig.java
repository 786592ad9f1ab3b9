/*
 * Describes settings as a sorted map from key to entry, each entry a single-select list of labels
 * paired by position with values. PreferencesStore reads it to fill defaults and to translate
 * stored labels into values.
 */
package app.media3;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

import app.ContentApplication;

public class SettingsConfig {

    public enum SelectionType {
        SINGLE_SELECT_LIST
    }

    public static class ConfigEntry {
        public final SelectionType type;
        public final List<String> labels;
        public final List<String> values;

        public ConfigEntry(SelectionType type,List<String> labels,List<String> values){
            this.type = type;
            this.labels = labels;
            // A null values list makes each label its own value; a size mismatch asserts but the
            // entry is still built.
            this.values = values == null ? labels : values;
            if(this.values.size() != labels.size()){
                ContentApplication.assertFail();
            }
        }

        /**
         * Finds the first index of the label and returns the value at that index. Example: labels
         * [Low, High] with values [1, 2] map High to 2; an unknown label gives null.
         */
        public String valueOf(String label){
            if(type == SelectionType.SINGLE_SELECT_LIST){
                int index = labels.indexOf(label);
                if(index < 0){
                    return null;
                }
                return values.get(index);
            } else {
                ContentApplication.assertFail();
            }
            return null;
        }

        public String labelOf(String value){
            if(type == SelectionType.SINGLE_SELECT_LIST){
                int index = values.indexOf(value);
                if(index < 0){
                    return null;
                }
                return labels.get(index);
            } else {
                ContentApplication.assertFail();
            }
            return null;
        }
    }

    private final SortedMap<String,ConfigEntry> entries;

    public SettingsConfig(SortedMap<String,ConfigEntry> config){
        // Wrapped in a synchronized view; iterating entrySet still requires holding the map's lock
        // by hand.
        this.entries = Collections.synchronizedSortedMap(config);
    }

    public Set<Map.Entry<String,ConfigEntry>> entrySet(){
        return entries.entrySet();
    }

    public ConfigEntry getEntry(String key){
        return entries.get(key);
    }
}
