/*
 * Base class for handlers that fetch remote media for a MediaProxyServlet and stream it to the
 * player. createSink builds the sink that decoded audio is written to. That sink is a StreamSink
 * on the request's output stream, wrapped in a GainWriter only when versionNumber is "rg" and gain
 * settings can be found or built; the settings are cached on the queue item. queryRemoteServer2
 * opens the remote connection, asks for data from an offset mapped from the player's range start,
 * and returns the HTTP status. Subclasses supply tag lookups, preconditions and decoding.
 */
package app.media.proxy;

import java.io.IOException;

import app.ContentApplication;
import app.http.RangeHeader;
import app.media.proxy.MediaProxyServlet.StreamRequest;
import app.model.QueueItem;
import app.settings.CastPreferences;
import app.util.Logger2;
import audio.output.ByteSink;
import audio.output.GainWriter;
import audio.output.StreamSink;

public abstract class BaseHandler
{
	private static final String LOG_TAG = "e";
	private static final boolean DEBUG = ContentApplication.assertionsEnabled();
	/**
	 * The servlet given at construction; getContext hands it to subclasses for opening connections
	 * and failing requests.
	 */
	private MediaProxyServlet owner;

	public BaseHandler(MediaProxyServlet context)
	{
		owner = context;
	}

	
	/**
	 * Both the output stream and the queue item must be set, or an IllegalStateException is
	 * thrown. Whenever no gain writer results, the item's cached gain data is cleared, so a later
	 * "rg" request rebuilds it instead of reusing it.
	 */
	protected ByteSink createSink(StreamRequest request)
	{
		ByteSink innerSink;
		ByteSink outerSink;
		
		if ( request.outputStream == null )	throw new IllegalStateException("null playeroutputstream");
		if ( request.currentItem == null )	throw new IllegalStateException("null queueItem");

		innerSink = new StreamSink(request.outputStream);

		GainWriter.GainSettings gain;
		if ( !request.versionNumber.equals("rg") )
			outerSink = null;
		else
		{
			// A non-null value here was stored on the item by an earlier call and is reused
			// without reading tags again.
			gain = request.currentItem.getDataSource();
			if ( gain == null )
			{
				// No cached gain data for this item, so build it from the tags
				CastPreferences.ReplayGainSettings settings = CastPreferences.getReplayGainSettings();
				// Tag values come from getTagValue, which yields null here unless a subclass
				// overrides it.
				gain = GainWriter.create(request.sampleSize,	
					getTagValue("REPLAYGAIN_TRACK_GAIN"), getTagValue("REPLAYGAIN_TRACK_PEAK"),
						getTagValue("REPLAYGAIN_ALBUM_GAIN"), getTagValue("REPLAYGAIN_ALBUM_PEAK"),
							settings.mode, settings.preamp, settings.fallbackPreamp, settings.preventClipping);
			}
			if ( gain == null )
				// No gain data available, so no gain is applied
				outerSink = null;
			else
			{
				// Post the above to the item so in next call it can be reused
				if ( request.currentItem != null )
				{
					request.currentItem.setDataSource(gain);
					request.currentItem.bindContext(ContentApplication.getAppContext());
				}
				outerSink = new GainWriter(gain, innerSink);
			}
		}
		
		// No gain applied, so clear the item's gain data.
		if ( outerSink == null )
		{
			if ( request.currentItem != null )
				request.currentItem.setDataSource(null);
		}
		
		// Return either the 'inner' or the 'outer' item.
		return (outerSink == null) ? innerSink : outerSink;
	}


	public MediaProxyServlet getContext()
	{
		return owner;
	}

	public String getTagValue(String tagName)
	{
		// Overridden only in handlers that read tags.
		return null;
	}
	
	protected boolean checkPreconditions(StreamRequest request) { return true; }

	protected boolean usesRangeRequest() { return true; }

	
	/**
	 * Returns -1 when the connection cannot be opened, 0 when request state is missing, and
	 * otherwise the HTTP response code.
	 */
	protected int queryRemoteServer2(StreamRequest request) throws IOException
	{
		if ( !getContext().openMediaConnection(request) )
			return -1;
		
		if ( request.itemStatus == null || request.currentRange == null || request.connection == null )
			{ ContentApplication.assertFail();	return 0; }

		if ( DEBUG )	Logger2.info(LOG_TAG, "queueItemStreamInfo.isInitialised()=" + request.itemStatus.hasDataRange());
		long mediaFileOffset;
		// Without a known data range the fetch starts at byte 0; otherwise playerToDataOffset maps
		// the player's range start to a remote data offset.
		if ( !request.itemStatus.hasDataRange() )
			mediaFileOffset = 0;
		else
		{
			ContentApplication.checkAssertion(request.currentRange.start != 0);
			mediaFileOffset = request.itemStatus.playerToDataOffset(request.currentRange.start);
		}

		if ( DEBUG )	Logger2.info(LOG_TAG, "mediaFileOffset=" + mediaFileOffset);
		if ( mediaFileOffset > 0 && Logger2.isEnabled() )
			Logger2.log("MPSH: queryRemoteServer(): mediaFileOffset=" + mediaFileOffset);
		RangeHeader rangeHeader = new RangeHeader(mediaFileOffset, null);
		String mediaServerRequestRangeHeaderValue = rangeHeader.toHeaderValue();
		if ( DEBUG )	Logger2.info(LOG_TAG, "mediaServerRequestRangeHeaderValue=" + mediaServerRequestRangeHeaderValue);
		// The Range header has to be set before getResponseCode is called; it is also kept in
		// request.unusedRange.
		request.connection.setRequestProperty(rangeHeader.getHeaderName(), mediaServerRequestRangeHeaderValue);
		request.unusedRange = rangeHeader;
		if ( DEBUG )	Logger2.info(LOG_TAG, "About to send HTTP request");
		// we go and get the response code so we can check its a 206 or 200
		int responseCode = request.connection.getResponseCode();
		if ( DEBUG )	Logger2.info(LOG_TAG, "Response code: " + responseCode);
		
		return responseCode;
	}
	
	protected abstract boolean decodeWithOffset(StreamRequest request, RangeHeader rangeHeader, boolean invalidProbe, QueueItem.StreamInfo queueItemStreamInfo, boolean invalidFormat) throws IOException;
}
