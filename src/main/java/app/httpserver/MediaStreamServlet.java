/*
 * Serves HTTP GET, HEAD and OPTIONS requests for audio files, album art and content URIs. The path
 * after the servlet root selects the source: /MEDIA/ and /ALBUM/ take a MediaStore row id or a
 * Base64-packed file path plus a column name, and /URI/ takes a Base64-packed URI plus a
 * Base64-packed MIME type. Packed paths and URIs are served only if they were first registered
 * through allowSource, a static set shared by every instance and thread. Each request goes
 * getDataSource, then serveRequest, then writeResponse, which handles conditional headers, byte
 * ranges, gzip for text and multipart range bodies.
 */
package app.httpserver;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import app.ContentApplication;
import app.http.UriUtils;
import app.httpserver.ContentSources.BaseSource;
import app.httpserver.ContentSources.ContentUriSource;
import app.httpserver.ContentSources.FileSource;
import app.util.Logger2;
import app.util.StringUtils;

import feedback.FeedbackBroadcastReceiver;

import javax.servlet.ServletOutputStream;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

import media.format.AudioFormats;
import media.library.AlbumProvider;

import org.eclipse.jetty.io.EofException;

/**
 * Serves up media items from the local file system.
 * <appRoot>/MEDIA/<packed_id>/<mediaAttr>
 * <appRoot>/ALBUM/<packed_id>/<mediaAttr>
 * <appRoot>/URI/<packed_url>/<mimetype>
 * The packed_url and the mimetype are encoded strings. The
 * mediaAttr is the media attribute to get the path from.
 */
public class MediaStreamServlet extends HttpParamsHandler {
    /**
     * Log tag for every message this servlet writes.
     */
    private static final String TAG = "MediaStreamServlet";
    private final Context context;
    /**
     * Evaluated once at class load; on Android Q and later a missing album art column falls back
     * to the album art content URI.
     */
    private final static boolean isAndroidQOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;

    /** The file paths and URIs this app has put into its stream URLs; no other is served. */
    private static final Set<String> handedOutSources = ConcurrentHashMap.newKeySet();

    /** Lets the servlets serve source, which a URL the app builds names; returns it. */
    public static String allowSource(final String source) {
        handedOutSources.add(source);
        return source;
    }

    /**
     * The null check comes first because ConcurrentHashMap-backed sets throw NullPointerException
     * on contains(null), and an undecodable path must simply be rejected.
     */
    public static boolean isAllowedSource(final String source) {
        return source != null && handedOutSources.contains(source);
    }

    /**
     * Per-instance counter taken by each GET, HEAD and OPTIONS call; it only labels debug log
     * lines.
     */
    private long requestCounter = 1;

    public MediaStreamServlet(final Context context) {
        this.context = context;
    }

    /**
     * Add CORS headers
     */
    private void addCorsHeaders(final HttpServletResponse response) {
        response.setHeader(
                "Access-Control-Allow-Origin", "*");
        response.setHeader(
                "Access-Control-Allow-Methods", "GET");
        response.setHeader(
                "Access-Control-Allow-Headers", "Range");
        response.setHeader(
                "Access-Control-Expose-Headers", "Content-Range");
    }

    /**
     * Add DLNA media server compliance headers
     */
    private void addDlnaHeaders(final HttpServletResponse response) {
        // Fixed values; writeResponse sends these only for request paths under /MEDIA/.
        response.setHeader("contentFeatures.dlna.org", "DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000");
        response.setHeader("transferMode.dlna.org", "Streaming");
    }

    /**
     * Swallows IOException so that a failing close inside a finally block cannot replace the
     * outcome of the response that was already written.
     */
    private void closeQuietly(final Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (final IOException e) {
            }
        }
    }

    /**
     * An explicit "rmt" query parameter wins over "mt"; an empty value counts as absent, and null
     * params or neither parameter yields null so callers apply their own default.
     */
    private String resolveMimeType(final Hashtable params) {
        String mimeType = null;

        if (params == null) {
            return null;
        }
        final String rmt = getParam(params, "rmt");
        if (rmt != null && !rmt.isEmpty()) {
            mimeType = rmt;
        } else {
            final String mt = getParam(params, "mt");
            if (mt != null && !mt.isEmpty()) {
                mimeType = mt;
            }
        }
        return mimeType;
    }

    private BaseSource createMediaSource(final HttpServletRequest request, final String requestUrlPath, final String[] pathParts) {
        Uri uri = null;
        BaseSource dataSorce;
        // Path layout is type/packedId/attribute, for example "MEDIA/42/_data" gives type MEDIA,
        // id 42 and the _data column.
        final String contextType = pathParts[0];
        final String packedMediaId = pathParts[1];
        final String mediaAttr = pathParts[2];

        switch (contextType) {
            case "MEDIA":
                uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                break;
            case "ALBUM":
                uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
                break;
        }
        // Any first segment other than MEDIA or ALBUM (URI is handled before this method) ends
        // here with null, which becomes a 404.
        if (uri == null) {
            Logger2.error(TAG, "  unknown entity type");
            return null;
        }

        // A malformed query string is only logged; params stays null and the MIME type falls back
        // to the defaults below.
        Hashtable params = null;
        if (request.getQueryString() != null) {
            try {
                params = HttpUtils.parseQueryString(request.getQueryString());
            } catch (final Exception e) {
                Logger2.error(TAG, "MSS[853]: " + e.toString());
            }
        }
        String mimeType = resolveMimeType(params);
        if (mimeType == null) {
            // Defaults when no MIME parameter was given: album art is assumed to be JPEG, and the
            // file path of a track gets "audio/unknown", which writeResponse treats as unknown and
            // replaces by a lookup on the file extension.
            if (contextType.equals("ALBUM") && mediaAttr
                    .equals(MediaStore.Audio.Albums.ALBUM_ART)) {
                mimeType = "image/jpeg";
            } else if (contextType.equals("MEDIA") && mediaAttr.equals(MediaStore.Audio.Media.DATA)) {
                Logger2.error(TAG, "MSS[857]: Unknown content-type");
                mimeType = "audio/unknown";
            }
        }

        final String localFilePath;
        // A non-numeric id is a Base64-packed file path; it is served only if allowSource
        // registered exactly that decoded string.
        if (!StringUtils.isDigitsOnly(packedMediaId)) {
            localFilePath = StringUtils.decodeBase64String(packedMediaId);
            if (!isAllowedSource(localFilePath)) {
                return null;
            }
        } else {
            long mediaId;
            try {
                // A digit string too long for a long makes parseLong throw, so the request ends as
                // a 404.
                mediaId = Long.parseLong(packedMediaId);
            } catch (final NumberFormatException e) {
                Logger2.error(TAG, "  NumberFormatException");
                return null;
            }

            final ContentResolver resolver = ContentApplication.getAppContext().getContentResolver();
            final String where = "_id=?";
            final String[] args = new String[]{
                    Long.valueOf(mediaId).toString()
            };
            // A null projection returns all columns, so any column named by mediaAttr can be read;
            // the id is passed as a bound selection argument.
            final Cursor cursor = resolver.query(uri, null, where, args, null);
            if (cursor == null) {
                Logger2.error(TAG, "  null cursor");
                return null;
            }
            // Zero rows means the id is unknown; with several rows queryStringColumn reads only
            // the first.
            if (cursor.getCount() < 1) {
                Logger2.error(TAG, "  query did not return one item: " + requestUrlPath);
                cursor.close();
                return null;
            }
            localFilePath = queryStringColumn(cursor, mediaAttr);
            cursor.close();

            // On Android Q and later an album row without an album art path is served from the
            // album art URI built from the same id, defaulting to JPEG.
            if (localFilePath == null) {
                if (isAndroidQOrLater && MediaStore.Audio.Albums.ALBUM_ART.equals(mediaAttr)) {
                    final Uri albumArtUri = ContentUris.withAppendedId(AlbumProvider.albumArtUri, mediaId);
                    if (mimeType == null) {
                        mimeType = "image/jpeg";
                    }
                    return new ContentUriSource(ContentApplication.getAppContext(), albumArtUri, mimeType);
                }
                return null;
            }
        }

        // No existence check happens here; writeResponse calls exists() and answers 404 for a
        // missing file.
        dataSorce = new FileSource(localFilePath, mimeType);
        return dataSorce;
    }

    private BaseSource getDataSource(final HttpServletRequest request) {
        final String requestUrlPath = request.getPathInfo();

        // A path of just "/" passes this check, but splitting its empty remainder gives one part
        // and is rejected below.
        if (requestUrlPath == null || requestUrlPath.length() < 1) {
            Logger2.error(TAG, "  urlPath too short");
            return null;
        }
        // The leading slash is dropped before splitting; trailing empty segments vanish in split,
        // so "/MEDIA/42/_data/" still counts as three parts.
        final String[] pathParts = requestUrlPath.substring(1).split("/");
        if (pathParts.length != 3 && pathParts.length != 4) {
            Logger2.error(TAG, "  parts.length != 3, got " + pathParts.length);
            return null;
        }

        final String uriKey = "URI";
        if (uriKey.equals(pathParts[0])) {
            return createUriSource(requestUrlPath, pathParts);
        }
        return createMediaSource(request, requestUrlPath, pathParts);
    }

    /**
     * Reads the named column of the first row; a missing column, a non-string column type or an
     * empty value all yield null so the caller falls back or answers 404.
     */
    private String queryStringColumn(final Cursor cursor, final String mediaAttr) {
        cursor.moveToFirst();
        final int fieldIndex = cursor.getColumnIndex(mediaAttr);
        if (fieldIndex < 0) {
            Logger2.error(TAG, "  unknown attribute");
            return null;
        }
        if (cursor.getType(fieldIndex) != Cursor.FIELD_TYPE_STRING) {
            Logger2.error(TAG, "  attribute is not a string");
            return null;
        }
        final String value = cursor.getString(fieldIndex);
        if (TextUtils.isEmpty(value)) {
            Logger2.error(TAG, "  attribute is empty: " + mediaAttr);
            return null;
        }
        return value;
    }

    private BaseSource createUriSource(final String requestUrlPath, final String[] pathParts) {
        // The allow-list is checked on the decoded string before it is parsed, so only URIs the
        // app handed out are ever resolved.
        final String source = StringUtils.decodeBase64String(pathParts[1]);
        final Uri docUri = isAllowedSource(source) ? UriUtils.parseUri(source) : null;
        if (docUri == null) {
            return null;
        }
        final String mimeType = StringUtils.decodeBase64String(pathParts[2]);
        // A file URI is served from its path, a content URI through the ContentResolver of the
        // servlet's context; any other scheme gives null and a 404.
        if ("file".equals(docUri.getScheme())) {
            final String artUrl = docUri.getPath();
            if (artUrl == null) {
                return null;
            }
            return new FileSource(artUrl, mimeType);
        } else if ("content".equals(docUri.getScheme())) {
            return new ContentUriSource(context, docUri, mimeType);
        }
        return null;
    }

    /**
     * Splits the header on commas with surrounding whitespace and sorts the tags, since
     * binarySearch needs a sorted array; a "*" entry matches any ETag.
     */
    private boolean matchesEtag(final String requestETags, final String eTag) {
        // Detect if there is a matching ETag (CSV-list of tags)
        final String[] eTags = requestETags.split("\\s*,\\s*");
        Arrays.sort(eTags);
        return Arrays.binarySearch(eTags, eTag) > -1 || Arrays.binarySearch(eTags, "*") > -1;
    }

    private void serveRequest(final HttpServletRequest request, final HttpServletResponse response,
                              final boolean withBody) throws IOException {
        // A null source (bad path, unknown id, source not allowed) becomes a 404 before any
        // headers are set.
        BaseSource dataSource = getDataSource(request);
        if (dataSource == null) {
            Logger2.error(TAG, "HttpServletResponse.SC_NOT_FOUND (1): " + request.getPathInfo());
            response.sendError(404);
            return;
        }

        // The source is closed even when writing fails, because writeResponse opens it.
        try {
            writeResponse(request, response, withBody, dataSource);
        } finally {
            dataSource.close();
        }
    }

    private void writeResponse(final HttpServletRequest request, final HttpServletResponse response,
                               final boolean writeBody, final BaseSource dataSource)
            throws IOException {
        String mimeType = dataSource.getMimeType();
        // "audio/unknown" is cleared so that the extension lookup below can find a real type.
        if ("audio/unknown".equals(mimeType)) {
            mimeType = null;
        }
        if (!dataSource.exists()) {
            Logger2.error(TAG, "Datasource does not exist:" + dataSource.getPath());
            response.sendError(404);
            // Only file sources trigger the feedback report besides the 404.
            if (dataSource instanceof FileSource) {
                FeedbackBroadcastReceiver.sendError(ContentApplication.getAppContext(), "sjdfls", "File does not exist: " + dataSource.getPath());
            }
            return;
        }
        // Lookup order is Android's extension map, then the app's audio format table, then
        // application/octet-stream.
        if (mimeType == null) {
            String ext = org.apache.commons.io.FilenameUtils.getExtension(dataSource.getPath());
            if (ext != null) {
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            }
            if (mimeType == null) {
                final AudioFormats.FileFormat fileFormat = AudioFormats.FileFormat.fromExtension(dataSource.getPath());
                mimeType = fileFormat.getMimeType();
            }
        }
        if (mimeType == null) {
            Logger2.error(TAG, "Unknown mime type. DataSource=" + dataSource.getPath());
            mimeType = "application/octet-stream";
        }

        final long length = dataSource.getLength();
        final long modificationTime = dataSource.getLastModified();

        // The ETag joins the Base64 of the path, the length and the modification time, so a change
        // in any of them changes the tag.
        final String eTag = '"' + Base64.encodeToString(dataSource.getPath().getBytes(), Base64.NO_WRAP) + '_' + length + '_'
                + modificationTime + '"';
        // 1000 × 60 × 60 × 24 × 7 = 604,800,000 ms added to the current time.
        final long expires = System.currentTimeMillis() + 1000 * 60 * 60 * 24 * 7; // 1 week

        // Support (simple) skipping for updated content
        final String requestETags = request.getHeader("If-None-Match");
        // A matching If-None-Match, or "*", answers 304 with no body and skips every later check.
        if (requestETags != null && matchesEtag(requestETags, eTag)) {
            response.setStatus(304);
            response.setHeader("ETag", eTag);
            response.setDateHeader("Expires", expires);
            return;
        }
        // If-Modified-Since is used only without If-None-Match; HTTP dates lack milliseconds, so
        // with a header of 10,000,000 ms and a file time of 10,000,500 ms, 10,001,000 > 10,000,500
        // and the file counts as unchanged.
        long headerIfModifiedSince = request.getDateHeader("If-Modified-Since");
        // Add a little margin as the file timestamp contains milliseconds
        if (requestETags == null && headerIfModifiedSince != -1 && headerIfModifiedSince + 1000 > modificationTime) {
            response.setStatus(304);
            response.setHeader("ETag", eTag);
            response.setDateHeader("Expires", expires);
            return;
        }

        // If-Match that names neither this ETag nor "*" fails the precondition with 412.
        final String requestMatches = request.getHeader("If-Match");
        if (requestMatches != null && !matchesEtag(requestMatches, eTag)) {
            Logger2.error(TAG, "HttpServletResponse.SC_PRECONDITION_FAILED (1): " + request.getPathInfo());
            response.sendError(412);
            return;
        }

        // The same variable now holds If-Unmodified-Since; with the one-second margin, a file
        // changed at least a second after that date fails with 412.
        headerIfModifiedSince = request.getDateHeader("If-Unmodified-Since");
        if (headerIfModifiedSince != -1 && headerIfModifiedSince + 1000 <= modificationTime) {
            Logger2.error(TAG, "HttpServletResponse.SC_PRECONDITION_FAILED (2): " + request.getPathInfo());
            response.sendError(412);
            return;
        }

        // Validate and process Range and If-Range headers
        final String fileName = dataSource.getName();

        final long contentLength = length;

        final ByteRange fullByteRange;
        // A zero length is treated as unknown: the full range becomes 0 to -1, whose computed
        // length is 0, and Range headers are ignored.
        if (length > 0) {
            fullByteRange = new ByteRange(0, length - 1, contentLength);
        } else {
            fullByteRange = new ByteRange(0, -1, -1);
        }

        // Check if Range header is present and syntactically valid, otherwise
        // return 416.
        String range = null;
        if (length > 0) {
            final String rangeHeader = request.getHeader("Range");

            if (rangeHeader != null) {
                if (!rangeHeader.matches("^bytes=\\d*-\\d*(,\\d*-\\d*)*$")) {
                    Logger2.error(TAG, "HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE (1): " + request
                                 .getPathInfo() + ", range=" + rangeHeader);
                    response.setHeader("Content-Range", "bytes */" + contentLength);
                    response.sendError(416);
                    return;
                }
                range = rangeHeader;

                // If-Range header must match Etag or be greater than Last-Modified
                final String headerIfRange = request.getHeader("If-Range");
                // An If-Range equal to the ETag keeps the range; otherwise it is read as a date,
                // and a date more than a second older than the file, or a value that is not a
                // date, drops the range so the full content is sent.
                if (headerIfRange != null && !headerIfRange.equals(eTag)) {
                    // Evaluate parameter
                    try {
                        final long headerIfRangeTime = request.getDateHeader("If-Range");
                        if (headerIfRangeTime != -1) {
                            if (headerIfRangeTime + 1000 < modificationTime) {
                                range = null;
                            }
                        }
                    } catch (final IllegalArgumentException ignore) {
                        range = null;
                    }
                }
            }
        }

        // Prepare and initialize response --------------------

        // Determine the ranges of content to be sent
        List<ByteRange> ranges = new ArrayList<ByteRange>();
        // Without a usable range the list holds only fullByteRange, which the send phase
        // recognises by identity.
        if (range == null) {
            ranges.add(fullByteRange);
        } else {
            // Partial content response.
            final long rangeLength = length;
            // Skips the six characters of "bytes=".
            final String rangeDef = range.substring(6);
            for (final String part : rangeDef.split(",")) {
                // parseRangeBound returns -1 for an empty bound, marking an open start or end.
                long start = parseRangeBound(part, 0, part.indexOf("-"));
                long end = parseRangeBound(part, part.indexOf("-") + 1, part.length());

                // With length 1000: "-200" gives start 800, end 999; "500-" gives end 999;
                // "500-2000" clamps end to 999.
                if (start == -1) {
                    start = rangeLength - end;
                    end = rangeLength - 1;
                } else if (end == -1 || end > rangeLength - 1) {
                    end = rangeLength - 1;
                }

                // Check if Range is syntactically valid. If not, then return
                // 416.
                if (start > end) {

                    // Example with length 1000: "1200-" gives start 1200 > end 999, and "-" alone
                    // gives start 1001, end 999; both end with 416.
                    Logger2.error(TAG, "HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE (2): " + request
                                 .getPathInfo() + ", range=" + range + ", length=" + rangeLength);
                    response.setHeader("Content-Range", "bytes */" + rangeLength);
                    response.sendError(416);
                    return;
                }

                // Add range.
                ranges.add(new ByteRange(start, end, rangeLength));
            }
        }

        String disposition = "inline";
        final boolean acceptsGzip;

        // If content type is a "displayable" (text) type, let it show inline, otherwise it will
        // force users to download file first.
        if (mimeType.startsWith("text")) {
            // Only text types may be gzipped, and only if Accept-Encoding lists gzip; text is also
            // labelled UTF-8.
            final String accept = request.getHeader("Accept-Encoding");
            acceptsGzip = accept != null && acceptsMimeType(accept, "gzip");
            mimeType += ";charset=UTF-8";

        } else {
            if (!mimeType.startsWith("image")) {
                final String accept = request.getHeader("Accept");
                if (accept == null || !acceptsMimeType(accept, mimeType)) {
                    disposition = "attachment";
                }
            }
            acceptsGzip = false;
        }

        // Clears any status and headers already on the response, so every header of a successful
        // answer is set after this point.
        response.reset();

        addCorsHeaders(response);
        if (request.getPathInfo().startsWith("/MEDIA/")) {
            addDlnaHeaders(response);
        }

        // Must be set before any body bytes are written.
        response.setBufferSize(10240);

        // Content phase

        response.setHeader("Content-Disposition", disposition + ";filename=\"" + fileName + '"');
        // Ranges are advertised only when the length is known.
        if (length > 0) {
            response.setHeader("Accept-Ranges", "bytes");
        }
        response.setHeader("ETag", eTag);
        response.setDateHeader("Last-Modified", modificationTime);
        response.setDateHeader("Expires", expires);

        OutputStream stream = null;
        try {
            // The source is opened only after all checks have passed, and serveRequest closes it.
            dataSource.open();
            final ServletOutputStream out = response.getOutputStream();
            stream = out;

            // The identity check is true only when no Range header was kept, because fullByteRange
            // is added to the list only in that case.
            if (ranges.isEmpty() || ranges.get(0) == fullByteRange) {

                response.setContentType(mimeType);
                // With gzip no Content-Length is sent, since the compressed size is not known in
                // advance; HEAD gets the header but no wrapped stream.
                if (acceptsGzip) {
                    response.setHeader("Content-Encoding", "gzip");
                    if (writeBody) {
                        // Closing this stream in the finally block writes the gzip trailer.
                        stream = new GZIPOutputStream(stream, 10240);
                    }
                } else {
                    if (fullByteRange.length > 0) {
                        response.setHeader("Content-Length", String.valueOf(fullByteRange.length));
                    }
                }

                if (writeBody) {
                    dataSource.writeRange(stream, fullByteRange.start, fullByteRange.length);
                }

            } else if (ranges.size() == 1) {
                // One range: 206 with Content-Range "bytes start-end/total", for example "bytes
                // 800-999/1000" and Content-Length 200.
                final ByteRange r = ranges.get(0);
                response.setContentType(mimeType);
                response.setHeader("Content-Length", String.valueOf(r.length));
                response.setHeader("Content-Range",
                        "bytes " + r.start + "-" + r.end + "/" + r.contentLength);
                response.setStatus(206);
                if (writeBody) {
                    dataSource.writeRange(stream, r.start, r.length);
                }
            } else {
                // Several ranges: each part gets a blank line, the boundary line, its own
                // Content-Type and Content-Range and a blank line before its bytes, then a closing
                // boundary ends the body.
                final String boundary = "MULTIPART_BYTERANGES";
                response.setContentType("multipart/byteranges; boundary=" + boundary);
                response.setStatus(206);
                if (writeBody) {
                    for (final ByteRange r : ranges) {
                        out.println();
                        out.println("--" + boundary);
                        out.println("Content-Type: " + mimeType);
                        out.println("Content-Range: bytes " + r.start + "-" + r.end + "/" + r.contentLength);
                        out.println();
                        dataSource.writeRange(stream, r.start, r.length);
                    }
                    out.println();
                    out.println("--" + boundary + "--");
                }
            }
        } finally {
            // Closing the servlet stream, or the gzip wrapper around it, ends the response.
            if (stream != null) {
                closeQuietly(stream);
            }
        }
    }

    /**
     * Returns -1 for an empty substring, otherwise the parsed number; callers rely on -1 as the
     * open-bound marker.
     */
    private long parseRangeBound(final String part, final int startPos, final int endPos) {
        final String strTime = part.substring(startPos, endPos);
        long time = -1;
        if (strTime.length() > 0) {
            time = Long.parseLong(strTime);
        }
        return time;
    }

    private boolean acceptsMimeType(final String accept, final String mimeType) {
        final String[] mimes = accept.split("\\s*([,;])\\s*");
        Arrays.sort(mimes);
        return Arrays.binarySearch(mimes, mimeType) > -1
                || Arrays.binarySearch(mimes, mimeType.replaceAll("/.*$", "/*")) > -1
                || Arrays.binarySearch(mimes, "*/*") > -1;
    }

    /**
     * An inclusive byte span: start 800, end 999 gives length 200, and contentLength is the total
     * size used in Content-Range.
     */
    protected static class ByteRange {

        long start;
        long end;
        long length;
        long contentLength;

        public ByteRange(final long start, final long end, final long contentLength) {
            this.start = start;
            this.end = end;
            length = end - start + 1;
            this.contentLength = contentLength;
        }

    }

    /**
     * Each GET triggers the wake lock helper before serving; a SecurityException becomes 403,
     * EofException is logged as a warning and rethrown, and every other Throwable is logged and
     * rethrown.
     */
    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        try {
            final long requestId = requestCounter++;
            final boolean debug = Logger2.isDebugEnabled();
            if (debug) {
                Logger2.debug(TAG, "======= NEW GET REQUEST: requestId=" + requestId);
                logRequestHeaders(TAG, request, requestId);
            }

            HttpWakeLocks.getInstance().trigger();

            serveRequest(request, response, true);

            if (debug) {
                Logger2.debug(TAG, "======= Returning from servlet GET request with code: " +
                             response.getStatus() + ",  requestId=" + requestId);
                logResponseHeaders(TAG, response, requestId);
            }
        } catch (final SecurityException e) {
            Logger2.error(TAG, "Security exception: " + e);
            response.sendError(403);
        }
        catch (EofException eofe) {
            Logger2.warn(TAG, "Exception in doGet: " + eofe);
            throw eofe;
        }
        catch (final Throwable e) {
            Logger2.error(TAG, "Exception in doGet: " + e);
            throw e;
        }
    }

    /**
     * Runs the same path as GET with writeBody false, so status and headers match a GET but no
     * body bytes are written, and the wake lock helper is not triggered.
     */
    @Override
    protected void doHead(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        try {
            final long requestId = requestCounter++;
            final boolean debug = Logger2.isDebugEnabled();
            if (debug) {
                Logger2.debug(TAG, "======= NEW HEAD REQUEST: requestId=" + requestId);
                logRequestHeaders(TAG, request, requestId);
            }

            serveRequest(request, response, false);

            if (debug) {
                Logger2.debug(TAG, "======= Returning from servlet HEAD request with code: " + response.getStatus() + ",  requestId=" + requestId);
                logResponseHeaders(TAG, response, requestId);
            }
        } catch (final SecurityException e) {
            Logger2.error(TAG, "Security exception: " + e);
            response.sendError(403);
        } catch (final Throwable e) {
            Logger2.error(TAG, "Exception in doHead: " + e);
            throw e;
        }
    }

    /**
     * Answers only with the CORS headers and no body.
     */
    @Override
    protected void doOptions(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        try {
            final long requestId = requestCounter++;
            if (Logger2.isDebugEnabled()) {
                Logger2.debug(TAG, "======= NEW OPTIONS REQUEST: requestId=" + requestId);
                logRequestHeaders(TAG, request, requestId);
            }

            addCorsHeaders(response);

            if (Logger2.isDebugEnabled()) {
                Logger2.debug(TAG, "======= Returning from servlet OPTIONS request with code: " +
                             response.getStatus() + ",  requestId=" + requestId);
                logResponseHeaders(TAG, response, requestId);
            }
        } catch (final SecurityException e) {
            Logger2.error(TAG, "Security exception: " + e);
            response.sendError(403);
        } catch (final Throwable e) {
            Logger2.error(TAG, "Exception in doOptions: " + e);
            throw e;
        }
    }

}
