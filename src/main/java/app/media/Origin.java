/*
 * Immutable pairing of an origin type (local, cast or UPnP) with a string value. Instances are
 * created only through of().
 */
package app.media;

public class Origin {
    private final String value;
    private final OriginType originType;
    public enum OriginType {
        LOCAL,
        CAST,
        UPNP
    }
    private Origin(OriginType originType, String value) {
        this.originType = originType;
        this.value = value;
    }

    public static Origin of(OriginType originType, String value) {
        return new Origin(originType, value);
    }

    public String getValue() {
        return value;
    }

    public boolean isUpnp() {
        return originType == OriginType.UPNP;
    }

    public OriginType getType() {
        return originType;
    }
}
