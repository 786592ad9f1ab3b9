// Stand-in for org.fourthline.cling.support.renderingcontrol.lastchange.ChannelVolume: written for this app from its calls.
package org.fourthline.cling.support.renderingcontrol.lastchange;

import org.fourthline.cling.support.model.Channel;

/** The volume of one channel, as a Volume LastChange value gives it. */
public class ChannelVolume {
    private final Channel channel;
    private final Integer volume;

    public ChannelVolume(Channel channel, Integer volume) {
        this.channel = channel;
        this.volume = volume;
    }

    public Channel getChannel() {
        return channel;
    }

    public Integer getVolume() {
        return volume;
    }

    @Override
    public String toString() {
        return "Volume: " + volume + " (" + channel + ")";
    }
}
