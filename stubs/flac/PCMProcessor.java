// Stands for the PCM callback of the jFLAC fork the app was built against (not served): unlike the served
// org.jflac.PCMProcessor it gets the frame with its PCM bytes and answers a boolean (the processor's own result;
// decoding goes on to the end of the stream either way).
package flac;

import java.io.IOException;

import org.jflac.frame.Frame;
import org.jflac.util.ByteData;

public interface PCMProcessor {
    void processStreamInfo(StreamInfo streamInfo);

    boolean processPCM(Frame frame, ByteData pcm) throws IOException;
}
