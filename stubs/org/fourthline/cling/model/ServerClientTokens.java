// Stand-in for org.fourthline.cling.model.ServerClientTokens: written for this app from its calls.
package org.fourthline.cling.model;

/** The SERVER / USER-AGENT token string: "OS/version UPnP/major.minor product/version". */
public class ServerClientTokens {
    private final int majorVersion;
    private final int minorVersion;
    private String osName = System.getProperty("os.name", "Unknown").replaceAll("[^a-zA-Z0-9\\.\\-_]", "");
    private String osVersion = System.getProperty("os.version", "0").replaceAll("[^a-zA-Z0-9\\.\\-_]", "");
    private String productName = "UPnP-Stack";
    private String productVersion = "1.0";

    public ServerClientTokens(int majorVersion, int minorVersion) {
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
    }

    public ServerClientTokens() {
        this(1, 0);
    }

    /** getMajorVersion */
    public int b() {
        return majorVersion;
    }

    /** getMinorVersion */
    public int c() {
        return minorVersion;
    }

    /** getOsName */
    public String d() {
        return osName;
    }

    /** getOsVersion */
    public String e() {
        return osVersion;
    }

    /** getProductName */
    public String f() {
        return productName;
    }

    /** getProductVersion */
    public String g() {
        return productVersion;
    }

    /** setOsName */
    public void i(String osName) {
        this.osName = osName;
    }

    /** setOsVersion */
    public void j(String osVersion) {
        this.osVersion = osVersion;
    }

    /** setProductName */
    public void k(String productName) {
        this.productName = productName;
    }

    /** setProductVersion */
    public void l(String productVersion) {
        this.productVersion = productVersion;
    }

    @Override
    public String toString() {
        return osName + "/" + osVersion + " UPnP/" + majorVersion + "." + minorVersion + " " + productName + "/" + productVersion;
    }
}
