// Stand-in for org.fourthline.cling.model.ServerClientTokens: written for this app from its calls.
package org.fourthline.cling.model;

/** The SERVER / USER-AGENT token string: "OS/version UPnP/major.minor product/version". */
public class ServerClientTokens {
    private final int majorVersion;
    private final int minorVersion;
    private String osName = System.getProperty("os.name", "Unknown").replaceAll("[^a-zA-Z0-9\\.\\-_]", "");
    private String osVersion = System.getProperty("os.version", "0").replaceAll("[^a-zA-Z0-9\\.\\-_]", "");
    /**
     * The product defaults to "UPnP-Stack" and "1.0" in this stub, unlike Cling, whose tokens name
     * Cling and its own version.
     */
    private String productName = "UPnP-Stack";
    private String productVersion = "1.0";

    public ServerClientTokens(int majorVersion, int minorVersion) {
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
    }

    public ServerClientTokens() {
        this(1, 0);
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }

    public String getOsName() {
        return osName;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public void setOsName(String osName) {
        this.osName = osName;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setProductVersion(String productVersion) {
        this.productVersion = productVersion;
    }

    @Override
    public String toString() {
        return osName + "/" + osVersion + " UPnP/" + majorVersion + "." + minorVersion + " " + productName + "/" + productVersion;
    }
}
