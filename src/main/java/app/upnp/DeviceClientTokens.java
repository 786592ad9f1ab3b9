/*
 * Builds the tokens string from the OS name and version, the UPnP version, the device brand and
 * model, and the product name and version.
 */
package app.upnp;

import android.os.Build;

import org.fourthline.cling.model.ServerClientTokens;

// Puts the device's brand and model into the tokens string.
public class DeviceClientTokens extends ServerClientTokens
{
	public DeviceClientTokens(int majorVersion, int minorVersion)
	{
		super(majorVersion, minorVersion);
	}

    public String getUserAgent()
    {
    	// Every character other than ASCII letters, digits, '.', '-' and '_' is dropped, so a
    	// brand "My Brand" gives "MyBrand".
    	return Build.BRAND.replaceAll("[^a-zA-Z0-9\\.\\-_]", "") + "/" +
    			Build.MODEL.replaceAll("[^a-zA-Z0-9\\.\\-_]", "");
    }

	@Override
	public String toString()
	{
	    return  getOsName() + "/" + getOsVersion() + " " +
	    		"UPnP/" + getMajorVersion() + "." + getMinorVersion() + " " +
	            getUserAgent() + " " +
	            getProductName() + "/" + getProductVersion();
	}
}
