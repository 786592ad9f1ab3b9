/*
 * Base for handlers that decode a remote compressed file and serve it to the player as WAV audio.
 * decodeWithOffset sets headers and the Content-Range, records sizes on the item's StreamInfo when
 * the remote range starts at zero or none are recorded yet, writes a 44-byte WAV header for the
 * first item's first request, then hands decoding to the subclass through decodeFrames2.
 * Subclasses must have prepareDecoder succeed before getRemoteSampleCount and getRemoteDataOffset
 * are used, and report through getBytesWritten and isDecodeComplete, which decide whether short
 * output is padded with zeros or the request fails.
 */
package app.media.proxy;

import java.io.IOException;
import java.net.HttpURLConnection;

import app.ContentApplication;
import media.format.AudioFormats;
import app.http.ContentRange;
import app.http.RangeHeader;
import app.model.QueueItem;
import output.WavHeaderWriter;
import app.util.Logger2;

public abstract class TranscodeMediaProxyServlet extends BaseHandler {
	
	private static final boolean debugLogging = ContentApplication.assertionsEnabled();

	public TranscodeMediaProxyServlet(MediaProxyServlet owner) {
		super(owner);
	}

	@Override
	protected boolean decodeWithOffset(MediaProxyServlet.StreamRequest params, 
			   						   RangeHeader requestRange, 
			   						   boolean isChromecastMode,
			   						   QueueItem.StreamInfo itemStatus,
			   						   boolean isGetRequest) throws IOException {
		
		// Request to remote server must have succeeded when we get to here
		if (params.outputStream == null
			|| params.itemStatus == null
			) {
			ContentApplication.assertFail();
			return false;
		}

		if (debugLogging) { Logger2.info("MediaProxyServletTrans", "TRANSCODING FROM " + params.contentType.name() + " TO WAV, requestId=" + params.requestId); }

		// An item at player offset zero starts the stream and so carries the WAV header.
		boolean	isFirstItemInStream = (params.itemStatus.playerStreamOffset == 0);
	
		params.response.setHeader("Content-Type", "audio/wav");

		long	mediaServerRangeStart = requestRange.start;
		int		totalBytesPerSample = AudioFormats.frameSize(params.channels, params.sampleSize);

		if (debugLogging) {
			if (params.unusedRange != null) {
				Logger2.info("MediaProxyServletTrans", "  mediaFileQueryRange.start=" + params.unusedRange.start);
			}
			Logger2.info("MediaProxyServletTrans", "  params.queueItemStreamInfo.isInitialised()=" + params.itemStatus.hasDataRange());
		}

		long	transcodedContentSize = 0;
		long	remoteDataSize = 0;		// size of remote data after the remote data offset
		long	remoteFileTotalSamples;
		long 	mStreamMaxSize;

		// && binds before ||, so this runs when the remote range starts at zero or when the item
		// has no recorded data range.
		if (params.unusedRange != null 
			&& params.unusedRange.start == 0
			|| !params.itemStatus.hasDataRange()
			) {
			if (!prepareDecoder(params)) {
				return false;
			}

			remoteFileTotalSamples = getRemoteSampleCount(params);

			// Decoded size is frame size times sample count, e.g. a 4-byte frame and 1,000,000
			// samples give 4,000,000 bytes, plus 44 for the header on the first item.
			transcodedContentSize = totalBytesPerSample * remoteFileTotalSamples;
			if (transcodedContentSize <= 0) {
				return getContext().fail(params, "Internal error (4)");
			}
				
			if (isFirstItemInStream) {
				// Room for the WAV header
				transcodedContentSize += 44;
			}

			// The stream ends after this item's decoded bytes, counted from where the item begins
			// in the player stream.
			mStreamMaxSize = params.itemStatus.playerStreamOffset + transcodedContentSize;

			long remoteDataOffset = getRemoteDataOffset();
			if (params.fromServerRange != null) {
				Long	remoteLength = params.fromServerRange.length;
				if (remoteLength == null) {
					ContentApplication.assertFail();
					return false;
				}
				// Remote data size is the server's total length less the offset where audio data
				// begins.
				remoteDataSize = remoteLength - remoteDataOffset;
			}
			else {
				remoteDataSize = remoteDataOffset + 1;
			}
			long	durationMillis = remoteFileTotalSamples * 1000 / params.sampleRate;
				
			if (debugLogging) { Logger2.info("MediaProxyServletTrans", "  remoteFileTotalSamples=" + remoteFileTotalSamples); }
			if (debugLogging) { Logger2.info("MediaProxyServletTrans", "  totalBytesPerSample=" + totalBytesPerSample); }
			if (debugLogging) { Logger2.info("MediaProxyServletTrans", "  isFirstItemInStream=" + isFirstItemInStream); }
			if (debugLogging) { Logger2.info("MediaProxyServletTrans", "  transcodedContentSize=" + transcodedContentSize); }
			if (debugLogging) { Logger2.info("MediaProxyServletTrans", "  remoteDataSize=" + remoteDataSize); }
			if (debugLogging) { Logger2.info("MediaProxyServletTrans", "  remoteDataOffset=" + remoteDataOffset); }
			if (debugLogging) { Logger2.info("MediaProxyServletTrans", "  durationMillis=" + durationMillis); }

			// Player size is the decoded size, while offset and size describe the compressed
			// remote data.
			params.itemStatus.setRanges(transcodedContentSize, remoteDataOffset, remoteDataSize, durationMillis);
			params.itemStatus.totalSamples = remoteFileTotalSamples;
		}
		else {
			ContentApplication.checkAssertion((params.itemStatus.hasDataRange()));
			// Reuses the sizes recorded by an earlier request for this item.
			mStreamMaxSize = params.itemStatus.playerStreamOffset + params.itemStatus.playerStreamSize;
		}

		// The response runs from the requested start to the end of the stream; e.g. start 1000 and
		// maximum 5000 give bytes 1000-4999.
		long		totalBytesToWriteToStream = mStreamMaxSize - mediaServerRangeStart;

		// In Chromecast mode a fixed 4 GiB stream length is reported
		ContentRange	strToPlayerRange = new ContentRange(mediaServerRangeStart,
														    mediaServerRangeStart + totalBytesToWriteToStream - 1,
														    isChromecastMode ? 4294967296L : mStreamMaxSize);
		params.toPlayerRange = strToPlayerRange;

		String	strToPlayerContentRange = params.toPlayerRange.toHeaderValue();

		if (debugLogging) { Logger2.info("MediaProxyServletTrans", "  strToPlayerContentRange=" + strToPlayerContentRange + ", requestId=" + params.requestId); }
		params.response.setHeader("Content-Range", strToPlayerContentRange);
		
		// Non-GET requests stop after headers, without decoding.
		if (!isGetRequest) {
			return true;
		}
		
		long		previouslyWritten = 0;
		
		// Bytes this response must deliver, header included; checked against what was written
		// after decoding.
		long		sizeOfOutputBufferRequiredForRequest = strToPlayerRange.end - strToPlayerRange.start + 1;

		if (isFirstItemInStream && requestRange.start == 0) {
			if (debugLogging) { Logger2.info("MediaProxyServletTrans", "  writing WAV header"); }
			// Chromecast gets a streaming header, other players a header sized from the remote
			// sample count; either way 44 bytes are counted as written.
			if (isChromecastMode) {
				WavHeaderWriter.writeStreamingHeader(params.outputStream, params.channels, params.sampleSize, params.sampleRate);
			}
			else {
				WavHeaderWriter.writeHeader(params.outputStream, params.channels, params.sampleSize, params.sampleRate, getRemoteSampleCount(params));
			}
			
			previouslyWritten += 44;
			if (debugLogging) { Logger2.info("MediaProxyServletTrans", "  finished writing WAV header"); }
		}
		else {
			if (debugLogging) {
				if (params.unusedRange != null 
					&& params.remainingBytes >= 0) {
					ContentApplication.checkAssertion(params.unusedRange.start >= params.itemStatus.dataOffset);
				}
			}
		}
		
		boolean	hadErrors = false;
		try {
			if (!decodeFrames2(params)) {
				return false;
			}
		}
		catch (IOException ex) {
			if (debugLogging) { Logger2.warn("MediaProxyServletTrans", "Exception thrown while decoding frames. Maybe player dropped connection: " + ex + ", requestId=" + params.requestId); }
			// Only an unparseable-stream error is shown to the user; other IOExceptions, such as a
			// dropped connection, end the request with true and skip the byte count check.
			if (ex.getMessage() == null 
				|| !ex.getMessage().contains("STREAM_DECODER_UNPARSEABLE_STREAM")) {
				return true;
			}
			ContentApplication.setUserLevel("Stream Decode Error: possibly invalid file", 1007);
			hadErrors = true;
		}

		// An incomplete decode without that error is only logged; the byte count check runs when
		// decoding finished or the stream error occurred.
		if (!isDecodeComplete()
			&& !hadErrors
			) {
			if (debugLogging) { Logger2.warn("MediaProxyServletTrans", "Abnormal completion. Maybe player or server dropped connection"); }
		}
		else {
			long				totalBytesWritten = previouslyWritten + getBytesWritten();
			long				expectedBytes = sizeOfOutputBufferRequiredForRequest;
			long				remainingBytes = expectedBytes - totalBytesWritten;

			if (debugLogging) { Logger2.info("MediaProxyServletTrans", "Wrote " + totalBytesWritten + " bytes, expected to write " + expectedBytes + ", requestId=" + params.requestId); }

			if (debugLogging) { Logger2.info("MediaProxyServletTrans", "    remainingBytes=" + remainingBytes); }
			
			// A shortfall above 102,400,000 bytes fails the request; a smaller one is padded with
			// zero bytes so the player gets exactly the promised length, e.g. 800 missing bytes
			// mean 800 single-byte writes.
			if (remainingBytes > 100*1024*1000) {
				return getContext().failWithResponse(params, "Premature EOF encountered while reading from remote server", HttpURLConnection.HTTP_INTERNAL_ERROR);
			}
			else
			if (remainingBytes > 0) {
				Logger2.warn("MediaProxyServletTrans", "Writing zeros to player to make up for missing output: size=" + remainingBytes);
				// Pad the missing output one byte at a time
				for (int ri = 0; ri < remainingBytes; ri++) {
					params.outputStream.write(0);
					totalBytesWritten++;
				}
				remainingBytes = expectedBytes - totalBytesWritten;
			}
			else
			if (remainingBytes < 0) {
				if (debugLogging) { Logger2.warn("MediaProxyServletTrans", "Too many bytes written, remainingBytes=" + remainingBytes + ", requestId=" + params.requestId); }
				return getContext().failWithResponse(params, "Too many bytes written", HttpURLConnection.HTTP_INTERNAL_ERROR);
			}
				
			if (remainingBytes > 0) {
				ContentApplication.assertFail();
				return getContext().failWithResponse(params, "Not enough bytes written", HttpURLConnection.HTTP_INTERNAL_ERROR);
			}
		}
		
		return true;
	}

	/**
	 * Readies the decoder for the remote stream; false makes decodeWithOffset return false before
	 * sizes are recorded.
	 */
	protected abstract boolean prepareDecoder(MediaProxyServlet.StreamRequest params) throws IOException;
	protected abstract boolean decodeFrames2(MediaProxyServlet.StreamRequest params) throws IOException;
	protected abstract boolean isDecodeComplete();
	protected abstract long getRemoteSampleCount(MediaProxyServlet.StreamRequest params);
	protected abstract long getRemoteDataOffset();

	/**
	 * Decoded bytes written by decodeFrames2; the WAV header is counted separately in
	 * previouslyWritten.
	 */
	protected abstract long getBytesWritten();

}
