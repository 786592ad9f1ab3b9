/*
 * Identifies a device by type and name, written as type:name. A static cache keyed by that string
 * lets parse and of hand back one shared instance per key, which the identity checks against
 * EMPTY_ID, providerId, STATIONS and sourceId depend on. The remaining type checks compare the
 * type string.
 */
package app.media2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.ContentApplication;
import app.media.DeviceRecord;
import app.media3.EmptyMediaLibrary;
import app.stations.StationDevice;
import app.streams.MyStreamsSource;
import media.library.MediaStoreProvider;

public class DeviceLookup implements DeviceRecord {

    /**
     * Maps each type:name key to its instance; get and put are separate steps, so two first
     * lookups of one key at the same time can each build an instance.
     */
    private static final Map cache = new ConcurrentHashMap<>();
    private final String name;
    private final String type;

    public DeviceLookup(String type, String name) {
        this.name = name;
        this.type = type;
        // A type may not contain a colon because parse splits at the first one; the name may, so
        // CIFS:host:share gives type CIFS and name host:share.
        if (type.contains(":")) {
            throw new IllegalStateException();
        }
    }

    /**
     * A null key fails the assertion and yields null; a key without a colon yields null and is not
     * cached.
     */
    public static DeviceLookup parse(String key) {
        if (null == key) {
            ContentApplication.assertFail();
            return null;
        }

        DeviceLookup retVal = (DeviceLookup) cache.get(key);

        if (retVal != null) {
            return retVal;
        } else {
            String[] segments = key.split(":", 2);
            if (segments.length != 2) {
                return null;
            } else {
                retVal = new DeviceLookup(segments[0], segments[1]);
                cache.put(key, retVal);
                return retVal;
            }
        }
    }

    public static DeviceLookup of(String type, String name) {
        // Same format as toString, so of and parse share cache entries for one device.
        String key = type + ":" + name;
        DeviceLookup retVal = (DeviceLookup) cache.get(key);
        if (retVal != null) {
            return retVal;
        } else {
            retVal = new DeviceLookup(type, name);
            cache.put(key, retVal);
            return retVal;
        }
    }

    @Override
    public boolean isEmpty() {
        return this == EmptyMediaLibrary.EMPTY_ID;
    }

    @Override
    public boolean isFileSystem() {
        return "FS".equals(this.type);
    }

    @Override
    public boolean isNams() {
        return "NAMS".equals(this.type);
    }

    @Override
    public boolean isLocal() {
        return this.isMediaStore() || this.isFileSystem();
    }

    @Override
    public boolean isMediaStore() {
        return this == MediaStoreProvider.providerId;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        } else if (object != null && this.getClass() == object.getClass()) {
            DeviceLookup other = (DeviceLookup) object;
            return this.name.equals(other.name) && this.type.equals(other.type);
        } else {
            return false;
        }
    }

    @Override
    public boolean isStation() {
        return this == StationDevice.STATIONS;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getType() {
        return this.type;
    }

    @Override
    public boolean isCifs() {
        return "CIFS".equals(this.type);
    }

    @Override
    public int hashCode() {
        // Uses the name only, which stays consistent with equals because equal instances share a
        // name.
        return this.name.hashCode();
    }

    @Override
    public boolean isStationRecord() {
        return this.isStation();
    }

    @Override
    public boolean isMyStreams() {
        return this == MyStreamsSource.sourceId;
    }

    @Override
    public boolean matchesType(String category) {
        // Calls equals on the argument, so a null category throws.
        return category.equals(this.type);
    }

    @Override
    public boolean isUpnp() {
        return "UPNP".equals(this.type);
    }

    @Override
    public String toString() {
        return this.type + ":" + this.name;
    }
}
