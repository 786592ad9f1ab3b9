// Stand-in for org.fourthline.cling.support.avtransport.lastchange.AVTransportVariable: written for this app from its calls.
package org.fourthline.cling.support.avtransport.lastchange;

import java.net.URI;
import java.util.Map;

import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;
import org.fourthline.cling.support.lastchange.EventedValue;

/** The evented variables of AVTransport that this app reads. */
public class AVTransportVariable {

    /** A URI value; one with stray spaces is escaped, an unusable one reads as null. */
    static URI uri(String s) {
        // Cling's URI variables go through its URI datatype, which throws on a malformed value
        // rather than escaping spaces or giving null.
        try {
            return URI.create(s.trim());
        } catch (IllegalArgumentException ex) {
            try {
                return URI.create(s.trim().replace(" ", "%20"));
            } catch (IllegalArgumentException ex2) {
                return null;
            }
        }
    }

    public static class TransportState extends EventedValue<org.fourthline.cling.support.model.TransportState> {
        public TransportState(Map.Entry<String, String>[] attributes) {
            super(attributes);
        }

        @Override
        protected org.fourthline.cling.support.model.TransportState valueOf(String s) {
            return org.fourthline.cling.support.model.TransportState.valueOrCustomOf(s);
        }
    }

    public static class NumberOfTracks extends EventedValue<UnsignedIntegerFourBytes> {
        public NumberOfTracks(Map.Entry<String, String>[] attributes) {
            super(attributes);
        }

        @Override
        protected UnsignedIntegerFourBytes valueOf(String s) {
            // A non-number gives null here, where Cling's unsigned-integer datatype throws.
            try {
                return new UnsignedIntegerFourBytes(s.trim());
            } catch (NumberFormatException ex) {
                return null;
            }
        }
    }

    /** A time value, H+:MM:SS, kept as the string. */
    public static class RelativeTimePosition extends EventedValue<String> {
        public RelativeTimePosition(Map.Entry<String, String>[] attributes) {
            super(attributes);
        }

        @Override
        protected String valueOf(String s) {
            return s;
        }
    }

    public static class AbsoluteTimePosition extends EventedValue<String> {
        public AbsoluteTimePosition(Map.Entry<String, String>[] attributes) {
            super(attributes);
        }

        @Override
        protected String valueOf(String s) {
            return s;
        }
    }

    public static class CurrentTrackURI extends EventedValue<URI> {
        public CurrentTrackURI(Map.Entry<String, String>[] attributes) {
            super(attributes);
        }

        @Override
        protected URI valueOf(String s) {
            return uri(s);
        }
    }

    public static class AVTransportURI extends EventedValue<URI> {
        public AVTransportURI(Map.Entry<String, String>[] attributes) {
            super(attributes);
        }

        @Override
        protected URI valueOf(String s) {
            return uri(s);
        }
    }

    public static class NextAVTransportURI extends EventedValue<URI> {
        public NextAVTransportURI(Map.Entry<String, String>[] attributes) {
            super(attributes);
        }

        @Override
        protected URI valueOf(String s) {
            return uri(s);
        }
    }
}
