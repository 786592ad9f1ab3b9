/*
 * A MediaSource for one DeviceRecord that holds a name, description, enabled flag, last-update
 * time and a map of named groups. Each group is a GroupEntry with a name and two library paths.
 * The scalar fields are read and written through methods synchronized on this instance, while the
 * group map is a synchronized map guarded by its own lock, so the two are never locked together.
 */
package app.media2;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import app.media.DeviceRecord;
import app.media.MediaLibraryPath;
import app.media.MediaSource;

public class DeviceEntryImpl implements MediaSource {

    private String name;
    private String description;
    private boolean configured;
    private final Map entries;
    private long timestamp;
    private final DeviceRecord owner;

    public DeviceEntryImpl(DeviceRecord installation, String name, String description) {
        // Single get, put and remove calls are atomic; iterating the map needs a block
        // synchronized on it, as getItems does.
        this.entries = Collections.synchronizedMap(new HashMap());
        this.timestamp = 0L;
        this.owner = installation;
        this.name = name;
        this.description = description;
    }

    @Override
    public DeviceRecord getRootItem() {
        return this.owner;
    }

    @Override
    public Group findGroup(String title) {
        return (Group) this.entries.get(title);
    }

    @Override
    synchronized public void setLastUpdated(long value) {
        this.timestamp = value;
    }

    @Override
    public void removeGroup(String groupId) {
        this.entries.remove(groupId);
    }

    @Override
    synchronized public long getLastUpdated() {
        return this.timestamp;
    }

    @Override
    public String getOwner() {
        // Joins the record's type and the description; a type of UPNP and a description of Den
        // give UPNP: Den.
        return this.owner.getType() + ": " + this.description;
    }

    @Override
    synchronized public void setDescription(String value) {
        this.description = value;
    }

    @Override
    synchronized public String getDescription() {
        return this.description;
    }

    @Override
    synchronized public String getName() {
        return this.name;
    }

    @Override
    synchronized public void setName(String value) {
        this.name = value;
    }

    @Override
    public Set getItems() {
        // The size read outside the lock is only a capacity hint; the keys are copied under the
        // map's lock so the caller gets its own set.
        Set keys = this.entries.keySet();
        Set retVal = new HashSet(keys.size());
        synchronized (this.entries) {
            retVal.addAll(this.entries.keySet());
            return retVal;
        }
    }

    @Override
    synchronized public void setEnabled(boolean value) {
        this.configured = value;
    }

    @Override
    public String getKey() {
        // Uses the record's toString, which for DeviceLookup is type:name; name, description and
        // flag are read without the instance lock.
        return this.owner + " => {Name=" + this.name +
                ", Desc=" + this.description +
                ", Configured=" + this.configured + "}";
    }

    @Override
    synchronized public boolean isVisible() {
        return this.configured;
    }

    @Override
    public void addGroup(String title, Group value) {
        // Keyed by title, so adding an existing title replaces its group; findGroup and
        // removeGroup must be given the same string.
        this.entries.put(title, value);
    }

    public static class GroupEntry implements Group {
        private final String key;
        private final MediaLibraryPath primaryResource;
        private final MediaLibraryPath secondaryResource;

        public GroupEntry(String name, MediaLibraryPath primaryResource, MediaLibraryPath secondaryResource) {
            this.key = name;
            this.primaryResource = primaryResource;
            this.secondaryResource = secondaryResource;
        }

        @Override
        public MediaLibraryPath getPath() {
            return this.primaryResource;
        }

        @Override
        public MediaLibraryPath getLocation() {
            return this.secondaryResource;
        }

        @Override
        public String getName() {
            return this.key;
        }
    }
}
