package app.media.proxy;

import java.io.IOException;
import java.io.InputStream;

import app.ContentApplication;
import app.media.proxy.MediaProxyServlet.StreamRequest;
import app.model.QueueItem;
import app.util.Logger2;
import valnoria.ByteRangeMatcher;

import qc.i_2;

import tc.j_2;
import tc.l_2;

/**
 * Streams FLAC audio for the seeking handler, keeping one shared frame decoder across
 * prepareDecoder() and decodeFrames3().
 */
public class FlacHandler extends SeekingHandler
{
	private static final String LOG_TAG = Logger2.makeTag(FlacHandler.class);
	private static final boolean DEBUG = ContentApplication.assertionsEnabled();
	private static int sampleByteScale = 10;
	
	private qc.c_2 frameDecoder = null;			// reuse this decoder between prepareDecoder() and decodeFrames3()
	private l_2 vorbisComment;
	private long totalSamples = -1;
	
	
	public FlacHandler(MediaProxyServlet context)
	{
		super(context);
	}

	
	private j_2 buildStreamInfo(StreamRequest request)
	{
		QueueItem.StreamInfo streamInfo = request.itemStatus;
		if ( streamInfo == null )	{ ContentApplication.assertFail();	return null; }

		return new j_2(true, streamInfo.loadAttempts, streamInfo.loadAttempts,
			 0, 0, request.sampleRate, request.channels, request.sampleSize, streamInfo.lastErrorTime);
	}


	/**
	 * Creates the decoder on first use and returns the same instance afterwards. The stream passed
	 * on later calls is ignored, so the decoder stays bound to the first stream it was given.
	 */
	private qc.c_2 getFrameDecoder(InputStream inputStream)
	{
		if ( frameDecoder == null )
		{
			frameDecoder =  new qc.c_2(inputStream);
			if ( DEBUG )
			{
				// log Flac library frame errors
				frameDecoder.a(new qc.f_2() {
					public void b(rc.j_2 frame)			{ }
					public void c(tc.e_2 metadata)		{ }
					public void a(String error)		{
						Logger2.error(LOG_TAG, "Frame error: " + error); } });
			}
		}
		return frameDecoder;
	}

	
	@Override
	public String getTagValue(String tagName)
	{
		// Tags exist only after prepareDecoder has stored the comment block. Only the first value
		// of a repeated tag is returned, and null when there is none.
		if ( vorbisComment != null )
		{
			String[] vals = vorbisComment.b(tagName);
			if ( vals.length > 0 )
				return vals[0];
		}
		return null;
	}


	@Override
	protected long getRemoteDataOffset()
	{
		if ( frameDecoder == null )		{ ContentApplication.assertFail();	return 0; }
		return frameDecoder.i();
	}

	
	@Override
	protected long getRemoteSampleCount(StreamRequest request)
	{
		// Stays -1 until prepareDecoder succeeds.
		return totalSamples;
	}

	
	@Override
	protected boolean isDecodeComplete()
	{
		if ( frameDecoder == null )		{ ContentApplication.assertFail();	return false; }
		return frameDecoder.j();
	}

	
	@Override
	public boolean prepareDecoder(StreamRequest request) throws IOException
	{
		if ( request.inputStream == null || request.itemStatus == null )		{ ContentApplication.assertFail();	return getContext().fail(request, "Internal error (3)"); }

		// initial part of decoding is to read in & check the header
		qc.c_2 frameDecoder = getFrameDecoder(request.inputStream);
		
		// read in metadata & check its all ok
		j_2 streamInfo = null;
		tc.e_2[] metadata = frameDecoder.l();
		if ( DEBUG )	Logger2.info(LOG_TAG, "After reading metadata from FLAC, input stream pos=" + frameDecoder.i() + ", requestId=" + request.requestId);
		// Scanning stops early only when the comment block comes after the j_2 entry. Otherwise
		// every entry is examined, and the last j_2 seen wins.
		for ( int ii=0, len=metadata.length; ii < len; ii++ )
		{
			tc.e_2 metaItem = metadata[ii];
			
			if ( metaItem instanceof j_2 )
				streamInfo = (j_2)metaItem;
			
			else if ( metaItem instanceof l_2 )
			{
				vorbisComment = (l_2)metaItem;
				
				if ( streamInfo != null )
					break;
			}
		}

		if ( streamInfo == null )								{ return getContext().fail(request, "Failed to find STREAMINFO block"); }
		// A count of zero or less is rejected, so totalSamples is positive whenever this method
		// returns true.
		if ( streamInfo.g() <= 0 )				{ return getContext().fail(request, "STREAMINFO block missing total samples"); }
		// Only files whose d() and e() values match are accepted. e() is stored below as
		// loadAttempts.
		if ( streamInfo.d() != streamInfo.e() )		{ return getContext().fail(request, "Variable blocksize FLAC files not supported"); }

		// The output format was already taken from the request, so the file must match it exactly
		// on rate, sample size and channels.
		if ( streamInfo.f() != request.sampleRate ) 		{ return getContext().fail(request, "Sample rate mismatch"); }
		if ( streamInfo.b() != request.sampleSize )		{ return getContext().fail(request, "Sample size mismatch"); }
		if ( streamInfo.c() != request.channels )			{ return getContext().fail(request, "Num channels mismatch"); }
		
		totalSamples = streamInfo.g();
		// buildStreamInfo and the offset snapping in SeekingHandler.connectToRemoteSeekPoint both
		// read this value back.
		request.itemStatus.loadAttempts = streamInfo.e();
		
		return true;
	}

	
	@Override
	protected boolean decodeFrames3(final ByteRangeMatcher matcher, StreamRequest request) throws IOException
	{
		if ( DEBUG )	Logger2.info(LOG_TAG, "Entered decodeFrames()");
		if ( request.inputStream == null || request.outputStream==null )		{ ContentApplication.assertFail();	return false; }

		qc.c_2 frameDecoder = getFrameDecoder(request.inputStream);		// get decoder instance already used in prepareDecoder()
		// When the decoder has no h() value for this stream, one is rebuilt from the request and
		// item status so frames can still be decoded.
		if ( frameDecoder.h() == null )
		{
			j_2 streamInfo = buildStreamInfo(request);
			if ( streamInfo == null )		{ ContentApplication.assertFail();	return false; }  // shouldn't have got this far if we can't build stream info
			frameDecoder.q(streamInfo);
		}
		
		// Every decoded frame is handed to the matcher, and its result is returned to the decoder.
		frameDecoder.b(new i_2() {
			public void a(j_2 streamInfo) { }
			public boolean b(rc.j_2 frame, uc.b_2 subframes) throws IOException
			{
				return matcher.matchRange(subframes.c(), subframes.d(), frame.a.g, frame.a.a);
			}
		});

		if ( DEBUG )	Logger2.info(LOG_TAG, "  about to start decoding");
		frameDecoder.f();
		if ( DEBUG )	Logger2.info(LOG_TAG, "  finished decoding");

		return true;
	}
	
	
	@Override
	protected long countSamples(StreamRequest request)
	{
		if ( request.inputStream == null )		{ ContentApplication.assertFail();	return -1; }
		j_2 streamInfo = buildStreamInfo(request);
		if ( streamInfo == null )		{ ContentApplication.assertFail();	return -1; }  // shouldn't have got this far if we can't build stream info

		// A separate decoder is used so the shared frameDecoder is not bound to this stream.
		qc.c_2 frameDecoder = new qc.c_2(request.inputStream);
		frameDecoder.q(streamInfo);
		SampleCounter sampleCounter = new SampleCounter();
		frameDecoder.b(sampleCounter);
		if ( DEBUG )
		{
			// log Flac library frame errors
			frameDecoder.a(new qc.f_2() {
				public void b(rc.j_2 frame)			{ }
				public void c(tc.e_2 metadata)		{ }
				public void a(String error)
				{
					Logger2.error(LOG_TAG, "Frame error: " + error);
				}
			});
		}

		// A decoding failure is reported as -1, the same value returned when no frame was seen.
		try {
			frameDecoder.f();
		}
		catch(IOException x) {
			Logger2.error(LOG_TAG, "Error decoding frames: " + x);
			return -1;
		}

		return sampleCounter.getLastSample();
	}

	
	/**
	 * Records a sample position from each frame it receives and returns false to the decoder every
	 * time.
	 */
	public class SampleCounter implements i_2
	{
		private long	lastSample = -1;
		
		public SampleCounter()
		{
		}
		
		@Override
		public void a(j_2 streamInfo)
		{
		}
		
		@Override
		public boolean b(rc.j_2 frame, uc.b_2 subframes)
		{
			lastSample = frame.a.g + (frame.a.a * sampleByteScale);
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
