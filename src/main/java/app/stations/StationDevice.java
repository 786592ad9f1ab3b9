/*
 * Holds the one shared record for the stations source, built from type "STATIONS" and name "0".
 */
package app.stations;

import app.media.DeviceRecord;
import app.media2.DeviceLookup;

/** The device record of the internet-radio stations source. */
public class StationDevice {
    public static final DeviceRecord STATIONS = DeviceLookup.of("STATIONS", "0");
}
