/*
 * Serves HTTP GET and HEAD requests on queue-play paths. For each request it finds the queue item
 * that covers the byte offset in the player's Range header, fetches that item's media over HTTP
 * and passes the bytes to a format-specific handler that writes the response. handleRequest drives
 * the flow: isPlayRequest, parseRange, findItemAtOffset, the resource lookup and
 * checkStreamParams, then readFromRemoteServer2, which picks the handler, checks the server's 206
 * reply and Content-Range, and calls decodeWithOffset. Per-request state travels in a
 * StreamRequest object. Each queue item's StreamInfo keeps its stream offsets, which later
 * requests reuse to map a seek offset back to an item. Errors go through failWithResponse, which
 * marks the item with a gapless error and then sets a status, sends a 307 redirect or blocks in
 * waitForSongEnd.
 */
package app.media.proxy;

import android.net.Uri;
import android.text.TextUtils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

import app.ContentApplication;
import app.http.ContentRange;
import app.http.RangeHeader;
import app.httpserver.HttpParamsHandler;
import app.httpserver.HttpWakeLocks;
import app.media.Item2;
import app.media.Playable;
import app.media.TrackInfo;
import app.media3.BaseApplication;
import app.media3.MediaLibraryHelper;
import app.mediaqueue.PlaybackManager;
import app.mediaqueue.PlaybackResetHelper;
import app.model.QueueItem;
import app.player.RendererRegistry;
import app.util.Logger2;
import app.util.ThreadUtils;

import media.format.AudioFormats.FileFormat;

import android.util.Log;

import org.eclipse.jetty.io.EofException;

/*
 * Proxy between the player and the media server that sends several
 * queued audio files to the player as one continuous stream.
 * Seeking is supported through range requests.
 * 
 * Has specialized handlers for MP3/MP4, FLAC and WAV formats that are
 * responsible for writing the sound to the player.
 */
public class MediaProxyServlet extends HttpParamsHandler
{
    /**
     * Fixed when the class loads from the application's assertions flag. It gates only the most
     * verbose logging: the request URI and the per-byte header edits.
     */
    private static final boolean debugLogging = ContentApplication.assertionsEnabled();

    public MediaProxyServlet()
    {
    }

// ========= DATA ======================================================================================================

    private long requestCounter = 1L;
    /**
     * Milliseconds (60 s). openMediaConnection uses this value as both the connect timeout and the
     * read timeout.
     */
    private int connectTimeout = 60 * 1000;

    /**
     * Accepts exactly one open-ended range such as "bytes=1000-", which yields start 1000. A
     * missing header, several ranges, or a range with an end byte such as "bytes=0-499" calls fail
     * and returns null, so callers must stop when the result is null.
     */
    private RangeHeader parseRange(StreamRequest params)
    {
        RangeHeader iplayerRequestedRange;

        List<RangeHeader> headers = RangeHeader.parse(params.request.getHeader("Range"));
        // A null list from RangeHeader.parse is treated as an absent header.
        if (headers == null)
        {
            fail(params, "No range header");
            return null;
        }
        if (headers.size() != 1)
        {
            fail(params, "Unexpected number of ranges in header: " + headers.size());
            return null;
        }

        // Only open-ended ranges are served, so the response can keep running from the start
        // offset through whatever the handler writes.
        if (headers.get(0).end != null)
        {
            fail(params, "End range specified: " + headers.get(0).end);
            return null;
        }


        iplayerRequestedRange = headers.get(0);
        if (Logger2.isLoggable()) Logger2.info("MediaProxyServlet", "fromPlayerRange=" + iplayerRequestedRange.toHeaderValue());
        return iplayerRequestedRange;
    }

   
    /**
     * Finds the item's index by id in the current playlist and returns the item at index+1. A null
     * result tells hasNextStreamable and waitForSongEnd that there is no next item to prepare.
     */
    private QueueItem getNextItem(QueueItem queueItem)
    {
        PlaybackManager pm = PlaybackManager.getInstance();
        int index = pm.getCurrentPlaylist().indexOfItemId(queueItem.getId());
        
        // negative if the item was removed from the queue
        if (index < 0) 
        {
            if (Logger2.isLoggable()) Logger2.info("MediaProxyServlet", "isLastItemInStream()=true: this item removed from queue");
            return null;
        }
        else
        {
            return pm.getCurrentPlaylist().getItemAt(index+1);
        }
    }

    /**
     * Get the QueueItem that corresponds to the given offset in the stream being read by the player
     * 
     * @param streamOffset target seek point
     * @param path request path, its last segment is the queue item id with an extension
     * @return the item, or null if none was found
     */
    
    private QueueItem findItemAtOffset(long streamOffset, String path)
    {
        QueueItem queueItem = null;
        QueueItem.StreamInfo si = null;

        boolean log = Logger2.isLoggable();
        if (log) Logger2.info("MediaProxyServlet", "Entered getQueueItemAtStreamOffset(): offset=" + streamOffset + ", path=" + path);

        PlaybackManager pm = PlaybackManager.getInstance();

        // These track the end of the last item passed over, both as a player-stream byte offset
        // and as a position. An item found without offsets is given these values, so it starts
        // exactly where the previous item ended.
        long nextPlayerStartOffset = 0L;
        long nextPosition;

        // A nonzero offset is a continuation or a seek within a stream already started. Offset 0
        // instead starts a new stream from the item named in the path.
        if (streamOffset != 0L)
        {
            // Get queue items
            List<QueueItem> items = PlaybackManager.getInstance().getCurrentPlaylist().getItems();
            if (log) Logger2.info("MediaProxyServlet", "  looking for item in queue: size=" + items.size());

            // Find the start and the extent of each song in the stream and find the one where streamOffset lands
            nextPosition = 0L;
            boolean notFound = true;
            // Leading items without a data range are skipped. Once one item with a data range has
            // been examined, the first following item without a range is taken as the
            // continuation. Example: A (no range), B at 0 with size 1000, C (no range), offset
            // 1000. A is skipped, B does not contain 1000 so the next start becomes 1000, and C is
            // chosen.
            boolean skipBlanks = true;
            for(QueueItem item : items)
            {
                si = item.getStreamInfo();
                if (skipBlanks && ((si == null)||!si.hasDataRange()))
                {
                    if (log) Logger2.info("MediaProxyServlet", "  skipping blank: " + item.getPlaybackSource().getTitle() + ", si=" + si);
                    continue;
                }
                
                if ((si != null) && (si.hasDataRange()))
                {
                    // The offset lies outside this item's recorded player-stream span, so the
                    // running end offsets move past it.
                    if (!si.isInPlayerStream(streamOffset))
                    {
                        // Skip this queueItem - we already know its range
                        if (log) Logger2.info("MediaProxyServlet", "    skipping queueItem: playerStreamOffset =" + si.playerStreamOffset + ", playerStreamSize=" + si.playerStreamSize + ", title=" + item.getPlaybackSource().getTitle());
                        // Calculate the start of the next queueItem
                        nextPlayerStartOffset = si.playerStreamOffset + si.playerStreamSize;
                        nextPosition = si.position + si.duration;
                    }
                    else
                    {
                        if (log) Logger2.info("MediaProxyServlet", "    found queueItem with offsets already set, title=" + item.getPlaybackSource().getTitle());
                        queueItem = item;
                        notFound = false;
                    }
                }
                else
                {
                    // the first item without offsets starts where the previous one ended
                    if (streamOffset != nextPlayerStartOffset)
                    {
                        Logger2.error("MediaProxyServlet", "    streamOffset != nextStartOffset");
                    }
                    queueItem = item;
                    notFound = false;
                }

                // The first matching item ends the search.
                if (notFound == false) break;
                skipBlanks = false;
            }
        }
        else
        {
           if (log) Logger2.info("MediaProxyServlet", "  new gapless stream: use first stream item");
           // Starting a new stream clears the offsets recorded from any earlier stream, so the
           // offset walk above rebuilds them from zero.
           PlaybackResetHelper.clearStreamInfo(null);
           // Clear stream info for all items in queue

           // Use the QueueItem whose id is in the path
           // parse for queueItemId;
           String seg[] = path.split("/");
           // The path must have exactly four segments, and the last must split into an id and an
           // extension. Example: "/queue/play/42.wav" splits into "", "queue", "play" and
           // "42.wav", giving id 42. A name with two dots or a non-numeric id leaves queueItem
           // null.
           if (seg.length == 4)
           {
               String idAndExt[] = seg[3].split("\\.");
               if (idAndExt.length == 2)
               {
                   try
                   {
                       long qti = Long.parseLong(idAndExt[0]);
                       queueItem = pm.getCurrentPlaylist().getItemById(qti);
                       pm.getSongById(qti);
                   }
                   catch (Exception e)
                   {
                       Logger2.error("MediaProxyServlet", "MPS. Parse qti error.");
                   }
               }
           }
           else
           {
               Logger2.error("MediaProxyServlet", "MPS[465]");
           }
           
           // When the id can't be parsed or isn't in the queue, the current song is used instead.
           if (queueItem == null)
           {
               Logger2.error("MediaProxyServlet", "MPS[470]");
               ContentApplication.assertFail();
               queueItem = pm.getCurrentSong();
           }
           // With nextPlayerStartOffset still 0, the chosen item is placed at stream offset 0 and
           // position 0.
           nextPosition = 0;
        }

        if (queueItem != null)
        {
            if (log) Logger2.debug("MediaProxyServlet", "    foundItem =" + queueItem.getPlaybackSource().getTitle());
            
            QueueItem.StreamInfo queueItemStreamInfo = queueItem.getStreamInfo();
            // Offsets are assigned only to an item with no StreamInfo. An existing range is left
            // untouched, because a request landing inside a known item is a seek.
            if (queueItemStreamInfo == null)
            {
                if (log)
                {
                    Logger2.info("MediaProxyServlet", "    setting queueItem to have start offset=" + nextPlayerStartOffset + ", position=" + nextPosition + ", title=" + queueItem.getPlaybackSource().getTitle());
                }
                
                queueItem.setStreamRange(nextPlayerStartOffset, nextPosition);
            }
            else
            {
                if (log) Logger2.info("MediaProxyServlet", "    stream offsets already set, must be seeking");
            }
        }
        else
        {
            // The extra lookups around the current position run only when logging is enabled.
            if (log)
            {
                Logger2.warn("MediaProxyServlet", "    failed to find a queueItem for offset=" + streamOffset);

                // some debugging
                int currentQueueItemIndex = pm.getCurrentPosition();
                logQueueItem("previous queue item", pm, currentQueueItemIndex-1);
                logQueueItem("selected queue item", pm, currentQueueItemIndex);
                logQueueItem("next queue item", pm, currentQueueItemIndex+1);
            }
        }
        return queueItem;
    }

    /**
     * canStream always returns true, so this is true only when the resource's load state is
     * COMPLETE.
     */
    private boolean isResourceComplete(Item2 pr)
    {
        return (!canStream(pr) || (pr.getLoadState() == Item2.LoadState.COMPLETE));
    }

    private boolean canStream(Item2 pr)
    {
        return true;
    }

    
    /**
     * A null server range counts as done. It is null when the handler made no range request or the
     * request failed before a range was parsed.
     */
    private boolean isServerRangeDone(StreamRequest params)
    {
        boolean songDone = false;
        if (params.fromServerRange == null)
        {
            songDone = true;
        }
        else
        {
            songDone = params.fromServerRange.isComplete();
        }
        return songDone;
    }

    /**
     * Looks ahead one item in the queue to decide if the current item is the last in the stream
     * 
     * @param params
     * @param queueItem current item
     * @return true if the current item is the last one in the stream
     */
    
    private boolean hasNextStreamable(StreamRequest params, QueueItem queueItem)
    {
        // Any reason to stop gapless streaming returns true here, and the checks that reject the
        // next item record why through setGaplessError.
        QueueItem nextItem = getNextItem(queueItem);
        if (nextItem == null)
        {
            if (Logger2.isLoggable()) Logger2.info("MediaProxyServlet", "isLastItemInStream()=true: no next item");
            return true;
        }
        
        // If gapless playback is disabled return immediately
        if (!BaseApplication.getInstance2().isEnabled()) return true;

        // Repeat mode 1 ends the stream after the current item. readFromRemoteServer2 makes the
        // same check.
        if (PlaybackManager.getInstance().getRepeatMode() == 1) return true;

        TrackInfo ps = nextItem.getPlaybackSource();
        Item2 nextItemResource = ps.getCurrent();
        // A missing or partly loaded resource for the next item is refreshed through
        // onPlaybackChanged and then read again. Only a still-missing resource stops the stream
        // here.
        if ((nextItemResource == null) || !isResourceComplete(nextItemResource))
        {
            BaseApplication.getInstance2().onPlaybackChanged(ps, true);
            nextItemResource = ps.getCurrent();
            if (nextItemResource == null)
            {
                if (Logger2.isLoggable()) Logger2.info("MediaProxyServlet", "isLastItemInStream()=true: no playable resource");
                setGaplessError(nextItem, "Can't find playable resource");
                return true;
            }
        }
        

        // Computes where the next item would start in the player stream. It uses the end of the
        // current item's data range if one is recorded, else the item's start plus the resource
        // length when the length isn't -2, else 0. Example: start 5,000,000 and size 30,000,000
        // give 35,000,000, which feeds the size limit in checkFormatCompatible.
        QueueItem.StreamInfo si = queueItem.getStreamInfo();
        long previousPlayerStreamEndOffset = 0L;
        if (si != null)
        {
            if (si.hasDataRange())
            {
                previousPlayerStreamEndOffset = si.playerStreamOffset + si.playerStreamSize;
            }
            else
            {
                TrackInfo ps2 = queueItem.getPlaybackSource();
                Playable pr = ps2.getCurrent();
                // -2 means the length is unknown
                if ((pr != null) && (pr.getLength() != -2L))
                {
                    previousPlayerStreamEndOffset = si.playerStreamOffset + pr.getLength();
                }
            }
        }

        // The next item must match the current request's codec, sample rate, sample size and
        // channels, and must fit under the stream size limit, or it can't continue the same
        // stream.
        String reason = checkFormatCompatible(params, nextItemResource, previousPlayerStreamEndOffset);
        if (reason != null) 
        {
            if (Logger2.isLoggable()) Logger2.info("MediaProxyServlet", "MediaLibraryUtil.isStreamable()=false: Cannot play resource in this stream: reason=" + reason);
            setGaplessError(nextItem, reason);
            return true;
        }
        
        reason = MediaLibraryHelper.getPlaybackError(ps);
        if (reason != null)
        {
            if (Logger2.isLoggable()) Logger2.info("MediaProxyServlet", "MediaLibraryUtil.isStreamable()=false: next item not streamable");
            setGaplessError(nextItem, reason);
            return true;
        }
        
        if (Logger2.isLoggable()) Logger2.info("MediaProxyServlet", "MediaLibraryUtil.isStreamable()=true: next item IS streamable");
        return false;
    }

    /**
     * Requires a non-empty path containing "/queue/play" and a selected collection. On false,
     * handleRequest answers 404 before any other work.
     */
    private boolean isPlayRequest(String requestUri)
    {
        if (debugLogging) Logger2.info("MediaProxyServlet", "getRequestedUri(): urlPath=" + requestUri);
        if ((requestUri == null) || (requestUri.length() < 1))
        {
            Logger2.error("MediaProxyServlet", "  urlPath too short");
            return false;
        }
        else if (!requestUri.contains("/queue/play"))
        {
            Logger2.error("MediaProxyServlet", "  not a url play path");
            return false;
        }

        if (PlaybackManager.getInstance().getCurrentCollection() == null)
        {
            Logger2.error("MediaProxyServlet", "  nothing selected in the queue");
            return false;
        }
        return true;
    }

    /**
     * Used only for diagnostics when no item matches an offset. An index outside the queue logs
     * the title as null.
     */
    private void logQueueItem(String title, PlaybackManager pm, int queueItemIndex)
    {
        QueueItem queueItem = pm.getSongAt(queueItemIndex);
        if (queueItem == null)
        {
            Logger2.debug("MediaProxyServlet", title + "=null");
        }
        else
        {
            Logger2.debug("MediaProxyServlet", "    " + title + "=" + queueItem.getPlaybackSource().getTitle());
            QueueItem.StreamInfo si = queueItem.getStreamInfo();
            Logger2.debug("MediaProxyServlet", "      si=" + (si == null ? "null" : si.describe()));
        }
    }

// === doGet =========================================================================

    private boolean isPlayerExpectingMore(StreamRequest params)
    {
        // True when the current item starts after position 0 in the stream. Otherwise it is true
        // when the range sent to the player was not complete. A null range means nothing was sent,
        // so the player can't be expecting more.
        ContentRange toPlayerRange = params.toPlayerRange;
        if (toPlayerRange == null) return false; // no range
        if ((params.itemStatus != null) && (params.itemStatus.position > 0))
        {
            return true;
        }
        else
        {
            return !toPlayerRange.isComplete(); // player didn't request entire range
        }
    }

    /**
     * Every exit after the range is parsed has already reported through fail. The order matters:
     * the item must be found before its resource, and checkStreamParams must fill contentType
     * before readFromRemoteServer2 picks a handler.
     */
    private void handleRequest(HttpServletRequest request, HttpServletResponse response, boolean sendBody, long requestId) throws IOException
    {
        if (!isPlayRequest(request.getPathInfo()))
        {
            response.sendError(HttpURLConnection.HTTP_NOT_FOUND);
            return;
        }

        // Clears any buffered output and sets a 31 KiB buffer, the same size getBufferSize returns
        // to handlers.
        response.resetBuffer();
        response.setBufferSize(31 * 1024);
        StreamRequest params = new StreamRequest(requestId, request, response);

        RangeHeader iplayerRequestedRange = parseRange(params);
        params.currentRange = iplayerRequestedRange;
        if (iplayerRequestedRange == null)
        {
            if (Logger2.isLoggable()) Logger2.warn("MediaProxyServlet", "missing range: ");
            // parseRange has already called fail, so nothing more is written here.
            return; // will be null if there is an error
        }
        
        long streamOffset = iplayerRequestedRange.start;
        QueueItem queueItem = findItemAtOffset(streamOffset, request.getPathInfo());
        params.currentItem = queueItem;
        if (queueItem == null)
        {
            fail(params, "Cannot find item to play, queueItem=null, streamOffset=" + streamOffset);
            return;
        }
        else if (Logger2.isLoggable()) Logger2.info("MediaProxyServlet", "streamOffset=" + streamOffset);

        // Make sure the playback source is connected
        RendererRegistry.connectAll(queueItem.getPlaybackSource());

        // Get the playback resource
        Item2 pr = queueItem.getPlaybackSource().getCurrent();

        // Set the playable resource if it is missing or incomplete
        if ((pr == null) || !isResourceComplete(pr))
        {
            if (Logger2.isLoggable()) Logger2.warn("MediaProxyServlet", "Setting playable resource becoz it is null");
            BaseApplication.getInstance2().onPlaybackChanged(queueItem.getPlaybackSource(), true);
            pr = queueItem.getPlaybackSource().getCurrent();

            // Give up
            if (pr == null)
            {
                fail(params, "Playable resource not found");
                return;
            }
        }

        // The URL fetched from the media server is taken from the resource's
        // getArtwork().getUri().
        params.mediaFileUrl = pr.getArtwork().getUri().toString();
        if (Logger2.isLoggable()) Logger2.info("MediaProxyServlet", "mediaFileUrl=" + params.mediaFileUrl);

        QueueItem.StreamInfo si = queueItem.getStreamInfo();
        params.itemStatus = si;
        if (si != null)
        {
            // Parses the player's query parameters into params and checks them against the
            // resource. The item's own start offset decides whether a failure sends 404 or falls
            // back to a redirect or a wait.
            if (!checkStreamParams(params, pr, si.playerStreamOffset)) return;
            
            // Skip song if there is problem as early as possible
            String referer = MediaLibraryHelper.getPlaybackError(queueItem.getPlaybackSource());
            // A playback error whose lower-case text contains "bookmark", "broadcast" or
            // "exceeded" lets streaming go on. Any other error fails the request.
            if (referer != null)
            {
                // Some errors allow playback to progress
                String referer2 = referer.toLowerCase(Locale.US);
                if (!referer2.contains("bookmark") &&
                    !referer2.contains("broadcast") && 
                    !referer2.contains("exceeded")
                    )
                {
                    fail(params, referer2);
                    return;
                }
            }

            // Any exception from the remote fetch or the handler is turned into a fail call, so
            // doGet sees a normal return.
            try
            {
                readFromRemoteServer2(params, sendBody);
            }
            catch (Exception e)
            {
            	if (Logger2.isLoggable()) Logger2.info("MediaProxyServlet", "Remote request threw exception: " + e.toString());
            	if (Logger2.isLoggable()) e.printStackTrace();
            	fail(params, "Remote request threw exception: " + e.toString());
            }
            finally 
            {
                // The server connection and input are released before the decision below. The
                // player's output stream is closed last, so the player's connection stays open
                // while waitForSongEnd blocks.
                if (params.connection != null)
                {
                    params.connection.disconnect();
                    params.connection = null;
                }
                closeQuietly(params.inputStream);
                params.inputStream = null;

                // The request is held open only when this item's server data is exhausted, the
                // player wants more, and hasNextStreamable reports that no next item can follow in
                // this stream. Otherwise the method returns so the player can issue its next range
                // request.
                if (isServerRangeDone(params) && isPlayerExpectingMore(params))
                {
                    if (hasNextStreamable(params, params.currentItem))
                    {
                        if (Logger2.isLoggable()) Logger2.info("MediaProxyServlet", "  IS last item in stream");
                        waitForSongEnd(params);
                    }
                    else if (Logger2.isLoggable()) Logger2.info("MediaProxyServlet", "  not last item in stream");
                }
                else if (Logger2.isLoggable())
                {
                    Logger2.info("MediaProxyServlet", "  not end of current item OR player does not expect more content");
                    {
                        if (params.fromServerRange != null)
                        {
                           Logger2.info("MediaProxyServlet", "    params.fromServerContentRange=" + params.fromServerRange.toHeaderValue());
                        }
                        if (params.toPlayerRange != null)
                        {
                            Logger2.info("MediaProxyServlet", "    params.toPlayerContentRange=" + params.toPlayerRange.toHeaderValue());
                        }
                    }
                }
                closeQuietly(params.outputStream);
                params.outputStream = null;
            }
        }
        else
        {
            // findItemAtOffset gives StreamInfo to any item that lacks it, so reaching this branch
            // means an internal inconsistency.
            ContentApplication.assertFail();
            fail(params, "Internal error 1");
        }
    }

    /**
     * Requests the media from the media server and streams it to the player
     * @param params
     * @param sendBody
     * @throws IOException
     */
    
    private void readFromRemoteServer2(StreamRequest params, boolean sendBody) throws IOException
    {
        if (Logger2.isLoggable()) Logger2.info("MediaProxyServlet", "Entered readFromRemoteServer(): requestId=" + params.requestId);
    
        // Copies the fields that handleRequest filled in. If any of them is null, it asserts and
        // fails instead of streaming.
        QueueItem.StreamInfo si = params.itemStatus;
        QueueItem fromItem = params.currentItem;
        String mediaFileUrl = params.mediaFileUrl;
        RangeHeader iplayerRequestedRange = params.currentRange;
    
        // Safety check
        if ((fromItem == null) || (mediaFileUrl == null) || (iplayerRequestedRange == null) || (si == null))
        {
            ContentApplication.assertFail();
            fail(params, "Internal error 2");
            return;
        }
    
        BaseHandler handler;
        
        // MP3 and MP4 share PcmHandler. Any other content type throws IllegalStateException, which
        // handleRequest catches and reports through fail.
        if (params.contentType == FileFormat.WAV)
        {
            handler = new NoTransMediaProxyServlet(this);
        }
        else if (params.contentType == FileFormat.FLAC)
        {
            handler = new FlacHandler(this);
        }
        else if (params.contentType == FileFormat.MP3)
        {
            handler = new PcmHandler(this);
        }
        else if (params.contentType == FileFormat.MP4)
        {
            handler = new PcmHandler(this);
        }
        else
        {
            throw new IllegalStateException();
        }
    
        ContentRange fromServerRange = null;
        // Handlers that use range requests must get 206 from the server. A negative code means the
        // handler already failed, and 200 means the server ignored the Range header.
        if (handler.usesRangeRequest())
        {
            int responseCode = handler.queryRemoteServer2(params);
            if (responseCode < 0)
            {
                // fail was already called
                return;
            }
            else if (responseCode == HttpURLConnection.HTTP_OK)
            {
                fail(params, "Media server does not appear to support range requests. OK returned.");
                return;
            }
            else if (responseCode == HttpURLConnection.HTTP_PARTIAL)
            {
                if (Logger2.isLoggable()) Logger2.info("MediaProxyServlet", "OK. Got HTTP_PARTIAL response from media server");
    
                // Save away what was sent
                URLConnection connection = params.connection;
                if (connection == null)
                {
                    ContentApplication.assertFail();
                    fail(params, "Internal error" + responseCode);
                    return;
                }
                // The stream is stored in params so that the finally block in handleRequest closes
                // it.
                if (params.inputStream == null) params.inputStream = connection.getInputStream();
    
                String rangeHeaderValue = params.connection.getHeaderField("Content-Range");
                ContentRange ctr = ContentRange.parse(rangeHeaderValue);
                if (ctr == null)
                {
                    ContentApplication.assertFail();
                    fail(params, "Server did not return Content-Range header");
                    return;
                }
                else
                {
                    if (Logger2.isLoggable()) Logger2.info("MediaProxyServlet", "mediaServerResponseContentRangeHeaderValue=" + ctr.toHeaderValue());
                    // A Content-Range without a total length is accepted only when the item
                    // already has a data range and the server reply starts past byte 0. That case
                    // is a seek inside a known item, where the total length was recorded before.
                    if ((ctr.length == null) && (!si.hasDataRange() || (ctr.start == 0L)))
                    {
                        fail(params, "Server did not return Content-Length in Content-Range header");
                        return;
                    }
                    fromServerRange = ctr;
                }

            }
            else
            {
                fail(params, "Unexpected response code from media server: " + responseCode);
                return;
            }
        }
        // Stored even when null, so isServerRangeDone treats a handler that made no range request
        // as finished.
        params.fromServerRange = fromServerRange;
    
        if (!handler.checkPreconditions(params))
        {
            // fail has already been called
            return;
        }
    
        // Keep streaming unless there is a gapless delay or only one song in the queue
	    boolean morePlaylistItems = params.gaplessDelay == 0;
	    // A nonzero gapless delay or repeat mode 1 tells the handler not to carry on into the next
	    // queue items.
	    if (morePlaylistItems && (PlaybackManager.getInstance().getRepeatMode() == 1))
        {
            morePlaylistItems = false;
        }
	
	    if (Logger2.isLoggable()) Logger2.info("MediaProxyServlet", " after checking if there are more items in stream, continueStreaming=" + morePlaylistItems);
        
        // Status and headers are set before the output stream is obtained, because they must
        // precede any body bytes.
        params.response.setStatus(HttpURLConnection.HTTP_PARTIAL);
        params.response.setHeader("Accept-Ranges", "bytes");
        params.outputStream = params.response.getOutputStream();
        if (params.outputStream == null)
        {
            fail(params, "Failed to get player output stream");
            return;
        }

        // sendBody is false for HEAD requests, so the handler can answer with headers only.
        handler.decodeWithOffset(params, iplayerRequestedRange, morePlaylistItems, si, sendBody);
    }
    

// === sendRedirect ==================================================================

    private void sendRedirect(HttpServletResponse response, String urlstring)
    {
        if (Logger2.isLoggable()) Logger2.info("MediaProxyServlet", "Sending redirect to player: " + urlstring);
        // A 307 keeps the player's GET method when it follows the Location header.
        response.setStatus(307); // temporary redirect
        response.setHeader("Location", urlstring);
    }

    /**
     * Wraps the reason into the item's message. Example: "Sample rate is different to previous
     * track" becomes "Cannot play gapless. Sample rate is different to previous track."
     */
    private void setGaplessError(QueueItem nextQueueItem, String referer)
    {
        if (Logger2.isLoggable()) Logger2.warn("MediaProxyServlet", "Setting gapless status: " + referer);
        nextQueueItem.setReferer("Cannot play gapless. " + referer + ".");
    }
    
    
// === waitForSongEnd ================================================================

    /**
     * Clears the stream of the next queue item, then waits up to 180 seconds for the
     * current song to complete and sleeps a further 30 seconds so the player can
     * play back its buffer.
     * 
     * @param params
     */
	private void waitForSongEnd(StreamRequest params)
    {
        // Both the item and its StreamInfo are needed, because the latch is hung on the
        // StreamInfo.
        if (params.currentItem == null) return;
	    if (params.itemStatus == null) return;
	
	    final boolean log = Logger2.isLoggable();
        QueueItem item = getNextItem(params.currentItem);
        if (item != null)
        {
            if (log) Logger2.debug("MediaProxyServlet", "stopStreaming(): clearing nextItem si: " + item.getPlaybackSource().getTitle());
            // The next item's url is set to a fixed marker string before the wait.
            item.setUrl("ss-srvlt-nxt-item");
        }
	    
	    if (log) Logger2.info("MediaProxyServlet", "Waiting for current song to complete: " + params.currentItem.getPlaybackSource().getTitle());
	
	    // The latch is published on itemStatus so other code holding that StreamInfo can release
	    // the wait early. If nothing counts it down, await returns after 180 s. An interrupt is
	    // only logged, and the 30 s sleep still follows, so the request thread can be held for up
	    // to 210 s.
	    CountDownLatch loadCompletionLatch = new CountDownLatch(1);
	    params.itemStatus.loadedLatch = loadCompletionLatch;
	
	    try 
        {
        	loadCompletionLatch.await(180L, TimeUnit.SECONDS);
        } 
        catch (InterruptedException e) 
        {
        	if (log) Logger2.error("MediaProxyServlet", "  await on onCompletionLatch interrupted: " + e);
        }
        
	    if (log) Logger2.info("MediaProxyServlet", "Finished waiting for current song in stream to complete...sleeping for a bit longer");
	    // The latch is removed so a later count-down doesn't refer to a wait that has already
	    // ended.
	    params.itemStatus.loadedLatch = null;
	    ThreadUtils.sleepQuietly(30 *1000); // let the player play back its buffer
	}
    
        
// === checkStreamParams =============================================================

    // Reads the stream params sent by the player and checks them against the resource
    private boolean checkStreamParams(StreamRequest params, Item2 pr, long offset)
    {
        // A missing query leaves paramTable null, and each field then takes its default: an empty
        // string, or 0 for the numeric fields.
        String query = params.request.getQueryString();
        Hashtable<String, String[]> paramTable = null;
        if (query != null) paramTable = HttpUtils.parseQueryString(query);
    
        params.contentTypeName = getParamOrDefault(paramTable, "ct", "");
        params.sampleSize = getIntParam(paramTable, "ss", 0);
        params.sampleRate = getIntParam(paramTable, "sr", 0);
        params.channels = getIntParam(paramTable, "ch", 0);
        params.gaplessDelay = getIntParam(paramTable, "gd", 0);
        params.blockSize = getIntParam(paramTable, "bs", 0);
        params.versionNumber = getParamOrDefault(paramTable,"vn", "");
    
        Integer ret = null;
        // At stream offset 0, ret stays null, so a failure redirects or waits for the song to end.
        // For an item further into the stream, failures send a bare 404 status instead.
        if(offset > 0L) ret = HttpURLConnection.HTTP_NOT_FOUND;
        
        params.contentType = FileFormat.fromName(params.contentTypeName);
        // WAV needs a non-empty ct plus positive ss, sr and ch. FLAC has no checks here. MP3 and
        // MP4 need a non-negative resource size. Any other ct is rejected.
        if(params.contentType == FileFormat.WAV) 
        {
            if(TextUtils.isEmpty(params.contentTypeName) ||
               (params.sampleSize <= 0) ||
               (params.sampleRate <= 0) ||
               (params.channels <= 0))
            {
            	return failWithResponse(params, "Invalid url params", ret);
            }
        }
        else if(params.contentType == FileFormat.FLAC)
        {
        }
        else if((params.contentType == FileFormat.MP3) || (params.contentType == FileFormat.MP4))
        {
            if (pr.getSize() < 0)
            {
                return failWithResponse(params, "Mising gapless metadata (number of samples)", ret);
            }
        }
        else
        {
            return failWithResponse(params, "Invalid url params. ct="+params.contentType, ret);
        }
        
        // Even the first item is checked against the format the player announced in its query.
        String error = checkFormatCompatible(params, pr, offset);
        if (error != null)
        {
            return failWithResponse(params, error, ret);
        }
        return true;
    }
    
    
// === helpers ======================================================================
    
    private String checkFormatCompatible(StreamRequest params, Item2 pr, long StreamStartOffset)
    {
        String error = null;
    
        if (!TextUtils.equals(params.contentTypeName, pr.getCodec().name()))
        {
            error = "File type changed from " + params.contentTypeName + " to " + pr.getCodec().name();
            return error;
        }
    
        error = MediaLibraryHelper.validateAudioFormat(pr);
        if (error != null) return error;
    
        FileFormat resourceType = FileFormat.UNKNOWN;
        if (params.sampleRate != pr.getQuality().getHz())
        {
            error = "Sample rate is different to previous track";
        }
        else if (params.sampleSize != pr.getState().getBits())
        {
            error = "Sample size is different to previous track";
        }
        else if (params.channels != pr.getHeight())
        {
            error = "Number of channels is different to previous track";
        }
        else
        {
            // 4 GiB limit of the stream
            if (StreamStartOffset + pr.getLength() > 0x100000000L) error = "Maximum WAV file stream size exceeded";
        }
        
        return error;
    }
    
    /**
     * Any IOException from close is ignored, so cleanup in finally blocks can't throw.
     */
    private void closeQuietly(Closeable connection)
    {
        if (connection != null)
        {
            try
            {
                connection.close();
            }
            catch (IOException io)
            {
            }
        }
    }
    /**
     * Copies a header from the server response to the player response. A null or empty value is
     * skipped, so no blank header is written.
     */
    protected void copyHeader(HttpURLConnection connection, HttpServletResponse response, String name)
    {
        String value = connection.getHeaderField(name);
        if (!TextUtils.isEmpty(value)) response.setHeader(name, value);
    }
    /**
     * Copies a header from the player request to the server request. A null or empty value is
     * skipped.
     */
    protected void forwardHeader(HttpServletRequest request, HttpURLConnection connection, String name)
    {
        String value = request.getHeader(name);
        if (!TextUtils.isEmpty(value)) connection.setRequestProperty(name, value);
    }
    
    /**
     * Sets params.connection to a new http connection to the media server
     * @param params
     * @return true if the connection was opened
     */
    protected boolean openMediaConnection(StreamRequest params)
    {
        if (params.mediaFileUrl == null)
        {
            ContentApplication.assertFail();
            return fail(params, "Internal error: createMediaServerConnection");
        }

        // Any previous connection is dropped first, so params.connection holds at most one open
        // connection.
        if (params.connection != null)
        {
            try
            {
                params.connection.disconnect();
            }
            catch (Exception e)
            {
                Logger2.error("MediaProxyServlet", "Error closing existing connection: " + e);
            }
            params.connection = null;
        }
        URL url = null;
        try
        {
            url = new URL(params.mediaFileUrl);
        }
        catch (MalformedURLException e)
        {
            return fail(params, "Malformed media file url: " + params.mediaFileUrl);
        }
        HttpURLConnection conn;
        try
        {
            // The cast assumes an http or https URL. Any other scheme throws ClassCastException,
            // which the generic branch below turns into a fail call.
            conn = params.connection = (HttpURLConnection) url.openConnection();
        }
        catch (IOException e)
        {
            return fail(params, "Exception opening connection: " + params.mediaFileUrl + ", " + e);
        }
        catch (Exception e)
        {
            return fail(params, "Internal error (MP3:1032): " + e.toString());
        }
        conn.setConnectTimeout(connectTimeout);
        params.connection.setReadTimeout(connectTimeout);
        forwardHeader(params.request, params.connection, "Accept");
        return true;
    }
    
    /**
     * Matches the response buffer size set in handleRequest.
     */
    protected int getBufferSize()
    {
    	return 31 * 1024;
    }
    
    /**
     * Fixed header sizes: 44 for WAV and 42 for FLAC. Any other type asserts and returns 0.
     */
    protected int getHeaderSize(StreamRequest params)
    {
        int headerSize = 0;
        switch (params.contentType)
        {
        case WAV:
            headerSize = 44;
            break;
        case FLAC:
            headerSize = 42;
            break;
        default:
            ContentApplication.assertFail();
        }
        return headerSize;
    }
    
    
    /**
     * WAV streams are capped at 2^32 bytes, and FLAC has no cap. Any other type asserts and
     * returns 0.
     */
    protected long getMaxStreamSize(StreamRequest params)
    {
        long maxSize = 0L;
        switch (params.contentType)
        {
        case WAV:
            maxSize = 4294967296L;
            break;
        case FLAC:
        	//requirement only applies to WAV
        	maxSize = Long.MAX_VALUE;
            break;
        default:
            ContentApplication.assertFail();
        }
        return maxSize;
    
    }
    
    /**
     * All bytes are hard coded according to FLAC format:
     * clears the frame sizes and sets the total sample count to unknown
     * @param header
     */
    public void clearStreamHeader(byte[] header)
    {
        // Bytes 12 through 17 are set to zero. The header must have at least 26 bytes, or indexing
        // throws.
        for (int i=12; i<18; i++)
        {
            if (debugLogging) Logger2.info("MediaProxyServlet", "Changing byte " + i + " in stream from " + header[i] + " to 0");
            header[i] = 0;
        }
        // Byte 21 keeps only its upper four bits, so 0x4A becomes 0x40. Bytes 22 through 25 become
        // 0xff.
        for (int i=21; i<26; i++)
        {
            byte b = -1; // 0xff;
            if (i == 21)
            {
                int temp = header[i] & 0xff;
                temp = temp & 0xf0;
    
                b = (byte) temp;
            }
            if (debugLogging) Logger2.info("MediaProxyServlet", "Changing byte " + i + " in stream from " + header[i] + " to " + b);
            header[i] = b;
        }
    }

    /**
     * Writes the RIFF chunk size (bytes 4-7) and the data chunk size (bytes 40-43) into a WAV header
     * @param header
     * @param maxFileSize
     * @param newDataSize
     */
    public void writeWavSizes(byte[] header, long maxFileSize, long newDataSize)
    {
        // Both sizes are written little-endian, and only their low 32 bits are kept. Example:
        // maxFileSize 4,294,967,296 gives 4,294,967,288, which is 0xFFFFFFF8 and becomes the bytes
        // F8 FF FF FF. The header must have at least 44 bytes.
        long dwFileSize = maxFileSize - 8; // !! subtract 8 bytes from the file size
        
        header[4] = (byte) (dwFileSize & 0xFF);
        header[5] = (byte) (dwFileSize >>> 8 & 0xFF);
        header[6] = (byte) (dwFileSize >>> 16 & 0xFF);
        header[7] = (byte) (dwFileSize >>> 24 & 0xFF);
        
        long dwDatablockSize = newDataSize;
        header[40] = (byte) (dwDatablockSize & 0xFF);
        header[41] = (byte) (dwDatablockSize >>> 8 & 0xFF);
        header[42] = (byte) (dwDatablockSize >>> 16 & 0xFF);
        header[43] = (byte) (dwDatablockSize >>> 24 & 0xFF);
    
        if (debugLogging) Logger2.info("MediaProxyServlet", "maxFileSize=" + maxFileSize + ", dwFileSize=" + dwFileSize + ", newDataSize=" + newDataSize);
    }
    
// ==================================================================================================================
//                                     Error Handling
// ==================================================================================================================

    /**
     * Report an error to the player
     * The return value is there just for convenience in the callers
     * @param params
     * @param error
     * @return always false
     */
    protected boolean fail(StreamRequest params, String error)
    {
    	// Passing a null code means the player is redirected, or the request is held until the
    	// song ends when no redirect URI exists.
    	return failWithResponse(params, error, null);
    }
    
    /**
     * 
     * @param params
     * @param error
     * @param responseCode pass null for default
     * @return always false
     */
    
    protected boolean failWithResponse(StreamRequest params, String error, Integer responseCode)
    {
        // A side effect of every failure is that the item gets a "Cannot play gapless" message,
        // even when nothing is sent to the player.
        Logger2.error("MediaProxyServlet", "MPS Error: ret=" + responseCode + ", err=" + error);
    
        Uri webResourceUri = null; 
        QueueItem queueItem = params.currentItem;
        // Before findItemAtOffset has succeeded, the error is attached to the current song
        // instead.
        if (queueItem == null) queueItem = PlaybackManager.getInstance().getCurrentSong();
        
        if (queueItem != null)
        {
            setGaplessError(queueItem, error); 
        
            Playable item = queueItem.getPlaybackSource().getCurrent();
            if (item == null)
            {
                // A missing resource is refreshed with false as the second argument, where the
                // gapless checks pass true, and the resource is then read again.
                BaseApplication.getInstance2().onPlaybackChanged(queueItem.getPlaybackSource(), false);
                item = queueItem.getPlaybackSource().getCurrent();
            }

            if (item != null)
            {
                 // The redirect target is the resource's getArtwork().getUri(), the same source as
                 // mediaFileUrl.
                 webResourceUri = item.getArtwork().getUri(); 
            }
        }
        // A response code is sent to the player. With no uri to redirect to, the request is held
        // until the song ends. Otherwise the player gets a 307 redirect to the uri.
        if (responseCode != null)
        {
        	if (Logger2.isLoggable()) Logger2.info("MediaProxyServlet", "Sending response to player: " + responseCode);
        	params.response.setStatus(responseCode);
        }
        else if (webResourceUri == null)
        {
        	waitForSongEnd(params);
        }
        else
        {
	        sendRedirect(params.response, webResourceUri.toString());
        }
        
        return false;
    }

    @Override
    public void destroy()
    {
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws EofException, IOException
    {
        try
        {
        	if (false)
        	{
        		throw (EofException) null;
        	}        	
        	
            // Ids come from a counter that both GET and HEAD increase, and they are used only to
            // tie together the log lines of one request.
            long requestId = requestCounter;
            requestCounter++;
    
            boolean log = Logger2.isLoggable();
            if (log)
            {
            	Logger2.info("MediaProxyServlet", "======= NEW GET REQUEST: requestId=" + requestId);
            	logRequestHeaders("MediaProxyServlet", request, requestId);
            }
    
            // Only GET triggers the wake lock, because only GET streams a body that can take
            // minutes.
            HttpWakeLocks.getInstance().trigger();
            handleRequest(request, response, true, requestId);

            if (log) 
            {
                Logger2.info("MediaProxyServlet", "======= Returning from servlet GET request with code: " + response.getStatus() + ",  requestId=" + requestId);
                logResponseHeaders("MediaProxyServlet", response, requestId);
            }
        }
        catch (SecurityException e)
        {
            Logger2.error("MediaProxyServlet", "Security exception: " + e);
            // A SecurityException becomes a 403 instead of being thrown to the container.
            response.sendError(HttpURLConnection.HTTP_FORBIDDEN);
        }
        catch (OutOfMemoryError e)
        {
        	Logger2.error("MediaProxyServlet", "Out Of Memory Error: " + e.toString() + "\n" + Log.getStackTraceString(e));
        	// Out-of-memory errors set a user-visible message with code 1006 before being thrown
        	// again.
        	ContentApplication.setUserLevel("Gapless decoding error. Contact developer.", 1006);
        	if (debugLogging) 
        	{
        		Throwable t = e.getCause();
	        	if (t != null) Logger2.error("MediaProxyServlet", "  caused by: " + t.toString() + "\n" + Log.getStackTraceString(t));
        	}
    		throw e;
        }
        catch (EofException e)
        {
            // An EofException is logged only as a warning, then thrown again.
            Logger2.warn("MediaProxyServlet", "************ Exception in doGet: " + e);
            throw e;
        }
        catch (Throwable e)
        {
        	Logger2.error("MediaProxyServlet", "************ Exception in doGet: " + e.toString() + "\n" + Log.getStackTraceString(e));
            throw e;
        }
    }
    @Override
    protected void doHead(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        try
        {
            long requestId = requestCounter;
            requestCounter++;

            if (Logger2.isLoggable()) 
            {
            	Logger2.info("MediaProxyServlet", "======= NEW HEAD REQUEST: requestId=" + requestId);

            	logRequestHeaders("MediaProxyServlet", request, requestId);
            }

            // Same flow as GET, but with sendBody false, so the handler writes headers only.
            handleRequest(request, response, false, requestId);

            if (Logger2.isLoggable()) 
            {
                Logger2.info("MediaProxyServlet", "======= Returning from servlet HEAD request with code: " + response.getStatus() + ",  requestId=" + requestId);
                logResponseHeaders("MediaProxyServlet", response, requestId);
            }
        }
        catch (SecurityException e)
        {
            Logger2.error("MediaProxyServlet", "Security exception: " + e);
            response.sendError(HttpURLConnection.HTTP_FORBIDDEN);
        }
        catch (Throwable e)
        {
            Logger2.error("MediaProxyServlet", "************ Exception in doHead: " + e);
            throw e;
        }
    }
    /**
     * State of a single request. Range requests can be received concurrently,
     * so the request state is kept here rather than in instance variables of the servlet.
     */
    protected class StreamRequest
    {
        /**
         * Created once per request in handleRequest and passed to every step, including the
         * handlers, so concurrent requests never share fields.
         */
        public StreamRequest(long requestId, HttpServletRequest request, HttpServletResponse response)
        {
            this.requestId = requestId;
            this.request = request;
            this.response = response;
        }
        
        /**
         * The -2 values mark fields not yet read. checkStreamParams replaces them with the query
         * values, or with 0 when a parameter is absent.
         */
        String contentTypeName = FileFormat.UNKNOWN.name();
        int sampleSize = -2;
        int sampleRate = -2;
        int channels = -2;
        int gaplessDelay = 0;
        int blockSize = 0;
        String versionNumber = "";    
        HttpURLConnection connection;
        FileFormat contentType = FileFormat.UNKNOWN;
        
        long remainingBytes = -1L;
        long bytesSent = 0L;
        
        /**
         * The id of this request
         */
        long requestId;
        HttpServletRequest request;
        HttpServletResponse response;
    
        /**
         * Range requested by the player
         */
    	RangeHeader currentRange;
    	
    	RangeHeader unusedRange;
    
    	QueueItem currentItem;
    	
        InputStream inputStream;
        OutputStream outputStream;
        
        /**
         * This is what was actually sent by the server.
         * It can be null.
         */
        ContentRange fromServerRange;
        
        /**
         * Read by isPlayerExpectingMore, where null means no range went to the player.
         */
        ContentRange toPlayerRange;
        String mediaFileUrl;
        /**
         * Stream info of the current QueueItem
         */
        QueueItem.StreamInfo itemStatus;
    }
}
