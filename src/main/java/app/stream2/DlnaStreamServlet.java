/*
 * Turns a media item into a local /t transcoding URL, and serves requests for that URL by running
 * the transcoder. buildStreamUri packs the source URI, the input and output formats and optional
 * sample rate, bit depth, channels and length into query parameters. doGet and doHead parse them
 * back in processRequest2, build an FfmpegStreamSource, set DLNA and content headers and, for GET
 * only, stream the body. Container and codec travel as enum ordinals, so the enums must read the
 * same on both sides. A shared atomic counter numbers requests, and init replaces the log tag.
 */
package app.stream2;

import android.content.Context;
import android.net.Uri;

import app.ContentApplication;

import app.http.UriSpec;
import app.http.UriUtils;

import app.httpserver.HttpParamsHandler;
import app.httpserver.HttpWakeLocks;
import app.httpserver.MediaStreamServlet;

import app.media.Item2;

import app.media3.MediaLibraryProvider;

import app.player.RendererRegistry;

import app.upnp7.DeviceCaps;

import app.util.Logger2;
import app.util.StringUtils;
import app.util.SyncHolders;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

import media.format.AudioFormats;

import media.library.MediaStoreProvider;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.jetty.io.EofException;

/**
 * Serves transcoded streams under /t.
 */
public class DlnaStreamServlet extends HttpParamsHandler {

    // ==== Class =====================================================================================================

    private static String pathSegment = "t";
    /**
     * Public path prefix built from pathSegment, e.g. "/t".
     */
    public static String basePath = "/" + pathSegment;
    /**
     * Placeholder log tag until init sets the real one.
     */
    private String tag = "TAG";

    // ==== Member ====================================================================================================

    private final Context context;


    // ==== Constructors ==============================================================================================

    public DlnaStreamServlet(Context context) {
        this.context = context;
    }

    // ==== HttpParamsHandler ====================================================================================

    private void setHeader(HttpServletResponse response, String name, String value) {
        response.setHeader(name, value);
    }

    private void addDlnaHeaders(HttpServletResponse response) {
        setHeader(response, "contentFeatures.dlna.org", "DLNA.ORG_FLAGS=0D300000000000000000000000000000");
        setHeader(response, "transferMode.dlna.org", "Streaming");
    }

    /**
     * Shared by concurrent GET and HEAD requests; getAndIncrement gives each request a distinct
     * id, starting at 0.
     */
    private final AtomicLong requestCounter = new AtomicLong(0);

    // ==== DlnaStreamHandler =====================================================================================

    /**
     * Builds /t url
     */
    public static Uri buildStreamUri(Item2 originalItem,
                                     Item2 item,
                                     DeviceCaps deviceCaps,
                                     long len,
                                     boolean radio
    ) {
        //
        // Query parameters:
        //
        //   iuri           input uri
        //   icont          input format
        //   ienc           input encoding
        //   rad            (1 or 0) whether stream is radio
        //
        //   ocont          output format
        //   oenc           output encoding
        //   osr            output sample rate
        //   oss            output sample size
        //   och            output channels
        //   ocl            output content length
        //   omt            output content type
        //
        //   sz             from item.getSize() (debug only)
        //
        // e.g.
        //
        //   http://<host>/t/file.mp3?iuri=xxxx&icont=yy&ienc=zz&ocont=offxx&oenc=offxx&omt=xxx&
        //   osr=SSS&oss=OO&ocl=LLL
        //
        String sourceUrl = deviceCaps.isRestricted() ? MediaStoreProvider.getProxyUrl() :
                UriUtils.HostPort.formatHostPort("localhost", MediaStoreProvider.localPort);
        // The artwork URI of the original item is passed through allowSource, so that
        // processRequest2's isAllowedSource check accepts it, then Base64-encoded to survive as a
        // query value. The authority above is the proxy URL for restricted devices, otherwise
        // localhost on the media store's local port.
        String sourceUriStr = StringUtils.encodeBase64String(MediaStreamServlet.allowSource(originalItem.getArtwork().getUri().toString()));
        // If no mime type is stored, getUrl is used in its place for the omt parameter.
        String ct = item.getChecksum(); // Holds the mime type.
        if (ct == null) {
            ct = item.getUrl();
        }
        AudioFormats.Codec outputEncoding = item.getEncoding();
        AudioFormats.FileFormat outputContainer = item.getCodec();
        // When no extension exists for this container and codec pair, the output falls back to MP3
        // in container, codec, extension and mime type together, so the URL stays consistent.
        String fileExtension = AudioFormats.fileExtension(outputContainer, outputEncoding);
        if (StringUtils.isNullOrEmpty(fileExtension)) {
            ContentApplication.assertFail();
            outputContainer = AudioFormats.FileFormat.MP3;
            outputEncoding = AudioFormats.Codec.MP3;
            fileExtension = "mp3";
            ct = "audio/mpeg";
        }
        // With extension "mp3" this gives "t/file.mp3"; only the query parameters carry the real
        // formats.
        String pathAndQuery = String.format("%s/file.%s", pathSegment, fileExtension);
        Uri.Builder builder = new Uri.Builder()
                .scheme("http")
                .encodedAuthority(sourceUrl)
                .appendEncodedPath(pathAndQuery)
                .appendQueryParameter("iuri", sourceUriStr)
                .appendQueryParameter("icont", "" + originalItem.getCodec().ordinal())
                .appendQueryParameter("ienc", "" + originalItem.getEncoding().ordinal())
                .appendQueryParameter("rad", radio ? "1" : "0")
                .appendQueryParameter("ocont", "" + outputContainer.ordinal())
                .appendQueryParameter("oenc", "" + outputEncoding.ordinal())
                .appendQueryParameter("omt", StringUtils.encodeBase64String(ct));

        // Output sample rate
        AudioFormats.SampleRate sfr = item.getQuality();
        // osr is sent only when the rate changes. For example, 48000 against an original 44100
        // adds osr=48000, while equal rates omit it and the stream source then receives null. DSD
        // output is the exception below.
        if (sfr.isPositive() && sfr != originalItem.getQuality()) {
            builder.appendQueryParameter("osr", "" + sfr.getHz());
        }
        else if (item.getEncoding() == AudioFormats.Codec.DSD && item.getQuality().isPositive()) {
            // DSD output always carries the sample rate
            builder.appendQueryParameter("osr", "" + sfr.getHz());
        }

        // Output sample size
        AudioFormats.BitDepth sfs = item.getState();
        // oss is added when the bit depth differs from the source, and also for WAV output even
        // when it is unchanged.
        if (sfs.isPositive() &&
                (sfs != originalItem.getState() || (item.getCodec() == AudioFormats.FileFormat.WAV))) {
            builder.appendQueryParameter("oss", "" + sfs.getBits());
        }

        // Output channels
        int channels = item.getHeight();
        // Channel count comes from getHeight and is sent only when positive and different from the
        // original.
        if (channels > 0 && channels != originalItem.getHeight()) {
            builder.appendQueryParameter("och", "" + channels);
        }

        // Output content length
        if (len > 0) {
            // A length of 0 or less is left out, so no Content-Length header is set for that
            // request.
            builder.appendQueryParameter("ocl", "" + len);
        }

        // sz is never read by processRequest2; it only appears in the URL.
        if (ContentApplication.assertionsEnabled()) {
            builder.appendQueryParameter("sz", "" + item.getSize());
        }

        return builder.build();
    }

    /**
     * Parses the request which is in the form: /t/file?...
     */
    private void processRequest2(HttpServletRequest request,
                                 HttpServletResponse response,
                                 boolean addResponseBody,
                                 long requestId) throws IOException {
        if (ContentApplication.assertionsEnabled()) Logger2.info(tag, "processRequest(): start " + requestId);

        // A request with no query string leaves params null and gets 400.
        Hashtable params = null;
        String queryStr = request.getQueryString();
        if (queryStr != null) {
            params = HttpUtils.parseQueryString(queryStr);
        }
        if (params == null) {
            response.sendError(400);
            return;
        }

        // The value is still Base64-encoded text here; isAllowedSource must accept it before it is
        // parsed into a Uri.
        String param = getParam(params, "iuri");
        // Only a source that buildStreamUri put into a URL is read.
        Uri uri = MediaStreamServlet.isAllowedSource(param) ? UriUtils.parseUri(param) : null;
        if (uri == null) {
            response.sendError(400);
            return;
        }

        // Resolve media store proxy uris to the underlying source
        if (uri.toString().startsWith("http://localhost:0/msp")) {
            ContentApplication.assertFail();
            MediaLibraryProvider renderer = RendererRegistry.getRenderer(MediaStoreProvider.providerId);
            // resolveUriInPlace updates the UriSpec, so the resolved URI is read back from it
            // afterwards.
            UriSpec uriSpec = new UriSpec(uri, false);
            renderer.resolveUriInPlace(uriSpec, new SyncHolders.ObjectRef());
            uri = uriSpec.getUri();
        }

        // Each format ordinal that is missing or out of range yields null and ends the request
        // with 400, before any transcoding starts.
        AudioFormats.FileFormat inputContainer = parseContainer(params, "icont");
        if (inputContainer == null) {
            response.sendError(400);
            return;
        }

        AudioFormats.Codec inputEncoding = parseEncoding(params, "ienc");
        if (inputEncoding == null) {
            response.sendError(400);
            return;
        }

        // Any value other than "1", including an absent one, means not radio.
        boolean radio = "1".equals(getFirstValue(params, "rad"));

        AudioFormats.FileFormat outputContainer = parseContainer(params, "ocont");
        if (outputContainer == null) {
            response.sendError(400);
            return;
        }

        AudioFormats.Codec outputEncoding = parseEncoding(params, "oenc");
        if (outputEncoding == null) {
            response.sendError(400);
            return;
        }

        String omt = getParam(params, "omt");
        if (omt == null) {
            response.sendError(400);
            return;
        }

        // These three stay as strings and are null when absent, which is how buildStreamUri marks
        // "same as source".
        String outputSampleRate = getFirstValue(params, "osr");
        String outputSampleSize = getFirstValue(params, "oss");
        String outputChannels = getFirstValue(params, "och");

        // A new source is built for every request, so nothing from the transcoder is shared
        // between requests.
        StreamSource streamSource = new FfmpegStreamSource(
                context,
                uri,
                inputContainer,
                inputEncoding,
                outputContainer,
                outputEncoding,
                outputSampleRate,
                outputSampleSize,
                outputChannels,
                radio);

        // prepareResponse runs first, so the DLNA headers and Content-Type set afterwards replace
        // any same-named headers it set.
        streamSource.prepareResponse(request, response);

        addDlnaHeaders(response);
        setHeader(response, "Content-Type", omt);

        // ocl is copied as text into Content-Length without checking that it is a number.
        String ocl = getFirstValue(params, "ocl");
        if (!StringUtils.isNullOrEmpty(ocl)) {
            setHeader(response, "Content-Length", ocl);
        }

        // The source's response code is only logged and is not applied to the response status.
        final int srcResponseCode = streamSource.getResponseCode();
        Logger2.debug(tag, "srcResponseCode=" + srcResponseCode);

        // HEAD stops here, after the same headers a GET would send.
        if (!addResponseBody) {
            return;
        }

        OutputStream os = response.getOutputStream();
        // Flushing commits the status and headers before the possibly long body is written.
        response.flushBuffer();
        streamSource.writeBody(request, response, os);
        // The output stream is closed only after writeBody returns normally.
        os.close();

        if (ContentApplication.assertionsEnabled()) Logger2.info(tag, "processRequest(): end " + requestId);
    }

    private AudioFormats.FileFormat parseContainer(Hashtable params, String label) {
        // A missing parameter becomes -1 before lookup; the caller treats a null result as a bad
        // request.
        int idx = getIntParam(params, label, -1);
        return AudioFormats.FileFormat.fromIndex(idx);
    }

    private AudioFormats.Codec parseEncoding(Hashtable params, String label) {
        int idx = getIntParam(params, label, -1);
        return AudioFormats.Codec.fromIndex(idx);
    }


    @Override
    public void init() {
        // Until this runs, log lines use the placeholder tag.
        tag = Logger2.getTag(DlnaStreamServlet.class);
    }


    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            // The id only links the start and end log lines of one request.
            long requestId = requestCounter.getAndIncrement();
            if (ContentApplication.assertionsEnabled()) {
                Logger2.info(tag, "======= NEW GET REQUEST: requestId=" + requestId);
                logRequestHeaders(tag, request, requestId);
            }
            // Only GET triggers the wake lock; HEAD sends no body and skips it.
            HttpWakeLocks.getInstance().trigger();
            processRequest2(request, response, true, requestId);
            if (ContentApplication.assertionsEnabled()) {
                Logger2.info(tag, "======= Returning from servlet GET request with code: " + response.getStatus() +
                        ",  requestId=" + requestId);
                logResponseHeaders(tag, response, requestId);
            }
        }
        catch (SecurityException e) {
            Logger2.error(tag, "Security exception: " + e);
            response.sendError(403);
        }
        catch (EofException e) {
            Logger2.debug(tag, "Exception in doGet: " + e);
            // EofException is caught before the generic Exception clause, so it is rethrown
            // unwrapped and logged at debug level only.
            throw e;
        }
        catch (Exception e) {
            Logger2.error(tag, "Exception in doGet: " + e);
            // Wrapping keeps only the message; the original exception is not attached as the
            // cause.
            throw new IOException(e.getMessage());
        }
        catch (Throwable e) {
            Logger2.error(tag, "Exception in doGet: " + e);
            throw e;
        }
    }

    @Override
    protected void doHead(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            long requestId = requestCounter.getAndIncrement();
            if (ContentApplication.assertionsEnabled()) {
                Logger2.info(tag, "======= NEW HEAD REQUEST: requestId=" + requestId);
                logRequestHeaders(tag, request, requestId);
            }
            // Without the EofException clause, an EofException here is logged as an error and
            // wrapped like any other exception.
            processRequest2(request, response, false, requestId); /* Note: no response body in HEAD */
            if (ContentApplication.assertionsEnabled()) {
                Logger2.info(tag, "======= Returning from servlet HEAD request with code: " + response.getStatus()
                        + ",  requestId=" + requestId);
                logResponseHeaders(tag, response, requestId);
            }
        }
        catch (SecurityException e) {
            Logger2.error(tag, "Security exception: " + e);
            response.sendError(403);
        }
        catch (Exception e) {
            Logger2.error(tag, "Exception in doHead: " + e);
            throw new IOException(e.getMessage());
        }
        catch (Throwable e) {
            Logger2.error(tag, "************ Exception in doHead: " + e);
            throw e;
        }
    }


}
