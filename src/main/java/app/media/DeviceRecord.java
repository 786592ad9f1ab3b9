/*
 * Describes a media source through type predicates and a type match, and adds isRemote as a
 * combination of two of them.
 */
package app.media;

/**
 * A media source the app browses or plays from, named by its type ("UPNP", "FS", "CIFS",
 * "NAMS", "MEDIASTOREPROVIDER", ...) and a name within that type (for UPnP, the device's UDN).
 * Its key is toString(), "type:name", which app.media2.DeviceLookup.parse reads back.
 */
public interface DeviceRecord extends Named {
    boolean isCifs();

    boolean isEmpty();

    boolean isFileSystem();

    boolean isLocal();

    boolean isMediaStore();

    boolean isMyStreams();

    boolean isNams();

    boolean isStation();

    boolean isStationRecord();

    boolean isUpnp();

    boolean matchesType(String type);

    /** A network share (CIFS or NAMS): neither on this device nor a UPnP server. */
    default boolean isRemote() {
        // True only when isCifs or isNams is; UPnP, file system, media store and other sources
        // give false.
        return isCifs() || isNams();
    }
}
