// Stand-in for org.fourthline.cling.support.model.MediaInfo: written for this app from its calls.
package org.fourthline.cling.support.model;

import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;

/** The outputs of AVTransport GetMediaInfo. */
public class MediaInfo {
    private final String currentURI;
    private final String currentURIMetaData;
    private final String nextURI;
    private final String nextURIMetaData;
    private final UnsignedIntegerFourBytes numberOfTracks;
    private final String mediaDuration;
    private final StorageMedium playMedium;
    private final StorageMedium recordMedium;
    private final RecordMediumWriteStatus writeStatus;

    public MediaInfo(String currentURI, String currentURIMetaData) {
        // Leaves nextURI and its metadata empty, whereas Cling's two-argument MediaInfo reports
        // NOT_IMPLEMENTED for both, so a check for that value never matches an instance built
        // here.
        this(currentURI, currentURIMetaData, "", "", new UnsignedIntegerFourBytes(0), "00:00:00",
                StorageMedium.NONE, StorageMedium.NOT_IMPLEMENTED, RecordMediumWriteStatus.NOT_IMPLEMENTED);
    }

    public MediaInfo(String currentURI, String currentURIMetaData, String nextURI, String nextURIMetaData,
                     UnsignedIntegerFourBytes numberOfTracks, String mediaDuration, StorageMedium playMedium,
                     StorageMedium recordMedium, RecordMediumWriteStatus writeStatus) {
        this.currentURI = currentURI;
        this.currentURIMetaData = currentURIMetaData;
        this.nextURI = nextURI;
        this.nextURIMetaData = nextURIMetaData;
        this.numberOfTracks = numberOfTracks;
        this.mediaDuration = mediaDuration;
        this.playMedium = playMedium;
        this.recordMedium = recordMedium;
        this.writeStatus = writeStatus;
    }

    public String getCurrentURI() {
        return currentURI;
    }

    public String getNextURI() {
        return nextURI;
    }
}
