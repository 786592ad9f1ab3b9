package app.media;

import java.util.Set;

import app.media3.ErrorMessages;

public interface MediaSource {

    /**
     * These codes are aliases of the ErrorMessages constants, so both names compare equal.
     */
    public static final int ERROR_GENERIC = ErrorMessages.ERROR_GENERIC;
    public static final int ERROR_NETWORK = ErrorMessages.ERROR_NETWORK;
    public static final int ERROR_NOT_FOUND = ErrorMessages.ERROR_NOT_FOUND;
    public static final int ERROR_TIMEOUT = ErrorMessages.ERROR_TIMEOUT;
    public static final int ERROR_UNAUTHORIZED = ErrorMessages.ERROR_UNAUTHORIZED;
    public static final int ERROR_SERVER = ErrorMessages.ERROR_SERVER;
    public static final int ERROR_UNSUPPORTED = ErrorMessages.ERROR_UNSUPPORTED;

    public interface Group {
        MediaLibraryPath getLocation();

        MediaLibraryPath getPath();

        String getName();
    }

    String getOwner();

    /**
     * Raw Set: the element type is not declared, and callers must cast.
     */
    Set getItems();

    long getLastUpdated();

    void setTitle(String title);

    DeviceRecord getRootItem();

    String getName();

    void setEnabled(boolean enabled);

    void setLastUpdated(long timestamp);

    void setOwner(String owner);

    void setDescription(String description);

    boolean isVisible();

    Group findGroup(String groupId);

    String getDescription();

    String getKey();

    void addGroup(String groupId, Group group);
}
