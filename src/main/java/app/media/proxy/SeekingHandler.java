/*
 * Adds sample-accurate seeking to handlers whose decoders deliver whole PCM frames.
 * queryRemoteServer2 maps the player's byte offset to a first sample index in
 * request.remainingBytes and a count of zero padding bytes in request.bytesSent.
 * connectToRemoteSeekPoint then estimates a remote byte offset, reconnects there and uses the
 * subclass's countSamples to check that the stream starts at or before that sample, retrying
 * closer to the data start. decodeFrames2 writes the padding and runs decodeFrames3 with a
 * processor that writes every frame or drops audio before the seek sample.
 */
package app.media.proxy;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import app.ContentApplication;
import app.http.RangeHeader;
import app.media.proxy.MediaProxyServlet.StreamRequest;
import app.model.QueueItem;
import app.util.Logger2;
import audio.output.ByteSink;
import valnoria.ByteRangeMatcher;
import media.format.AudioFormats;

public abstract class SeekingHandler extends TranscodeMediaProxyServlet
{
	private static final String LOG_TAG = Logger2.makeTag(SeekingHandler.class);
	private static final boolean DEBUG = ContentApplication.assertionsEnabled();
	/**
	 * Together with the block size, this sets how near the data start an estimated seek offset
	 * must be before it is moved to the start itself.
	 */
	private static int sampleByteScale = 10;
	
	/**
	 * Created by decodeFrames2; getBytesWritten asserts until then.
	 */
	private WritingProcessor processor = null;
	
	// Padding bytes written before the processor's output; added to the processor's byte count.
	private int extraBytesWritten = 0;

	
	/////////////////////////////////////////////////////////////////
	//////////////// SEEKING /////////////////////////////////////////
	/////////////////////////////////////////////////////////////////
	
	public SeekingHandler(MediaProxyServlet context)
	{
		super(context);
	}

	
	@Override
	protected int queryRemoteServer2(StreamRequest request) throws IOException
	{
		long trackOffset;
		
		if ( request.itemStatus == null )	{ ContentApplication.assertFail();	return 0; }
		
		if ( DEBUG )	Logger2.info(LOG_TAG, "queueItemStreamInfo.isInitialised()=" + request.itemStatus.hasDataRange());
		// With no known data range, the superclass's request is used unchanged and remainingBytes
		// and bytesSent are not set here.
		if ( !request.itemStatus.hasDataRange() )
			return super.queryRemoteServer2(request);
		else
		{
			if ( request.currentRange == null )	{ ContentApplication.assertFail();	return 0; }
			if ( DEBUG )	Logger2.info(LOG_TAG, "==== Seeking, requestId=" + request.requestId);
			
			// Calculate range start in the track 'virtual file' (WAV header + data).
			trackOffset = request.currentRange.start - request.itemStatus.playerStreamOffset;

			// skip the 44 byte WAV header
			if ( request.itemStatus.playerStreamOffset == 0 )
				trackOffset -= 44;
			
			if ( DEBUG )	Logger2.info(LOG_TAG, "  trackOffset=" + trackOffset);
			// A range start inside the 44-byte header or before the stream offset is rejected with
			// a 500 response and -1.
			if ( trackOffset < 0 )
			{
				Logger2.error(LOG_TAG, "Calculated track offset less than 0");
				getContext().failWithResponse(request, "Calculated track offset less than 0", 500);
				return -1;
			}
		}
		
		int totalBytesPerSample = AudioFormats.frameSize(request.channels, request.sampleSize);
		if ( DEBUG )	Logger2.info(LOG_TAG, "  bytesPerSample=" + totalBytesPerSample);
		
		// Calculate first sample & extra bytes from beginning of sample required.(we only handle whole samples)
		long firstSampleIdx = trackOffset / totalBytesPerSample;
		// Example with a frame size of 4: trackOffset 1002 gives sample 250 with remainder 2.
		// Seeking therefore starts at sample 251, and 4 - 2 = 2 zero bytes fill offsets 1002 and
		// 1003, so sample 251 lands at 1004.
		long seekFirstSampleExtraBytes = trackOffset % totalBytesPerSample;
		if ( DEBUG )	Logger2.info(LOG_TAG, "    remainder=" + seekFirstSampleExtraBytes );
		if ( seekFirstSampleExtraBytes > 0 )
		{
			++firstSampleIdx;
			seekFirstSampleExtraBytes = totalBytesPerSample - seekFirstSampleExtraBytes;
		}
		if ( DEBUG )	Logger2.info(LOG_TAG, "  firstSample=" + firstSampleIdx);
		// These fields carry the seek to decodeFrames2: remainingBytes as the first sample index
		// and bytesSent as the padding count.
		request.remainingBytes = firstSampleIdx;
		request.bytesSent = seekFirstSampleExtraBytes;
		if ( DEBUG )	Logger2.info(LOG_TAG, "    seekFirstSampleExtraBytes=" + request.bytesSent);
		
		return connectToRemoteSeekPoint(request, totalBytesPerSample, firstSampleIdx);
	}
	

	@Override
	protected long getBytesWritten()
	{
		// Padding bytes are added separately because they go straight to the output stream,
		// outside the processor.
		if ( processor != null )
			return processor.getBytesWritten() + extraBytesWritten;
		else		{ ContentApplication.assertFail();	return 0; }
	}
	
	
	@Override
	protected boolean decodeFrames2(StreamRequest request) throws IOException
	{
		if ( request.inputStream == null || request.outputStream==null )		{ ContentApplication.assertFail();	return false; }

		ByteSink sink = createSink(request);
		
		// A negative index means no seek, so every frame is written whole.
		if ( request.remainingBytes < 0 )
			processor = new WritingProcessor(sink);
		else
		{
			int totalBytesPerSample = AudioFormats.frameSize(request.channels, request.sampleSize);

			if ( DEBUG )
			{
				Logger2.info(LOG_TAG, "Creating SeekingPCMProcessor, requestId=" + request.requestId);
				Logger2.info(LOG_TAG, "  seekFirstSampleIdx=" + request.remainingBytes);
				Logger2.info(LOG_TAG, "  totalBytesPerSample=" + totalBytesPerSample);
			}
			// Padding goes directly to request.outputStream rather than the sink, so it bypasses
			// any gain writer. The post-decrement leaves bytesSent at -1.
			if ( request.bytesSent > 0 )
			{
				while ( request.bytesSent-- > 0 )
				{
					if ( DEBUG )	Logger2.verbose(LOG_TAG, "Writing extra byte");
					request.outputStream.write(0);
					++extraBytesWritten;
				}
			}
			
			// The processor drops audio before the index and trims the frame that contains it.
			processor = new SeekingProcessor(sink, request.remainingBytes, totalBytesPerSample);
		}
		
		decodeFrames3(processor, request);

		return true;
	}
	
	
	/**
	 * Returns 206 when the current connection's stream is accepted, -1 on a failed connection or
	 * missing state, and any other response code as received. At most five connections are opened,
	 * and each one answered with 206 replaces request.inputStream.
	 */
	protected int connectToRemoteSeekPoint(StreamRequest request, int totalBytesPerSample, long sampleSeekIdx) throws IOException
	{
		if ( DEBUG )	Logger2.info(LOG_TAG, "connectToRemoteFileForSeeking(): sampleSeekIdx=" + sampleSeekIdx + ", requestId=" + request.requestId);
		QueueItem.StreamInfo streamInfo = request.itemStatus;
		if ( streamInfo == null )	{ ContentApplication.assertFail();	return -1; }
		
		// estimate the seek point by interpolating over the remote file's data range
		long lastSampleIdx = Math.max(streamInfo.totalSamples - 1, 1);
		long mediaFileOffset = request.itemStatus.dataOffset + request.itemStatus.dataSize * sampleSeekIdx / lastSampleIdx;
		if ( DEBUG )
		{
			Logger2.info(LOG_TAG, "Calculating estimated seek point in remote file");
			Logger2.info(LOG_TAG, "   wantedSample/totalSamples=" + sampleSeekIdx + "/" + request.itemStatus.totalSamples);
			Logger2.info(LOG_TAG, "   remote file offset+size=" + request.itemStatus.dataOffset + "+" + request.itemStatus.dataSize);
			Logger2.info(LOG_TAG, "   estimated seek point in remote file=" + mediaFileOffset);
			Logger2.info(LOG_TAG, "mediaFileOffset=" + mediaFileOffset);
		}
		
		int tryIdx = 0;
		while ( true )
		{
			int tryNum = tryIdx + 1;
			if ( tryIdx > 4 )
				return 206;
			if ( !getContext().openMediaConnection(request) )
				return -1;
			if ( request.connection == null )	{ ContentApplication.assertFail();	return -1; }
			
			long dataOffset = request.itemStatus.dataOffset;
			// An estimate within loadAttempts * bytesPerSample * 20 bytes of the data start is
			// moved to the start; with loadAttempts 4096 and 4 bytes per sample, that distance is
			// 327,680 bytes.
			if ( mediaFileOffset < request.itemStatus.loadAttempts * totalBytesPerSample * (sampleByteScale * 2) + dataOffset )
			{
				if ( DEBUG )	Logger2.info(LOG_TAG, "Moving mediaFileOffset to remoteFileDataOffset cos we're close to it anyway: mediaFileOffset=" + dataOffset);
				mediaFileOffset = dataOffset;
			}
			if ( mediaFileOffset < request.itemStatus.dataOffset )
			{
				ContentApplication.assertFail();
				mediaFileOffset = request.itemStatus.dataOffset;
			}
			
			RangeHeader rangeHeader = new RangeHeader(mediaFileOffset, null);
			String mediaServerRequestRangeHeaderValue = rangeHeader.toHeaderValue();
			if ( DEBUG )	Logger2.info(LOG_TAG, "   seeking...mediaServerRequestRangeHeaderValue=" + mediaServerRequestRangeHeaderValue);
			request.connection.setRequestProperty(rangeHeader.getHeaderName(), mediaServerRequestRangeHeaderValue);
			request.unusedRange = rangeHeader;
			if ( DEBUG )	Logger2.info(LOG_TAG, "About to send HTTP request: tryNum=" + tryNum);
			int responseCode = request.connection.getResponseCode();
			if ( DEBUG )	Logger2.info(LOG_TAG, "Response code: " + responseCode);
			// A non-206 reply is returned without touching request.inputStream.
			if ( responseCode != 206 )
				return responseCode;
			
			// replace any previous stream with the one from this connection
			InputStream oldStream = request.inputStream;
			if ( oldStream != null )
			{
				try {
					oldStream.close();
				}
				catch(Exception x) {
					if ( DEBUG )	Logger2.error(LOG_TAG, "Exception: " + x);
				}
				request.inputStream = null;
			}
			request.inputStream = new BufferedInputStream(request.connection.getInputStream());
			
			// A stream starting at the data start holds every sample, so no count is needed.
			if ( mediaFileOffset <= request.itemStatus.dataOffset )
			{
				if ( DEBUG )	Logger2.info(LOG_TAG, "mediaFileOffset == remoteFileDataOffset so stream MUST contain our sample");
				return 206;
			}
			
			// If the new stream reaches a sample at or before the wanted one, the connection is
			// kept.
			long nextSampleInStream = countSamples(request);
			if ( DEBUG )	Logger2.info(LOG_TAG, "nextSampleInStream=" + nextSampleInStream);
			if ( nextSampleInStream <= sampleSeekIdx )
				break;
			
			if ( DEBUG )	Logger2.info(LOG_TAG, "Stream does not contain our sample so calculate another Range to try: tryNum=" + tryNum);
			// On the fourth try the offset falls back to the data start, which the next pass
			// accepts without counting if the server answers 206.
			if ( tryNum == 4 )
			{
				if ( DEBUG )	Logger2.info(LOG_TAG, "   we're on our last try so just set offset to zero");
				mediaFileOffset = request.itemStatus.dataOffset;
			}
			else
			{
				// Backs off by two thirds of the miss plus a quarter of it per try. Example: next
				// sample 260,000, wanted 250,000 and 4 bytes per sample give 40,000 missed bytes;
				// on try 1 the offset moves back 26,666 + 10,000 = 36,666 bytes, but never before
				// the data start.
				long missedBytes = (nextSampleInStream - sampleSeekIdx) * totalBytesPerSample;
				if ( DEBUG )	Logger2.info(LOG_TAG, "   missed by " + missedBytes + " uncompressed bytes");
				long newOffset = mediaFileOffset - (2L * missedBytes / 3L + missedBytes * tryNum / 4L);
				mediaFileOffset = Math.max(request.itemStatus.dataOffset, newOffset);
			}
			if ( DEBUG )	Logger2.info(LOG_TAG, "    new mediaFileOffset=" + mediaFileOffset);
			tryIdx = tryNum;
		}
		
		if ( DEBUG )	Logger2.info(LOG_TAG, "   the stream contains our sample so just continue with the current connection");
		return 206;
	}
	
	
	protected abstract boolean decodeFrames3(ByteRangeMatcher processor, StreamRequest request) throws IOException;
	protected abstract long countSamples(StreamRequest request);
	
	
	/**
	 * Writes every frame to the sink whole, counts its bytes and always returns true.
	 */
	public class WritingProcessor implements ByteRangeMatcher
	{
		protected ByteSink stream;
		protected long bytesWritten = 0;
		
		public WritingProcessor(ByteSink sink)
		{
			stream = sink;
		}
		
		@Override
		public boolean matchRange(byte[] data, int length, long firstSampleIdx, long numSamples) throws IOException
		{
			stream.write(data, 0, length);
			bytesWritten += length;
			return true;
		}

		public long getBytesWritten()
		{
			return bytesWritten;
		}
	}
	

	public class SeekingProcessor extends WritingProcessor
	{
		private boolean firstSampleFound = false;
		private long seekFirstSampleIdx;
		private int bytesPerSample;

		public SeekingProcessor(ByteSink sink, long idx, int rate)
		{
			super(sink);
			seekFirstSampleIdx = idx;
			bytesPerSample = rate;
		}

		@Override
		public boolean matchRange(byte[] data, int length, long frameFirstSampleIdx, long numSamples) throws IOException
		{
			// Skip frames before the seek point and trim the frame containing it
			if ( frameFirstSampleIdx >= seekFirstSampleIdx )
			{
				// Log if the first frame written doesn't start exactly where we expect it to
				if ( !firstSampleFound && frameFirstSampleIdx != seekFirstSampleIdx )
					Logger2.error(LOG_TAG, "Missed seekFirstSampleIdx=" + seekFirstSampleIdx + " frameFirstSampleIdx=" + frameFirstSampleIdx);
				// Once set, firstSampleFound only stops the mismatch from being logged again.
				firstSampleFound = true;
				stream.write(data, 0, length);
				bytesWritten += length;
				return true;
			}
			else
			{
				// Frames that end before the seek sample give sampleOffset >= numSamples and are
				// skipped. Example: seeking to 250,000 in a frame starting at 249,856 with 4096
				// samples and 4 bytes per sample gives sampleOffset 144, so writing starts at byte
				// 576.
				int sampleOffset = (int)(seekFirstSampleIdx - frameFirstSampleIdx);
				if ( sampleOffset > 0 )
				{
					if ( sampleOffset < numSamples )
					{
						// we're on the correct frame, so write the frame from this offset onwards
						int byteStart =  bytesPerSample * sampleOffset;
						int numBytesToWrite = length - byteStart;
						
						if ( DEBUG )	Logger2.verbose(LOG_TAG, "Found first sample within frame: sampleOffset=" + sampleOffset + ", byteOffset=" + byteStart);
						
						if ( DEBUG )	Logger2.verbose(LOG_TAG, "    len=" + length + ", frame.header.sampleNumber=" + frameFirstSampleIdx
								+ ", numBytesToWrite= " + numBytesToWrite );

						stream.write(data, byteStart, numBytesToWrite);
						bytesWritten += numBytesToWrite;
						firstSampleFound = true;
					}
				}
				return true;
			}
		}
	}
}
