// Stand-in for org.fourthline.cling.support.renderingcontrol.lastchange.RenderingControlVariable: written for this app from its calls.
package org.fourthline.cling.support.renderingcontrol.lastchange;

import java.util.Map;

import org.fourthline.cling.support.lastchange.EventedValue;
import org.fourthline.cling.support.model.Channel;

/** The evented variables of RenderingControl that this app reads. */
public class RenderingControlVariable {

    /**
     * Volume channel="Master" val="24": the channel (in any letter case) and its volume; an
     * unknown channel or bad number reads as null.
     */
    public static class Volume extends EventedValue<ChannelVolume> {
        public Volume(Map.Entry<String, String>[] attributes) {
            super(attributes);
        }

        @Override
        protected ChannelVolume valueOf(Map.Entry<String, String>[] attributes) {
            String channel = attribute(attributes, "channel");
            String val = attribute(attributes, "val");
            if (channel == null || val == null) return null;
            for (Channel c : Channel.values()) {
                if (!c.name().equalsIgnoreCase(channel.trim())) continue;
                try {
                    return new ChannelVolume(c, Integer.valueOf(val.trim()));
                } catch (NumberFormatException ex) {
                    return null;
                }
            }
            return null;
        }

        @Override
        protected ChannelVolume valueOf(String s) {
            throw new UnsupportedOperationException("Volume is read from its channel and val attributes");
        }
    }
}
