/*
 * Decodes a FLAC stream into PCM frames for the seeking pipeline inherited from SeekingHandler.
 * One decoder is created lazily and shared. prepareDecoder reads and validates the metadata
 * through it, recording the total sample count and the fixed block size. decodeFrames3 then
 * decodes the remaining frames through the same decoder, giving each frame's bytes and sample
 * position to a ByteRangeMatcher. countSamples runs a separate decoder on the current input stream
 * to see which sample position its frames reach, which the seek logic uses to test a remote
 * offset.
 */
package app.media.proxy;

import java.io.IOException;
import java.io.InputStream;

import app.ContentApplication;
import app.media.proxy.MediaProxyServlet.StreamRequest;
import app.model.QueueItem;
import app.util.Logger2;
import valnoria.ByteRangeMatcher;

import flac.PCMProcessor;
import org.jflac.FrameListener;
import org.jflac.frame.Frame;
import org.jflac.metadata.Metadata;

import flac.StreamInfo;
import org.jflac.metadata.VorbisComment;
import org.jflac.util.ByteData;

public class FlacHandler extends SeekingHandler
{
	private static final String LOG_TAG = Logger2.makeTag(FlacHandler.class);
	private static final boolean DEBUG = ContentApplication.assertionsEnabled();
	/**
	 * Multiplier applied to a frame's block size when SampleCounter records a sample position.
	 */
	private static int sampleByteScale = 10;
	
	private flac.FLACDecoder frameDecoder = null;			// reuse this decoder between prepareDecoder() and decodeFrames3()
	private VorbisComment vorbisComment;
	/**
	 * Stays -1 until prepareDecoder accepts a STREAMINFO block; getRemoteSampleCount returns it as
	 * is.
	 */
	private long totalSamples = -1;
	
	
	public FlacHandler(MediaProxyServlet context)
	{
		super(context);
	}

	
	/**
	 * Rebuilds a StreamInfo from the request's rate, channels and sample size and the item's
	 * totalSamples. It passes loadAttempts, which prepareDecoder set to the block size, twice.
	 * Returns null when the item status is missing.
	 */
	private StreamInfo buildStreamInfo(StreamRequest request)
	{
		QueueItem.StreamInfo streamInfo = request.itemStatus;
		if ( streamInfo == null )	{ ContentApplication.assertFail();	return null; }

		return new StreamInfo(true, streamInfo.loadAttempts, streamInfo.loadAttempts,
			 0, 0, request.sampleRate, request.channels, request.sampleSize, streamInfo.totalSamples);
	}


	/**
	 * The decoder is created on the first call only; later calls return that instance and ignore
	 * the stream argument, so it stays bound to the first input stream it was given.
	 */
	private flac.FLACDecoder getFrameDecoder(InputStream inputStream)
	{
		if ( frameDecoder == null )
		{
			frameDecoder =  new flac.FLACDecoder(inputStream);
			if ( DEBUG )
			{
				// log Flac library frame errors
				frameDecoder.addFrameListener(new FrameListener() {
					public void processFrame(Frame frame)			{ }
					public void processMetadata(Metadata metadata)		{ }
					public void processError(String error)		{
						Logger2.error(LOG_TAG, "Frame error: " + error); } });
			}
		}
		return frameDecoder;
	}

	
	@Override
	public String getTagValue(String tagName)
	{
		if ( vorbisComment != null )
		{
			// Returns the first value stored under the name, or null when there is no comment
			// block or no value.
			String[] vals = vorbisComment.getCommentByName(tagName);
			if ( vals.length > 0 )
				return vals[0];
		}
		return null;
	}


	@Override
	protected long getRemoteDataOffset()
	{
		// Bytes read so far by the shared decoder, which prepareDecoder or decodeFrames3 must have
		// created.
		if ( frameDecoder == null )		{ ContentApplication.assertFail();	return 0; }
		return frameDecoder.getTotalBytesRead();
	}

	
	@Override
	protected long getRemoteSampleCount(StreamRequest request)
	{
		return totalSamples;
	}

	
	@Override
	protected boolean isDecodeComplete()
	{
		if ( frameDecoder == null )		{ ContentApplication.assertFail();	return false; }
		return frameDecoder.isEOF();
	}

	
	@Override
	public boolean prepareDecoder(StreamRequest request) throws IOException
	{
		if ( request.inputStream == null || request.itemStatus == null )		{ ContentApplication.assertFail();	return getContext().fail(request, "Internal error (3)"); }

		// initial part of decoding is to read in & check the header
		flac.FLACDecoder frameDecoder = getFrameDecoder(request.inputStream);
		
		// read in metadata & check its all ok
		StreamInfo streamInfo = null;
		// Reading metadata advances the shared decoder, so decodeFrames3 later continues from
		// where this reading stopped.
		Metadata[] metadata = frameDecoder.readMetadata();
		if ( DEBUG )	Logger2.info(LOG_TAG, "After reading metadata from FLAC, input stream pos=" + frameDecoder.getTotalBytesRead() + ", requestId=" + request.requestId);
		// Scanning stops early only when the comment block comes after the STREAMINFO entry. Otherwise
		// every entry is examined, and the last STREAMINFO seen wins.
		for ( int ii=0, len=metadata.length; ii < len; ii++ )
		{
			Metadata metaItem = metadata[ii];
			
			if ( metaItem instanceof StreamInfo )
				streamInfo = (StreamInfo)metaItem;
			
			else if ( metaItem instanceof VorbisComment )
			{
				vorbisComment = (VorbisComment)metaItem;
				
				if ( streamInfo != null )
					break;
			}
		}

		if ( streamInfo == null )								{ return getContext().fail(request, "Failed to find STREAMINFO block"); }
		if ( streamInfo.getTotalSamples() <= 0 )				{ return getContext().fail(request, "STREAMINFO block missing total samples"); }
		// Only files whose min and max block sizes match are accepted. The block size is stored below as
		// loadAttempts.
		if ( streamInfo.getMinBlockSize() != streamInfo.getMaxBlockSize() )		{ return getContext().fail(request, "Variable blocksize FLAC files not supported"); }

		// The stream must match the rate, bit depth and channel count the request was set up with,
		// because the seek code sizes samples from the request's channels and sample size.
		if ( streamInfo.getSampleRate() != request.sampleRate ) 		{ return getContext().fail(request, "Sample rate mismatch"); }
		if ( streamInfo.getBitsPerSample() != request.sampleSize )		{ return getContext().fail(request, "Sample size mismatch"); }
		if ( streamInfo.getChannels() != request.channels )			{ return getContext().fail(request, "Num channels mismatch"); }
		
		totalSamples = streamInfo.getTotalSamples();
		// The block size is kept in loadAttempts so that buildStreamInfo and the seek-point
		// snapping in connectToRemoteSeekPoint can use it.
		request.itemStatus.loadAttempts = streamInfo.getMaxBlockSize();
		
		return true;
	}

	
	@Override
	protected boolean decodeFrames3(final ByteRangeMatcher matcher, StreamRequest request) throws IOException
	{
		if ( DEBUG )	Logger2.info(LOG_TAG, "Entered decodeFrames()");
		if ( request.inputStream == null || request.outputStream==null )		{ ContentApplication.assertFail();	return false; }

		flac.FLACDecoder frameDecoder = getFrameDecoder(request.inputStream);		// get decoder instance already used in prepareDecoder()
		// When the decoder has no STREAMINFO for this stream, one is rebuilt from the request and
		// item status so frames can still be decoded.
		if ( frameDecoder.getStreamInfo() == null )
		{
			StreamInfo streamInfo = buildStreamInfo(request);
			if ( streamInfo == null )		{ ContentApplication.assertFail();	return false; }  // shouldn't have got this far if we can't build stream info
			frameDecoder.setStreamInfo(streamInfo);
		}
		
		// Registers a processor that hands each decoded frame's byte data, length, first sample
		// number and block size to the matcher, and returns the matcher's result.
		frameDecoder.addPCMProcessor(new PCMProcessor() {
			public void processStreamInfo(StreamInfo streamInfo) { }
			public boolean processPCM(Frame frame, ByteData subframes) throws IOException
			{
				return matcher.matchRange(subframes.getData(), subframes.getLen(), frame.header.sampleNumber, frame.header.blockSize);
			}
		});

		if ( DEBUG )	Logger2.info(LOG_TAG, "  about to start decoding");
		// Decodes from the shared decoder's current position; each frame reaches the processor
		// registered above.
		frameDecoder.decodeFrames();
		if ( DEBUG )	Logger2.info(LOG_TAG, "  finished decoding");

		return true;
	}
	
	
	@Override
	protected long countSamples(StreamRequest request)
	{
		if ( request.inputStream == null )		{ ContentApplication.assertFail();	return -1; }
		StreamInfo streamInfo = buildStreamInfo(request);
		if ( streamInfo == null )		{ ContentApplication.assertFail();	return -1; }  // shouldn't have got this far if we can't build stream info

		// A fresh decoder is used rather than the shared one, and it is given the rebuilt stream
		// info because it has read no metadata of its own.
		flac.FLACDecoder frameDecoder = new flac.FLACDecoder(request.inputStream);
		frameDecoder.setStreamInfo(streamInfo);
		SampleCounter sampleCounter = new SampleCounter();
		frameDecoder.addPCMProcessor(sampleCounter);
		if ( DEBUG )
		{
			// log Flac library frame errors
			frameDecoder.addFrameListener(new FrameListener() {
				public void processFrame(Frame frame)			{ }
				public void processMetadata(Metadata metadata)		{ }
				public void processError(String error)
				{
					Logger2.error(LOG_TAG, "Frame error: " + error);
				}
			});
		}

		// A decoding error yields -1, which connectToRemoteSeekPoint treats as at or before any
		// wanted sample, so it keeps the current connection.
		try {
			frameDecoder.decodeFrames();
		}
		catch(IOException x) {
			Logger2.error(LOG_TAG, "Error decoding frames: " + x);
			return -1;
		}

		// Stays -1 when no frame reached the counter.
		return sampleCounter.getLastSample();
	}

	
	/**
	 * Records a position from each frame it receives, so getLastSample reflects the last frame
	 * processed.
	 */
	public class SampleCounter implements PCMProcessor
	{
		private long	lastSample = -1;
		
		public SampleCounter()
		{
		}
		
		@Override
		public void processStreamInfo(StreamInfo streamInfo)
		{
		}
		
		@Override
		public boolean processPCM(Frame frame, ByteData subframes)
		{
			// For example, a frame starting at sample 8192 with block size 4096 gives 8192 + 4096
			// * 10 = 49152.
			lastSample = frame.header.sampleNumber + (frame.header.blockSize * sampleByteScale);
			return false;
		}

		
		/**
		 *  @return  sample number computed from the last frame processed
		 */
		public long getLastSample()
		{
			return lastSample;
		}
	}
}
