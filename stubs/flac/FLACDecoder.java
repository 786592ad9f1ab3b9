// Stands for the frame decoder of the jFLAC fork the app was built against (not served): the served
// org.jflac:jflac-codec does the decoding; this adds what the fork had: a STREAMINFO that can be given for a
// stream that starts at a frame (after a seek), and PCM callbacks that get each frame with its samples.
package flac;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.List;

import org.jflac.FrameListener;
import org.jflac.frame.Frame;
import org.jflac.metadata.Metadata;
import org.jflac.util.ByteData;

public class FLACDecoder {
    private final InputStream inputStream;
    private final List<FrameListener> frameListeners = new ArrayList<>();
    private final List<PCMProcessor> pcmProcessors = new ArrayList<>();
    private StreamInfo streamInfo;
    private org.jflac.FLACDecoder decoder;
    /** Bytes of the header put before the stream when the STREAMINFO was given, not read. */
    private int headerLength;

    public FLACDecoder(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public void addFrameListener(FrameListener listener) {
        frameListeners.add(listener);
        if (decoder != null) decoder.addFrameListener(listener);
    }

    public void addPCMProcessor(PCMProcessor processor) {
        // Kept here and called only by decodeFrames; they are never handed to the served decoder.
        pcmProcessors.add(processor);
    }

    /** For a stream that has no header of its own: its frames are read with this STREAMINFO. */
    public void setStreamInfo(StreamInfo info) {
        streamInfo = info;
        decoder = null;
    }

    public StreamInfo getStreamInfo() {
        return streamInfo;
    }

    public Metadata[] readMetadata() throws IOException {
        Metadata[] metadata = decoder().readMetadata();
        // the STREAMINFO block is handed on as this package's StreamInfo
        for (int i = 0; i < metadata.length; i++) {
            if (metadata[i] instanceof org.jflac.metadata.StreamInfo) {
                metadata[i] = streamInfo = new StreamInfo((org.jflac.metadata.StreamInfo) metadata[i]);
            }
        }
        return metadata;
    }

    public long getTotalBytesRead() {
        // Counts only bytes of the given stream: with a given STREAMINFO the built header's 42
        // bytes (8 plus a 34-byte body) are taken off.
        return decoder == null ? 0 : decoder.getTotalBytesRead() - headerLength;
    }

    public boolean isEOF() {
        return decoder != null && decoder.isEOF();
    }

    /** Decodes every frame to the end of the stream, handing each to the listeners and the PCM processors. */
    public void decodeFrames() throws IOException {
        org.jflac.FLACDecoder d = decoder();
        for (PCMProcessor processor : pcmProcessors) processor.processStreamInfo(streamInfo);
        ByteData pcm = null;
        Frame frame;
        while ((frame = d.readNextFrame()) != null) {
            for (FrameListener listener : frameListeners) listener.processFrame(frame);
            pcm = d.decodeFrame(frame, pcm);
            for (PCMProcessor processor : pcmProcessors) processor.processPCM(frame, pcm);
        }
    }

    private org.jflac.FLACDecoder decoder() throws IOException {
        if (decoder == null) {
            InputStream in = inputStream;
            headerLength = 0;
            if (streamInfo != null) {
                // "fLaC", then a last STREAMINFO block: the decoder reads it as the stream's own header
                byte[] body = streamInfo.encode();
                byte[] header = new byte[8 + body.length];
                header[0] = 'f'; header[1] = 'L'; header[2] = 'a'; header[3] = 'C';
                header[4] = (byte) 0x80;
                header[7] = (byte) body.length;
                System.arraycopy(body, 0, header, 8, body.length);
                in = new SequenceInputStream(new ByteArrayInputStream(header), in);
                headerLength = header.length;
            }
            decoder = new org.jflac.FLACDecoder(in);
            for (FrameListener listener : frameListeners) decoder.addFrameListener(listener);
            // The built header is read at once, so the first frame read comes from the given
            // stream.
            if (headerLength > 0) decoder.readMetadata();
        }
        return decoder;
    }
}
