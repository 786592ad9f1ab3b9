// Stand-in for org.fourthline.cling.support.model.StorageMedium: written for this app from its calls.
package org.fourthline.cling.support.model;

/** The storage media of AVTransport (PlayMedium, RecordMedium) and upnp:storageMedium. */
public enum StorageMedium {
    UNKNOWN, DV, MINI_DV("MINI-DV"), VHS, W_VHS("W-VHS"), S_VHS("S-VHS"), D_VHS("D-VHS"), VHSC, VIDEO8, HI8,
    CD_ROM("CD-ROM"), CD_DA("CD-DA"), CD_R("CD-R"), CD_RW("CD-RW"), VIDEO_CD("VIDEO-CD"), SACD,
    MD_AUDIO("MD-AUDIO"), MD_PICTURE("MD-PICTURE"), DVD_ROM("DVD-ROM"), DVD_VIDEO("DVD-VIDEO"),
    DVD_PLUS_R("DVD+R"), DVD_MINUS_R("DVD-R"), DVD_PLUS_RW("DVD+RW"), DVD_MINUS_RW("DVD-RW"), DVD_RAM("DVD-RAM"),
    DVD_AUDIO("DVD-AUDIO"), DAT, LD, HDD, MICRO_MV("MICRO-MV"), NETWORK, NONE, NOT_IMPLEMENTED, VENDOR_SPECIFIC;

    private final String protocolString;

    StorageMedium() {
        this.protocolString = name();
    }

    StorageMedium(String protocolString) {
        this.protocolString = protocolString;
    }

    /** The medium of that protocol value; another value is VENDOR_SPECIFIC, none is UNKNOWN. */
    public static StorageMedium valueOrVendorSpecificOf(String s) {
        if (s == null || s.trim().isEmpty()) return UNKNOWN;
        for (StorageMedium m : values()) if (m.protocolString.equalsIgnoreCase(s.trim())) return m;
        return VENDOR_SPECIFIC;
    }

    @Override
    public String toString() {
        return protocolString;
    }
}
