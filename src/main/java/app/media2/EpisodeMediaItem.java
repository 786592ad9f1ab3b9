/*
 * Extends the parent/session item with a fixed entity type of 103 and adds a placement kind and a
 * subheading exposed through Headered; both stay null until their setters are called.
 */
package app.media2;

import app.media.DeviceRecord;
import app.media.Headered;

public class EpisodeMediaItem extends ParentMediaItem implements Headered {
    private String subheading;
    private Placement kind;

    public EpisodeMediaItem(DeviceRecord deviceId, String internalId, String title) {
        super(deviceId, internalId, 103, title);
    }

    public void setKind(Headered.Placement kind) {
        this.kind = kind;
    }

    @Override
    public Placement getPlacement() {
        return kind;
    }

    @Override
    public String getHeader() {
        return subheading;
    }

    public void setSubheading(String heading) {
        this.subheading = heading;
    }
}
