// Stand-in for org.fourthline.cling.model.types.DLNADoc: written for this app from its calls.
package org.fourthline.cling.model.types;

/** A dlna:X_DLNADOC entry of a device description, e.g. "DMR-1.50". */
public class DLNADoc {
    private final String devClass;
    private final String version;

    public DLNADoc(String devClass, String version) {
        this.devClass = devClass;
        this.version = version;
    }

    public static DLNADoc valueOf(String s) {
        String v = s.trim();
        int dash = v.indexOf('-');
        // Accepts any text, whereas Cling's DLNADoc.valueOf throws InvalidValueException for text
        // it cannot parse.
        return dash < 0 ? new DLNADoc(v, "") : new DLNADoc(v.substring(0, dash), v.substring(dash + 1));
    }

    @Override
    public String toString() {
        return version.isEmpty() ? devClass : devClass + "-" + version;
    }
}
