/*
 * Reads values from org.json objects without throwing. Each opt/get helper returns a caller-given
 * default, or an empty array or set, when the object is null, the key is absent or the value
 * cannot be converted; the cause is logged only when ContentApplication reports assertions
 * enabled. parseJsonObject is the exception: it lets JSONException propagate.
 */
package app.util;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import app.ContentApplication;

public abstract class JsonUtils {
    /**
     * Throws ClassCastException, not JSONException, when the text parses to something other than
     * an object, such as an array or a bare string.
     */
    public static JSONObject parseJsonObject(String json) throws JSONException {
        return (JSONObject) new JSONTokener(json).nextValue();
    }

    /**
     * getInt accepts numbers and numeric strings and truncates fractions, so 42, "42" and 42.9 all
     * give 42. Values that are not numeric fall back to def.
     */
    public static int optIntSafe(JSONObject object, String key, int def) {
        if (object == null) {
            return def;
        }
        if (!object.has(key)) {
            return def;
        }
        try {
            return object.getInt(key);
        } catch (Exception e) {
            if (ContentApplication.assertionsEnabled()) {
                Logger2.logMessage("JsonUtil.safeGetInt: key=" + key + ", e=" + e.toString());
            }
            return def;
        }
    }

    /**
     * One element that cannot be read as an int discards the whole array, so the result is empty
     * rather than partial.
     */
    public static int[] optIntArray(JSONObject object, String key) {
        if (object == null) {
            return new int[]{};
        }
        if (!object.has(key)) {
            return new int[]{};
        }
        try {
            JSONArray jsonArray = object.getJSONArray(key);
            int count = jsonArray.length();
            int[] result = new int[count];
            for (int i = 0; i < result.length; i++) {
                result[i] = jsonArray.getInt(i);
            }
            return result;
        } catch (Exception e) {
            if (ContentApplication.assertionsEnabled()) {
                Logger2.logMessage("JsonUtil.safeGetIntArray: key=" + key + ", e=" + e.toString());
            }
            return new int[]{};
        }
    }

    /**
     * Duplicates collapse, e.g. [3,3,5] gives {3,5}. The raw Set holds boxed Integer values.
     */
    public static Set optIntSet(JSONObject object, String key) {
        int[] array = optIntArray(object, key);
        Set result = new HashSet(array.length);
        for (int i = 0; i < array.length; i++) {
            Integer item = array[i];
            result.add(item);
        }
        return result;
    }

    public static String optStringOrDefault(JSONObject object, String key, String def) {
        String value = getStringSafe(object, key, def);
        if (value == null) {
            return def;
        }
        return value;
    }

    /**
     * getString converts values that are not strings to text, so a number 5 comes back as "5".
     */
    public static String getStringSafe(JSONObject object, String key, String def) {
        if (object == null) {
            return def;
        }
        if (!object.has(key)) {
            return def;
        }
        try {
            return object.getString(key);
        } catch (Exception e) {
            if (ContentApplication.assertionsEnabled()) {
                Logger2.logMessage("JsonUtil.safeGetString: key=" + key + ", e=" + e.toString());
            }
            return def;
        }
    }
}
