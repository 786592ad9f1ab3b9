/*
 * Produces an HTTP response body by running a source uri through ffmpeg and writing the converted
 * audio to the servlet's output stream. The constructor only stores the formats and options and
 * derives the cache directory. All work happens in writeBody, which registers a metadata callback
 * for the source, runs the conversion to completion and removes the callback again. While the
 * conversion runs, stream titles found in icy metadata packets are sent as local broadcasts. The
 * response code is always 200 and prepareResponse adds nothing, leaving headers to the caller.
 */
package app.stream2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.player.PrefKeys;

import app.util.Logger2;

import com.evdelin.ff.Ff;
import com.evdelin.ff.FfmpegConverter;
import com.evdelin.ff.StreamMetadataParser;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import media.format.AudioFormats;

import java.io.OutputStream;

/**
 * Streams a source uri converted through ffmpeg.
 */
public class FfmpegStreamSource implements StreamSource {

    // ==== Class =====================================================================================================

    private static final String logTag = Logger2.getTag(FfmpegStreamSource.class);


    // ==== Member ====================================================================================================

    private final Context context;
    private final Uri sourceUri;
    private final AudioFormats.FileFormat inputContainer;
    private final AudioFormats.Codec inputEncoding;
    private final AudioFormats.FileFormat outputContainer;
    private final AudioFormats.Codec outputEncoding;
    /**
     * Sample rate, sample size and channels are kept as the raw query strings and may be null.
     */
    private final String outputSampleRate;
    private final String outputSampleSize;
    private final String outputChannels;
    /**
     * Directory under the app's files dir, handed to each FfmpegConverter.
     */
    final String cacheDir;
    private final boolean radio;

    // ==== Constructors ==============================================================================================

    public FfmpegStreamSource(Context context,
                              Uri sourceUri,
                              AudioFormats.FileFormat inputContainer,
                              AudioFormats.Codec inputEncoding,
                              AudioFormats.FileFormat outputContainer,
                              AudioFormats.Codec outputEncoding,
                              String outputSampleRate,
                              String outputSampleSize,
                              String outputChannels,
                              boolean radio) {

        this.context = context;
        this.sourceUri = sourceUri;
        this.inputContainer = inputContainer;
        this.inputEncoding = inputEncoding;
        this.outputContainer = outputContainer;
        this.outputEncoding = outputEncoding;
        this.outputSampleRate = outputSampleRate;
        this.outputSampleSize = outputSampleSize;
        this.outputChannels = outputChannels;
        this.radio = radio;

        cacheDir = context.getFilesDir().getAbsolutePath() + "/ffstreams";
    }

    // ==== StreamSource ==============================================================================================

    @Override
    public void writeBody(HttpServletRequest request, HttpServletResponse response, OutputStream os) {
        // file uris are handed to ffmpeg as a plain path, all others as the full uri string; the
        // same string keys the metadata callback so it can be removed afterwards.
        String strSourceUri = "file".equals(sourceUri.getScheme()) ? sourceUri.getPath() : sourceUri.toString();
        // getPath can return null, and in that case nothing is written.
        if (strSourceUri == null) {
            Logger2.error(logTag, "Empty strSourceUri for: " + sourceUri.toString());
            return;
        }
        FfmpegConverter ffmpegConverter = new FfmpegConverter(cacheDir);
        try {
            // Broadcasts icy metadata packets of the stream
            Ff.addMetadataCallback(strSourceUri, new Ff.MetadataCallback() {
                @Override
                public void onMetadata(String url, String tag, String value) {
                    // Only icy metadata packets are handled; packets the parser cannot read are
                    // dropped.
                    if (!"icy_metadata_packet".equals(tag)) return;
                    StreamMetadataParser.StreamInfo info = StreamMetadataParser.parse(value);
                    if (info == null) return;
                    // The broadcast carries the title and url from the parsed info and goes
                    // through LocalBroadcastManager, so it stays within the app.
                    Intent intent = new Intent(PrefKeys.streamPrefix);
                    intent.putExtra(PrefKeys.streamType, info.getTitle());
                    intent.putExtra(PrefKeys.urlExtra, info.getUrl());
                    androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(FfmpegStreamSource.this.context).sendBroadcast(intent);
                }
            });

            // Writes to response.getOutputStream(), the same stream the caller passed as os; the
            // call blocks until the conversion ends.
            ffmpegConverter.convert2(strSourceUri,
                    inputContainer,
                    inputEncoding,
                    response.getOutputStream(),
                    outputContainer,
                    outputEncoding,
                    -1,
                    outputSampleRate,
                    outputSampleSize,
                    outputChannels,
                    radio);

            Logger2.info(logTag, "Done: " + strSourceUri);
        } catch (Exception e) {
            // Failures are logged and swallowed, so the caller sees a normal return while the
            // client gets whatever body was written so far.
            e.printStackTrace();
            Logger2.error(logTag, e.toString());
        } finally {
            // Removal in finally keeps the callback from outliving the request when the conversion
            // throws.
            Ff.removeMetadataCallback(strSourceUri);
        }
    }

    @Override
    public int getResponseCode() {
        // Fixed value; the servlet only logs it.
        return 200;
    }

    /**
     * Does nothing, so every header comes from the servlet.
     */
    @Override
    public void prepareResponse(HttpServletRequest request, HttpServletResponse response) {
    }

}
