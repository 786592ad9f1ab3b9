/*
 * Streams a remote file through an AudioTranscoder, which reads the media URL itself and writes to
 * the player's output stream, so this handler makes no Range request. checkPreconditions turns the
 * player's requested byte offset into a first sample index stored in request.remainingBytes.
 * decodeFrames2 then decodes from that sample or from the start. The transcoder is created once,
 * by prepareDecoder or else by decodeFrames2, and the byte, progress and completion queries all
 * read from it.
 */
package app.media.proxy;

import java.io.IOException;

import app.ContentApplication;
import app.audio.AudioTranscoder;
import app.media.Item2;
import app.media.proxy.MediaProxyServlet.StreamRequest;
import app.model.QueueItem;
import app.util.Logger2;
import media.format.AudioFormats;

public class PcmHandler extends TranscodeMediaProxyServlet
{
	private static final boolean DEBUG = ContentApplication.assertionsEnabled();
	/**
	 * Null until prepareDecoder or decodeFrames2 creates it; the query methods assert if called
	 * earlier.
	 */
	AudioTranscoder pcmStream;

	public PcmHandler(MediaProxyServlet context)
	{
		super(context);
	}

	/**
	 * Fails the request and returns null when the URL, output stream or queue item is missing. The
	 * remote size is the current playback item's size, or Long.MAX_VALUE when there is none.
	 */
	private AudioTranscoder createSeekingProcessor(StreamRequest request)
	{
		if ( request.mediaFileUrl == null || request.outputStream==null  || request.currentItem == null )
		{
			getContext().fail(request, "Internal error (256sd)");
			return null;
		}
		
		String transcoderType = AudioTranscoder.mimeTypeFor(request.contentType);
		Item2 item = request.currentItem.getPlaybackSource().getCurrent();
		long remoteSize = item != null ? item.getSize() : Long.MAX_VALUE;
		return new AudioTranscoder(request.mediaFileUrl, transcoderType, remoteSize, request.sampleRate, request.channels, request.outputStream);
	}

	
	@Override
	protected boolean checkPreconditions(StreamRequest request)
	{
		long trackOffset;
		
		QueueItem.StreamInfo streamInfo = request.itemStatus;
		if ( streamInfo == null )	{ ContentApplication.assertFail();	getContext().fail(request, "Internal error (jkgfdl49)");	return false; }
		
		// Without a known data range, remainingBytes becomes -1, which decodeFrames2 treats as
		// decoding everything.
		if ( !streamInfo.hasDataRange() )
		{
			request.remainingBytes = -1;
			return true;
		}
		
		else
		{
			if ( request.currentRange == null )	{ ContentApplication.assertFail();	getContext().fail(request, "Internal error (jkgfdsf789)");	return false; }
			// Calculate range start in the track 'virtual file' (WAV header + data).
			trackOffset = request.currentRange.start - streamInfo.playerStreamOffset;

			// skip the 44 byte WAV header
			if ( streamInfo.playerStreamOffset == 0 )
				trackOffset -= 44;
			
			if ( DEBUG )	Logger2.info("MPServletMediaCodecTH", "  trackOffset=" + trackOffset);
			if ( trackOffset < 0 )
			{
				Logger2.error("MPServletMediaCodecTH", "Calculated track offset less than 0");
				getContext().failWithResponse(request, "Calculated track offset less than 0", 500);
				return false;
			}
		}
		
		int totalBytesPerSample = AudioFormats.frameSize(request.channels, request.sampleSize);
		if ( DEBUG )	Logger2.info("MPServletMediaCodecTH", "  bytesPerSample=" + totalBytesPerSample);
		// remainingBytes holds a sample index, not a byte count. With range start 1045, stream
		// offset 0 and a frame size of 4: 1045 - 44 = 1001, and 1001 / 4 = 250, dropping the
		// partial sample.
		long firstSampleIdx = trackOffset / totalBytesPerSample;
		if ( DEBUG )	Logger2.info("MPServletMediaCodecTH", "  firstSample=" + firstSampleIdx);
		request.remainingBytes = firstSampleIdx;

		return true;
	}

	
	@Override
	protected boolean usesRangeRequest()
	{
		return false;
	}

	
	@Override
	protected long getBytesWritten()
	{
		if ( pcmStream == null )		{ ContentApplication.assertFail(); return 0; }
		return pcmStream.getBytesWritten();
	}

	
	@Override
	protected long getRemoteDataOffset()
	{
		if ( pcmStream == null )	{ ContentApplication.assertFail();	return 0; }
		return pcmStream.getBytesRead();
	}
	
	
	@Override
	protected long getRemoteSampleCount(StreamRequest request)
	{
		QueueItem queueItem = request.currentItem;
		if ( queueItem == null )		{ ContentApplication.assertFail();	return 0; }
		Item2 mediaItem = queueItem.getPlaybackSource().getCurrent();
		if ( mediaItem == null )		{ ContentApplication.assertFail();	return 0; }
		// Reports the current item's size as returned by getSize.
		return mediaItem.getSize();
	}

	
	@Override
	protected boolean isDecodeComplete()
	{
		if ( pcmStream == null )		{ ContentApplication.assertFail();	return false; }
		return pcmStream.isFinished();
	}

	
	@Override
	protected boolean prepareDecoder(StreamRequest request)
	{
		// A second call asserts and keeps the existing transcoder.
		if ( pcmStream != null )
		{
			ContentApplication.assertFail();
		}
		else
		{
			pcmStream = createSeekingProcessor(request);
			if ( pcmStream == null )
				return false;
		}

		return true;
	}

	
	@Override
	protected boolean decodeFrames2(StreamRequest request) throws IOException
	{
		if ( pcmStream == null )
		{
			pcmStream = createSeekingProcessor(request);
			if ( pcmStream == null )		{ ContentApplication.assertFail(); return false; }
		}

		// decode & stream the target audio
		if ( request.remainingBytes > 0 )
			pcmStream.decodeFrom(request.remainingBytes);
		else
			pcmStream.decodeAll();

		return true;
	}

}
