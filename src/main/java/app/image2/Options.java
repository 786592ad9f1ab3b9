package app.image2;

import androidx.collection.ArrayMap;

import com.bumptech.glide.util.CachedHashCodeArrayMap;

import java.security.MessageDigest;

/**
 * Holds option values keyed by DigestOption and feeds each key and value pair into a
 * MessageDigest, so the settings become part of a disk cache key. Equality and hash code depend
 * only on the stored map, so two instances with the same entries compare equal.
 */
public final class Options implements DigestKey {

    /**
     * Both hashCode and equals go through this map, so its contents decide the identity of an
     * Options instance.
     */
    private final ArrayMap values = new CachedHashCodeArrayMap();

    private static void updateDigest(DigestOption option, Object value,
            MessageDigest messageDigest) {
        option.update(value, messageDigest);
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // Entries are visited in the map's index order, and each option adds its own value to the
        // digest through updateDigest.
        for (int i = 0; i < values.size(); i++) {
            DigestOption option = (DigestOption) values.keyAt(i);
            Object value = values.valueAt(i);
            updateDigest(option, value, messageDigest);
        }
    }

    public Object getOptionValue(DigestOption option) {
        // The default is used only when there is no entry; an entry that holds null returns null.
        return values.containsKey(option) ? values.get(option) : option.getDefaultValue();
    }

    public void putAll(
            Options options) {
        // Entries from the other instance replace entries here that have the same key.
        values.putAll(options.values);
    }

    public Options set(DigestOption option, Object value) {
        values.put(option, value);
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Options) {
            Options other = (Options) o;
            return values.equals(other.values);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return "Options{" + "values=" + values + '}';
    }
}
